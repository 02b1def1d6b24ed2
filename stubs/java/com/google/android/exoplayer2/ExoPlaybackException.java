// Stand-in for ExoPlayer 2.x's ExoPlaybackException: a playback failure whose cause is the error
// met while loading the media.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
