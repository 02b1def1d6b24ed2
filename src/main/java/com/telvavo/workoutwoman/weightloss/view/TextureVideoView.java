package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import net.vallara.land.utils.Logger;

/**
 * TextureView that plays one video through a MediaPlayer. Playback starts as soon as the player
 * is prepared; the surface is handed to the player whenever the texture is available. Looping is
 * done here, so the listener hears of the end of every pass. A video that fails to load or play
 * ends like a completed one.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "TextureVideoView";

    public enum ScaleType {
        FIT_XY, CENTER_CROP
    }

    public interface VideoStateListener {
        void onVideoCompleted();

        void onVideoStopped();
    }

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private Surface surface;
    private ScaleType scaleType = ScaleType.FIT_XY;
    private boolean looping;
    private VideoStateListener listener;
    private int videoWidth, videoHeight;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setListener(VideoStateListener listener) {
        this.listener = listener;
    }

    public void setVideoUri(Context context, Uri uri) {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateTransform();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.warn(TAG, "play error " + what + ", " + extra);
                // Not handled: the player reports completion next, which ends the video.
                prepared = false;
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPassCompleted();
            }
        });
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.warn(TAG, "can't open " + uri + ": " + e);
            releasePlayer();
            // Reported from the message queue, so a listener set after this call hears of it.
            post(new Runnable() {
                @Override
                public void run() {
                    onPassCompleted();
                }
            });
        }
    }

    private void onPassCompleted() {
        // The next pass starts before the listener runs, so a listener that pauses keeps it paused.
        if (looping && prepared) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
        if (listener != null) {
            listener.onVideoCompleted();
        }
    }

    public void pausePlayback() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            if (prepared) {
                mediaPlayer.stop();
            }
            releasePlayer();
            if (listener != null) {
                listener.onVideoStopped();
            }
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    /**
     * The texture is stretched over the view; CENTER_CROP scales it back to the video's aspect
     * ratio so that it covers the view, cut at the longer side.
     */
    private void updateTransform() {
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        Matrix matrix = new Matrix();
        if (scaleType == ScaleType.CENTER_CROP) {
            float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
            matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                    viewWidth / 2, viewHeight / 2);
        }
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
