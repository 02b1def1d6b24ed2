// Stand-in for ExoPlayer 2.x's FileDataSourceFactory: media are read from local files (see
// ExtractorMediaSource).
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory {

    public FileDataSourceFactory() {
    }
}
