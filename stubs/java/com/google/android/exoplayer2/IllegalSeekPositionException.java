// Stand-in for ExoPlayer 2.x's IllegalSeekPositionException: a seek to a window the prepared
// source does not have.
package com.google.android.exoplayer2;

public final class IllegalSeekPositionException extends IllegalStateException {

    IllegalSeekPositionException(int windowIndex, int windowCount) {
        super("window " + windowIndex + " of " + windowCount);
    }
}
