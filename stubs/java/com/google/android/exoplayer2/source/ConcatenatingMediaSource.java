// Stand-in for ExoPlayer 2.x's ConcatenatingMediaSource: its sources' windows, one after another.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {

    private final List<MediaSource> sources = new ArrayList<>();

    public ConcatenatingMediaSource() {
    }

    public synchronized void addMediaSource(MediaSource source) {
        sources.add(source);
    }

    /**
     * Reads each source in turn on the calling thread, where ExoPlayer prepares sources
     * asynchronously; an IOException from any one source fails the whole.
     */
    @Override
    public synchronized long[] loadWindowDurationsMs() throws IOException {
        List<long[]> parts = new ArrayList<>();
        int count = 0;
        for (MediaSource source : sources) {
            long[] part = source.loadWindowDurationsMs();
            parts.add(part);
            count += part.length;
        }
        long[] durations = new long[count];
        int i = 0;
        for (long[] part : parts) {
            System.arraycopy(part, 0, durations, i, part.length);
            i += part.length;
        }
        return durations;
    }
}
