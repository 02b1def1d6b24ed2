// Stand-in for ExoPlayer 2.x's MediaSource: a source of one or more windows (clips) played in turn.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Stand-in plumbing, not ExoPlayer's API: the length in ms of each of this source's windows,
     * read from the media files.
     */
    long[] loadWindowDurationsMs() throws IOException;
}
