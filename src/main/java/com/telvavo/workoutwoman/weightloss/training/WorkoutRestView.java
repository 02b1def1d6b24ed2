/*
 * Rest screen between workout movements: it counts down the rest, previews the next movement by
 * looping its cached video, and lets the user add time once, skip, or open the movement's detail
 * screen. The host calls bindMovement to fill the texts and create the player, then setTimeLeft to
 * start the countdown. The rest ends through RestFinishListener, either when the timer finishes or
 * on skip. Attaching to a window sets the timer's look and finish callback and shows the add-time
 * button. Detaching cancels the timer, drops the pending video start, releases the player and
 * clears the ad container.
 */
package com.telvavo.workoutwoman.weightloss.training;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.MovementDetailActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.repository.bean.Movement;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.view.CustomTimerView;
import com.google.gson.Gson;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;

public class WorkoutRestView extends FrameLayout implements View.OnClickListener {

    /**
     * Receives the end of the rest both when the countdown finishes and when the skip button is
     * pressed.
     */
    private RestFinishListener finishListener;
    private RestOperationListener operationListener;

    private TextView indexText;
    private TextView titleText;
    private TextView addTimeText;
    private CustomTimerView timerView;
    private FrameLayout adContainer;
    private PlayerView playerView;
    /**
     * Posted to playerView by setupPlayer to prepare the media 100 ms later. It is kept so that
     * skip and detach can remove it if it has not run yet.
     */
    private Runnable playRunnable;
    /**
     * Created in bindMovement and set to null on detach. pauseRest and resumeRest use it directly,
     * so they need bindMovement to have run and the view to still be attached.
     */
    private SimpleExoPlayer player;
    private Movement movement;

    public WorkoutRestView(Context context) {
        this(context, null);
    }

    public WorkoutRestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutRestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_workout_detail_recover, this);
        adContainer = findViewById(R.id.ad_container);
        indexText = findViewById(R.id.tv_index);
        titleText = findViewById(R.id.tv_title);
        timerView = findViewById(R.id.timer_view);
        playerView = findViewById(R.id.player_view);
        addTimeText = findViewById(R.id.tv_add_time);
        // A listener on the whole view makes it clickable, so taps on empty areas are consumed
        // here instead of reaching views underneath.
        setOnClickListener(WorkoutRestView.this);
        addTimeText.setOnClickListener(WorkoutRestView.this);
        findViewById(R.id.recover_skip).setOnClickListener(WorkoutRestView.this);
        findViewById(R.id.layout_next_introduce).setOnClickListener(WorkoutRestView.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recover_skip:
                if (playerView != null) {
                    // Cancels a video start that has not happened yet, since the screen is about
                    // to move on.
                    playerView.removeCallbacks(playRunnable);
                }
                skipRest();
                break;
            case R.id.tv_add_time:
                addTime();
                break;
            case R.id.layout_next_introduce:
                // movement is set only by bindMovement, so this area expects a movement to have
                // been bound.
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Movement_Detail_Next", "movement", movement.getName());
                openNextIntroduction();
                break;
            default:
                break;
        }
    }

    private void addTime() {
        // Restarts the countdown from the remaining time plus 15 seconds, e.g. 20 left becomes 35.
        int newTime = timerView.getCurrentLeftTime() + 15;
        setTimeLeft(newTime);
        timerView.setTimeTextColor(0xFFFFFFFF);
        // Hidden after one use and shown again by onAttachedToWindow, which allows one extension
        // per attach.
        addTimeText.setVisibility(View.INVISIBLE);

        if (operationListener != null) {
            operationListener.onRestAddTime(15);
        }
    }

    private void skipRest() {
        // The operation listener hears about the skip before the finish listener ends the rest.
        if (operationListener != null) {
            operationListener.onRestSkip();
        }
        if (finishListener != null) {
            finishListener.onRestFinished();
        }
    }

    private void openNextIntroduction() {
        if (movement != null) {
            Intent intent = new Intent(getContext(), MovementDetailActivity.class);
            try {
                // The movement is passed as JSON; if serialising throws, nothing is launched.
                intent.putExtra("movement", new Gson().toJson(movement));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            ActivityLauncher.startActivitySafely(getContext(), intent);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        timerView.setTimeTextColor(0xFFFFFFFF);
        timerView.setProgressBackgroundColor(Color.TRANSPARENT);
        // The finish callback is set on attach and removed on detach, so only an attached view
        // forwards the timer's end to finishListener.
        timerView.setOnCountdownFinishListener(timerListener);
        addTimeText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (playerView != null) {
            playerView.removeCallbacks(playRunnable);
        }
        // The listener is removed before cancelling, so the cancellation cannot send an end of
        // rest through timerListener.
        timerView.setOnCountdownFinishListener(null);
        timerView.cancelCountdown();
        if (player != null) {
            player.release();
            player = null;
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
        }
    }

    public void pauseRest() {
        timerView.pauseCountdown();
        player.setPlayWhenReady(false);
    }

    public void resumeRest() {
        timerView.resumeCountdown();
        player.setPlayWhenReady(true);
    }

    public void setTimeLeft(int timeleft) {
        timerView.startCountdown(timeleft);
    }

    public void bindMovement(Movement next, int current, int size) {
        // A null movement leaves the texts as they were and creates no player.
        if (next == null) {
            return;
        }
        movement = next;
        // current is zero-based but shown one-based; current 2 of 10 fills the string with 3 and
        // 10.
        indexText.setText(getContext().getResources().getString(R.string.workout_detail_next, current + 1, size));
        titleText.setText(next.getName());
        setupPlayer();
    }

    private void setupPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        // Play-when-ready is set here, before the delayed prepare, so the video starts as soon as
        // its source is ready, and it repeats.
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        player.setRepeatMode(1);
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);

        playRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns early if detach has already released the player before the runnable
                // runs.
                if (player == null) {
                    return;
                }
                FileDataSourceFactory dataSourceFactory = new FileDataSourceFactory();
                // Media comes from the local cache file for the movement's URL through a file data
                // source, so the video plays only if that file exists.
                player.prepare(new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.fromFile(MediaFileUtils.cacheFileFor(movement.getMediaUrl()))));


                player.addListener(new Player.DefaultEventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        super.onPlayerError(error);
                        // Only the top stack frame of the cause is examined. A surface-setting
                        // failure inside MediaCodec gets its own event with device details; any
                        // other cause is logged along with that frame's text.
                        if (error != null && error.getCause() != null) {
                            StackTraceElement[] stackTraceElements = error.getCause().getStackTrace();
                            if (stackTraceElements.length > 0) {
                                String cause = stackTraceElements[0].toString();
                                if (cause.contains("android.media.MediaCodec.native_setSurface")) {
                                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_NoImage_TR",
                                            "os_version", Build.VERSION.RELEASE,
                                            "device_brand", Build.BRAND,
                                            "device_model", Build.MODEL);
                                } else {
                                    //  不包含此异常，记录异常信息
                                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_NoImage_TR_O",
                                            "os_version", Build.VERSION.RELEASE,
                                            "device_brand", Build.BRAND,
                                            "device_model", Build.MODEL,
                                            "cause", cause);
                                }
                            }
                        }
                    }

                });
            }
        };
        // Preparation is delayed 100 ms through playerView's message queue rather than done
        // inline.
        playerView.postDelayed(playRunnable, 100);
    }

    public void setOnRestFinishListener(RestFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setOnRestOperationListener(RestOperationListener listener) {
        this.operationListener = listener;
    }

    /**
     * Returns "0" when the timer view is missing.
     */
    public String getTimeText() {
        if (timerView != null) {
            return timerView.getTimeText();
        }
        return "0";
    }

    /**
     * A field initializer, so it exists before onAttachedToWindow hands it to the timer.
     */
    private CustomTimerView.CountdownFinishListener timerListener = new CustomTimerView.CountdownFinishListener() {
        @Override
        public void onCountdownFinish() {
            if (finishListener != null) {
                finishListener.onRestFinished();
            }
        }
    };

    public interface RestOperationListener {
        void onRestSkip();

        /**
         * Receives the number of seconds added; addTime always passes 15.
         */
        void onRestAddTime(long seconds);
    }

    public interface RestFinishListener {
        void onRestFinished();
    }
}
