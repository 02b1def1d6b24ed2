// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: renders nothing, but keeps a player's state: the
// prepared source and its windows, the current window and position, play/pause, repeat mode and
// the listeners, told of each state change. The source is loaded on the player's looper after
// prepare (each clip's length from its MP4 header); a load failure goes to onPlayerError. The
// position advances with SystemClock.uptimeMillis() while playing and ready, so it follows the
// (Robolectric) clock; at a window's end it repeats, moves on or ends by the repeat mode.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    // ExoPlayer's C.TIME_UNSET: the duration while none is known.
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaSource mediaSource;
    private long[] windowDurationsMs;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private int windowIndex;
    private long positionMs;
    private long positionUptimeMs;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void prepare(final MediaSource source) {
        mediaSource = source;
        windowDurationsMs = null;
        windowIndex = 0;
        positionMs = 0;
        setPlaybackState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (source != mediaSource) {
                    return;
                }
                try {
                    windowDurationsMs = source.loadWindowDurationsMs();
                } catch (IOException e) {
                    setPlaybackState(STATE_IDLE);
                    ExoPlaybackException error = new ExoPlaybackException(e);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                    return;
                }
                if (windowIndex >= windowDurationsMs.length) {
                    windowIndex = 0;
                    positionMs = 0;
                }
                positionUptimeMs = SystemClock.uptimeMillis();
                setPlaybackState(windowDurationsMs.length == 0 ? STATE_ENDED : STATE_READY);
            }
        });
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        updatePosition();
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        updatePosition();
        return playbackState;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        updatePosition();
        this.repeatMode = repeatMode;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windowDurationsMs != null && (windowIndex < 0 || windowIndex >= windowDurationsMs.length)) {
            throw new IllegalSeekPositionException(windowIndex, windowDurationsMs.length);
        }
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
        positionUptimeMs = SystemClock.uptimeMillis();
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        }
        updatePosition();
    }

    @Override
    public int getCurrentWindowIndex() {
        updatePosition();
        return windowIndex;
    }

    @Override
    public long getCurrentPosition() {
        updatePosition();
        return positionMs;
    }

    /**
     * The length of the current window's clip in ms, or TIME_UNSET before the source is loaded.
     */
    @Override
    public long getDuration() {
        updatePosition();
        if (windowDurationsMs == null || windowIndex >= windowDurationsMs.length) {
            return TIME_UNSET;
        }
        return windowDurationsMs[windowIndex];
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        mediaSource = null;
        windowDurationsMs = null;
        playbackState = STATE_IDLE;
    }

    /**
     * Moves the position on by the time played since it was last taken, across window ends.
     */
    private void updatePosition() {
        long now = SystemClock.uptimeMillis();
        if (playWhenReady && playbackState == STATE_READY) {
            positionMs += now - positionUptimeMs;
            while (windowIndex < windowDurationsMs.length && windowDurationsMs[windowIndex] > 0
                    && positionMs >= windowDurationsMs[windowIndex]) {
                long duration = windowDurationsMs[windowIndex];
                if (repeatMode == REPEAT_MODE_ONE) {
                    positionMs %= duration;
                } else if (windowIndex + 1 < windowDurationsMs.length) {
                    positionMs -= duration;
                    windowIndex++;
                } else if (repeatMode == REPEAT_MODE_ALL) {
                    positionMs -= duration;
                    windowIndex = 0;
                } else {
                    positionMs = duration;
                    setPlaybackState(STATE_ENDED);
                    break;
                }
            }
        }
        positionUptimeMs = now;
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
