/*
 * Runs one guided workout session: it loads a workout's movement list from the intent and plays
 * each movement's cached video as one window of a single concatenated ExoPlayer playlist. A small
 * state machine in setState moves through countdown, training, rest, pause and quit states. Each
 * movement starts with an 8.1-second ready animation, then a movement animator whose length comes
 * from the movement's seconds or from its clip length times its repeats; when that animator ends
 * it moves to rest or, after the last movement, to completion. A 100 ms handler tick adds elapsed
 * time and calories while the session runs, lifecycle callbacks pause and resume the current
 * state, and finish() saves a training record, daily totals and plan progress.
 */
package com.telvavo.workoutwoman.weightloss.training;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.CompletedActivity;
import com.telvavo.workoutwoman.weightloss.MovementDetailActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.purchase.AdPolicy;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Schedule;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.Movement;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomScheduleBar;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 训练Activity
 */
public class TrainingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TrainingActivity.class.getSimpleName();

    /**
     * State codes handled by setState. State 0 means the session has not begun, so the first
     * onResume starts it. The values only need to be distinct.
     */
    private static final int STATE_COUNTING = 1;
    private static final int STATE_TRAINING = 3;
    private static final int STATE_REST = 5;
    private static final int STATE_PAUSE = 4;
    private static final int STATE_CLOSE = 6;
    private static final int STATE_END = 7;
    /**
     * state holds the current state and previousState the one before the last setState call; pause
     * and the quit dialog return to previousState.
     */
    private int state = 0;
    private int previousState = 0;

    private SimpleExoPlayer player;

    private WorkoutRestView restView;
    private WorkoutQuitView quitView;
    private Workout workout;
    private List<Movement> movementList;

    /**
     * Last countdown second whose UI change has run, so each change fires once although the
     * animator reports many frames per second; -1 means no step has run yet.
     */
    private int countingStage = -1;
    /**
     * movementIndex is both the position in movementList and the player's window index in the
     * concatenated source, so every seekTo uses it directly.
     */
    private int movementCount, movementIndex = 0;
    private TextView timeLeftTextView, timeTextView, countingTextView, movementNameTextView;
    private ProgressBar progressBar;
    private CustomScheduleBar scheduleBar;
    private AppCompatImageView previousButton, nextButton, switchButton, musicButton;
    private FrameLayout rootLayout, containerLayout, adLayout, adContainer, bannerAdContainer;
    private ValueAnimator readyAnimator, movementAnimator;
    private PlayerView playerView;
    /**
     * While true, the next onPause leaves the running state alone and clears the flag, and
     * onResume does not resume anything.
     */
    private boolean skipPauseHandling;

    /**
     * Formats elapsedMillis as minutes and seconds; updateTimeText sets GMT so the epoch-based
     * Date shows a plain duration, e.g. 75000 ms shows 01:15.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    private Date timeDate = new Date();
    /**
     * elapsedMillis grows in 100 ms tick steps, not wall time, and stops while paused; startTime
     * is the wall-clock time at which the first countdown began.
     */
    private long elapsedMillis = 0;
    private long startTime = 0;
    private Handler handler = new Handler();
    /**
     * Running float total, truncated to int when saveProgress stores it.
     */
    private float calories = 0;
    private CountdownSoundPlayer soundController;

    /**
     * workoutId comes from the "id" extra and keys the plan, the records and the plan index; the
     * "workout_id" extra is only used to look up the workout content.
     */
    private String workoutId;
    private TrainingDbManager progressManager;
    private Schedule workoutProgress;
    private int dayIndex;
    /**
     * Press counters reported joined with underscores at completion or quit, e.g. 2, 0 and 5 give
     * "2_0_5".
     */
    private int previousCount = 0;
    private int restartCount = 0;
    private int nextCount = 0;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                finishWithReason("other reason");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The short layout is chosen when height / width is below 16/9, e.g. 1080x1800 gives
        // 1.667.
        if (isShortScreen()) {
            setContentView(R.layout.activity_training_short);
        } else {
            setContentView(R.layout.activity_training);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("workout_begin");

        loadWorkout();
        initViews();
        // A workout that failed to load has called finish() and has no movements to play.
        if (!isFinishing()) {
            initPlayer();
        }
        initMusic();
    }

    /**
     * Compares the screen aspect ratio with 16:9; 1080x1920 gives exactly the same double as 16.0
     * / 9, so it is not treated as short.
     */
    private boolean isShortScreen() {
        int width = CommonUtils.getScreenWidth(this);
        int height = CommonUtils.getScreenHeight(this);

        double ratio = (double) height / width;

        return ratio < 16.0 / 9;
    }

    /**
     * Finishes early when the workout is not found, the "id" extra is empty or there are no
     * movements. finish() then skips saving, because movementList is null or empty in each of
     * those cases.
     */
    private void loadWorkout() {
        workout = TrainingRepository.getInstance().getWorkout(getIntent().getStringExtra("workout_id"));
        dayIndex = getIntent().getIntExtra("day_index", 0);
        workoutId = getIntent().getStringExtra("id");
        if (workout == null || TextUtils.isEmpty(workoutId)) {
            finish();
            return;
        }

        if (TrainingRepository.getInstance().hasTrainingPlan(workoutId)) {
            // Stores the plan's index minus one as the last plan index.
            AppPrefs.setLastPlanIndex(TrainingRepository.getInstance().getTrainingPlan(workoutId).getIndex() - 1);
        }

        progressManager = TrainingDbManager.getInstance();
        workoutProgress = progressManager.loadWorkoutPlan(workoutId);

        movementList = workout.getMovementList();
        if (movementList.size() <= 0) {
            finish();
            return;
        }

        movementCount = movementList.size();

        movementIndex = resolveStartIndex();
    }

    /**
     * Resumes at a saved position only when an unfinished record exists for this day between the
     * plan start and now, and this day is the plan's current day (its priority). getStatus() is
     * read as the movement index, which saveProgress stores as the task's position. Any
     * out-of-range value falls back to 0, e.g. a status of 7 with 5 movements starts at 0.
     */
    private int resolveStartIndex() {
        int index = 0;
        if (workoutProgress != null) {
            Task task = progressManager.getTrainingRecord(workoutId, dayIndex, workoutProgress.getStart(), System.currentTimeMillis());
            if (task != null && !task.isDone()) {
                // 判断是同一计划，取上一个位置
                if (dayIndex == workoutProgress.getPriority()) {
                    index = task.getStatus();
                }
            }
        }
        if (index < 0 || index > movementCount - 1) {
            index = 0;
        }
        return index;
    }

    private void initViews() {
        scheduleBar = (CustomScheduleBar) findViewById(R.id.schedule_bar);
        timeTextView = (TextView) findViewById(R.id.time_text_view);
        musicButton = (AppCompatImageView) findViewById(R.id.tool_music);
        playerView = (PlayerView) findViewById(R.id.player_view);
        countingTextView = (TextView) findViewById(R.id.tv_counting);
        timeLeftTextView = (TextView) findViewById(R.id.tv_time_left);
        movementNameTextView = (TextView) findViewById(R.id.tv_movement_name);
        previousButton = (AppCompatImageView) findViewById(R.id.iv_previous);
        nextButton = (AppCompatImageView) findViewById(R.id.iv_next);
        switchButton = (AppCompatImageView) findViewById(R.id.iv_switch);
        progressBar = (ProgressBar) findViewById(R.id.pb_bottom);
        rootLayout = (FrameLayout) findViewById(R.id.root_view);
        containerLayout = (FrameLayout) findViewById(R.id.container_view);
        adLayout = (FrameLayout) findViewById(R.id.ad_layout);
        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        bannerAdContainer = (FrameLayout) findViewById(R.id.banner_ad_container);

        countingTextView.setVisibility(View.GONE);
        musicButton.setOnClickListener(this);
        findViewById(R.id.iv_introduce).setOnClickListener(this);
        previousButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Created once and reused. It is attached to rootLayout only during a rest, and when the
        // rest runs out it advances to the next movement.
        restView = new WorkoutRestView(this);
        restView.setOnRestFinishListener(new WorkoutRestView.RestFinishListener() {
            @Override
            public void onRestFinished() {
                playNextMovement();
            }
        });

        restView.setOnRestOperationListener(new WorkoutRestView.RestOperationListener() {
            @Override
            public void onRestAddTime(long timeLeft) {
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Add_Time", workout.getTitle(), String.valueOf(movementIndex + 1));
            }

            @Override
            public void onRestSkip() {
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Movement_Skip_Rest", "movement", movementList.get(movementIndex).getName(), "time", restView.getTimeText());

                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Skip_Time", workout.getTitle(), String.valueOf(movementIndex + 1));
            }
        });

        // Player top margin is 22.5% of screen height minus 242 px, but never below 70 dp; e.g.
        // height 2000 gives 450 - 242 = 208, raised to 210 when 70 dp is 210 px.
        int introducerHeight = CommonUtils.dpToPx(70);
        playerView.setResizeMode(2);
        double playerTop = CommonUtils.getScreenHeight(this) * 0.225 - 242;
        playerTop = (playerTop < introducerHeight) ? introducerHeight : playerTop;
        FrameLayout.LayoutParams playerViewLayoutParams = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        playerViewLayoutParams.setMargins(0, (int) playerTop, 0, 0);
        playerView.setLayoutParams(playerViewLayoutParams);
    }

    /**
     * Builds one ConcatenatingMediaSource with one window per movement, in list order, from the
     * locally cached media files. scheduleBar gets one segment per movement in the same loop, so
     * segment i, window i and movementIndex i all refer to the same movement.
     */
    private void initPlayer() {
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        player.setRepeatMode(1); // 仅仅重复当前的媒体单元
        playerView.setPlayer(player);

        FileDataSourceFactory extractorsFactory = new FileDataSourceFactory();
        final com.google.android.exoplayer2.source.ConcatenatingMediaSource concatenatedSource = new com.google.android.exoplayer2.source.ConcatenatingMediaSource();
        List<Uri> videoList = new ArrayList<>();

        for (Movement movement : movementList) {
            scheduleBar.addData(movement.getDuration());
            videoList.add(Uri.fromFile(MediaFileUtils.cacheFileFor(movement.getMediaUrl())));
        }

        for (Uri uri : videoList) {
            MediaSource mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(extractorsFactory).createMediaSource(uri);
            concatenatedSource.addMediaSource(mediaSource);
        }

        // Prepare and seek run 100 ms later and are guarded by player != null, because onDestroy
        // may have released and nulled the player in between. The seek to movementIndex makes a
        // resumed session open on the saved movement's clip.
        playerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.prepare(concatenatedSource);
                    player.seekTo(movementIndex, 0L);
                    player.addListener(new Player.DefaultEventListener() {
                        // The error listener only reports. It sorts errors by the first stack
                        // frame of the cause and logs device details with the workout title;
                        // playback itself is not retried.
                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            super.onPlayerError(error);
                            if (error != null) {
                                if (error.getCause() != null) {
                                    StackTraceElement[] stackTrace = error.getCause().getStackTrace();
                                    if (stackTrace.length > 0) {
                                        String stackText = stackTrace[0].toString();
                                        if (stackText.contains("android.media.MediaCodec.native_setSurface")) {
                                            com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_NoImage_T",
                                                    "os_version", android.os.Build.VERSION.RELEASE,
                                                    "device_brand", android.os.Build.BRAND,
                                                    "device_model", android.os.Build.MODEL,
                                                    "type", workout.getTitle());
                                        } else {
                                            com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_NoImage_T_O",
                                                    "os_version", android.os.Build.VERSION.RELEASE,
                                                    "device_brand", android.os.Build.BRAND,
                                                    "device_model", android.os.Build.MODEL,
                                                    "cause", stackText,
                                                    "type", workout.getTitle());
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }, 100);
    }

    /**
     * A volume of 0 mutes the countdown sounds instead of stopping them, so the play calls stay
     * the same whether music is on or off.
     */
    private void initMusic() {
        soundController = new CountdownSoundPlayer(this);
        setMusicEnabled(AppPrefs.isWorkoutMusicEnabled());
    }

    private void setMusicEnabled(boolean enabled) {
        soundController.setVolume(enabled ? 1f : 0f);
        musicButton.setImageResource(enabled ? R.drawable.music_open : R.drawable.music_close);
    }

    /**
     * Nulling the field makes later calls no-ops, so this is safe to run more than once.
     */
    private void clearBannerAd() {
        if (bannerAdContainer != null) {
            bannerAdContainer.removeAllViews();
            bannerAdContainer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!skipPauseHandling) {
            switch (state) {
                case 0:
                    onWorkoutBegin();
                    break;
                case STATE_COUNTING:
                    resumeCounting();
                    break;
                case STATE_TRAINING:
                    resumeTraining();
                    break;
                case STATE_REST:
                    resumeRest();
                    break;
                default:
            }
        }
    }

    /**
     * The first setState(STATE_COUNTING) sees state 0 in handleCounting and takes the full
     * new-movement path.
     */
    private void onWorkoutBegin() {
        // 开始训练动作
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Begin", "type", workout.getTitle(), "day", String.valueOf(dayIndex + 1));
        startTime = System.currentTimeMillis();
        setState(STATE_COUNTING);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!skipPauseHandling) {
            pauseCurrentState();
        } else {
            skipPauseHandling = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (state == STATE_CLOSE) {
            if (quitView != null) {
                quitView.handleBack();
            }
        } else if (state == STATE_PAUSE) {
            setState(previousState); // 继续运动
        } else {
            setState(STATE_CLOSE);
        }
    }

    @Override
    public void finish() {
        if (movementList != null && movementList.size() > 0) {
            saveProgress();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清空计时Handler显示
        handler.removeCallbacksAndMessages(null);

        cancelReadyAnimator();
        cancelMovementAnimator();

        rootLayout.removeView(restView);

        soundController.release();
        clearAdContainer();
        clearBannerAd();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_introduce:
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Movement_Detail_Now", "movement", movementList.get(movementIndex).getName());
                openMovementDetail();
                break;
            case R.id.tool_music:
                boolean musicEnabled = !AppPrefs.isWorkoutMusicEnabled();
                AppPrefs.setWorkoutMusicEnabled(musicEnabled);
                setMusicEnabled(musicEnabled);
                break;
            case R.id.iv_previous:
                previousCount++;

                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Previous", "type", workout.getTitle(), "movement", movementList.get(movementIndex).getName());

                playPreviousMovement();
                break;
            case R.id.iv_switch:
                togglePause();
                break;
            case R.id.iv_next:
                nextCount++;

                if ((movementIndex >= 0) && (movementIndex < movementCount)) {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Next", "type", workout.getTitle(), "movement", movementList.get(movementIndex).getName());
                }

                playNextMovement();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the current Movement as a Gson JSON string in the "movement" extra; if serialization
     * throws, nothing is launched.
     */
    private void openMovementDetail() {
        Intent intent = new Intent(this, MovementDetailActivity.class);
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String json = gson.toJson(movementList.get(movementIndex));
            intent.putExtra("movement", json);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ActivityLauncher.startActivitySafely(this, intent);
    }

    /**
     * Resuming goes back to previousState, which setState(STATE_PAUSE) recorded as the state that
     * was running.
     */
    private void togglePause() {
        if (state == STATE_PAUSE) {
            setState(previousState); // 继续运动
        } else {
            setState(STATE_PAUSE); // 暂停运动
        }
    }

    /**
     * Does nothing on the first movement. Otherwise it restarts the countdown for the new index;
     * when paused, the switch-button tag no longer matches, so handleCounting starts fresh instead
     * of resuming.
     */
    private void playPreviousMovement() {
        if (movementIndex >= 1) {
            movementIndex--;
            setState(STATE_COUNTING);
        }
    }

    /**
     * Does nothing on the last movement. It is also the rest view's finish callback, so a rest
     * always leads into the next movement's countdown.
     */
    private void playNextMovement() {
        if ((movementIndex >= 0) && (movementIndex < movementCount - 1)) {
            movementIndex++;
            setState(STATE_COUNTING);
        }
    }

    /**
     * Cancels the animator of the state that is ending. When called from the movement animator's
     * own end callback, this only strips its listeners.
     */
    private void completeWorkout() {
        // 取消动画
        if (state == STATE_COUNTING) {
            cancelReadyAnimator();
        } else if (state == STATE_TRAINING) {
            cancelMovementAnimator();
        }

        com.tormerio.app.analytics.AnalyticsFacade.logEvent("workout_completed");
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Completed_Status", "type", previousCount + "_" + restartCount + "_" + nextCount);

        Intent intent = new Intent(this, CompletedActivity.class);
        // Marked as skipped when next was pressed more often than previous.
        intent.putExtra("complete_skipped", nextCount > previousCount);

        // Carries elapsedMillis in milliseconds, whatever the key name says.
        intent.putExtra("complete_mins", elapsedMillis);
        intent.putExtra("complete_cal", calories);
        intent.putExtra("complete_days", dayIndex);
        intent.putExtra("intent_key_workout_id", workout.getId());
        intent.putExtra("intent_key_id", workoutId);
        ActivityLauncher.startActivitySafely(this, intent);
        // Set directly, before finish(), because saveProgress reads state to decide whether the
        // record is complete; setState assigns the same value again after this method returns.
        state = STATE_END;
        finish();
    }

    /**
     * The saved record stores the current movementIndex as the task's position, which
     * resolveStartIndex reads back to resume an unfinished day.
     */
    private void saveProgress() {
        boolean complete = (state == STATE_END);
        net.vallara.land.notification.EventCenter.sendNotification("to_workout_detail");
        Task task = new Task(workoutId, dayIndex, startTime, elapsedMillis, (int) calories, movementIndex, complete);
        progressManager.insertTrainingRecord(task);
        // 更新每天的消耗信息
        progressManager.replaceDailyCaloriesAndDuration(new Date(), (int) calories, elapsedMillis);
        // 更新训练计划进度
        updateProgress(complete, workoutProgress);
    }

    /**
     * Moves the plan on by one day only when the session completed and this is the plan's current
     * day, e.g. priority 3 with dayIndex 3 becomes 4, while replaying day 1 leaves it. start is
     * set once; end moves to this session's start time on each save.
     */
    private void updateProgress(boolean done, Schedule schedule) {
        if (done && (dayIndex == schedule.getPriority())) {
            schedule.setPriority(schedule.getPriority() + 1);
        }
        if (schedule.getStart() == 0) {
            schedule.setStart(startTime);
        }
        schedule.setEnd(startTime);
        progressManager.replaceWorkoutPlan(schedule);
    }

    /**
     * Category "duration" means the movement is timed in seconds; any other value means it counts
     * repetitions.
     */
    private boolean isDurationMovement() {
        return TextUtils.equals(movementList.get(movementIndex).getCategory(), "duration");
    }

    /**
     * The handler runs before state is updated, so each handle method reads the old value in state
     * to know where it came from. For example, pausing during training calls handlePause, then
     * sets previousState = TRAINING and state = PAUSE.
     */
    private void setState(int s) {
        switch (s) {
            case STATE_COUNTING:
                net.vallara.land.utils.Logger.debug(TAG, "setState...STATE_COUNTING");
                handleCounting();
                break;
            case STATE_REST:
                net.vallara.land.utils.Logger.debug(TAG, "setState...STATE_REST");
                handleRest();
                break;
            case STATE_TRAINING:
                net.vallara.land.utils.Logger.debug(TAG, "setState...STATE_TRAINING");
                handleTraining();
                break;
            case STATE_PAUSE:
                net.vallara.land.utils.Logger.debug(TAG, "setState...STATE_PAUSE");
                handlePause();
                break;
            case STATE_CLOSE:
                net.vallara.land.utils.Logger.debug(TAG, "setState...STATE_CLOSE");
                handleClose();
                break;
            case STATE_END:
                net.vallara.land.utils.Logger.debug(TAG, "setState...STATE_END");
                completeWorkout();
                break;
            default:
                net.vallara.land.utils.Logger.debug(TAG, "setState...others");
        }
        previousState = state;
        state = s;
    }

    /**
     * Three cases: resuming a countdown paused on the same movement (the switch-button tag holds
     * the index whose countdown began), returning from the quit dialog, or starting a movement
     * fresh. A fresh start after pause, training or rest first tears down what that state left on
     * screen.
     */
    private void handleCounting() {
        // 正常情况下，暂停 -> 计时，继续一个动作
        if (state == STATE_PAUSE && switchButton.getTag() != null && (Integer) switchButton.getTag() == movementIndex) {
            hideAdLayout();
            resumeCounting();
        } else {
            // 退出 -> 计时，继续当前计时
            if (state == STATE_CLOSE) {
                hideQuitDialog();
                resumeCounting();
            } else {
                // 其他情况，新开始一个动作
                if (state == STATE_PAUSE) {
                    hideAdLayout();
                } else if (state == STATE_TRAINING) {
                    cancelMovementAnimator();
                } else if (state == STATE_REST) {
                    rootLayout.removeView(restView);
                }

                // Clears this movement's schedule segment, so going back to an earlier movement
                // empties its old fill.
                scheduleBar.setProgressAt(movementIndex, 0);

                startTick(); // 开始计时
                // Window index equals movementIndex, so this shows the current movement's clip
                // from its start.
                player.seekTo(movementIndex, 0L); // 播放当前动作视频
                player.setPlayWhenReady(true);
                countingTextView.setVisibility(View.GONE);

                if (isDurationMovement()) {
                    showSecondsLeft(movementList.get(movementIndex).getDuration());
                } else {
                    showRepeatCount(movementList.get(movementIndex).getRepeat());
                }
                movementNameTextView.setText(movementList.get(movementIndex).getName());
                previousButton.setVisibility(movementIndex > 0 ? View.VISIBLE : View.GONE);
                nextButton.setVisibility(movementIndex < movementCount - 1 ? View.VISIBLE : View.GONE);
                // Remembers which movement this countdown belongs to, for the pause-and-resume
                // check above.
                switchButton.setTag(movementIndex);
                switchButton.setImageResource(R.drawable.train_pause);

                progressBar.setProgress(0);

                // The ready animation ends by switching to STATE_TRAINING.
                startReadyAnimation();
            }
        }
    }

    /**
     * From the countdown, the movement animator runs 20 ms longer than getStateDuration(), and the
     * clip restarts at 0 so repetitions line up with the animator. Pause and quit only resume the
     * paused animator and player.
     */
    private void handleTraining() {
        // 正常情况下，暂停 -> 运动，继续一个动作
        if (state == STATE_PAUSE) {
            hideAdLayout();
            resumeTraining();
        } else if (state == STATE_CLOSE) {
            hideQuitDialog();
            resumeTraining();
        } else {
            // 正常情况下，计时 -> 运动，开始当前动作
            if (state == STATE_COUNTING) {
                startMovementAnimation(getStateDuration() + 20);
                player.seekTo(movementIndex, 0L);
            }
        }
    }

    /**
     * Resumes a paused rest after pause or the quit dialog; otherwise it starts a new rest.
     */
    private void handleRest() {
        // 异常情况下，退出 -> 休息，重新开始休息
        if (state == STATE_CLOSE) {
            hideQuitDialog();
            resumeRest();
        } else if (state == STATE_PAUSE) {
            hideAdLayout();
            resumeRest();
        } else {
            // 正常情况下，运动 -> 休息，开始休息
            showRest();
        }
    }

    private void handlePause() {
        // 计数，运动，休息 -> 暂停
        pauseCurrentState();
    }

    /**
     * Timers are paused before the dialog appears, so no time or calories accrue while it is
     * shown.
     */
    private void handleClose() {
        // 计数，运动，休息 -> 暂停 -> 退出
        pauseCurrentState();
        showQuitDialog();
    }

    /**
     * The countdown text's tag records whether it was visible (1) or not (0) before being hidden,
     * so hideQuitDialog restores only text that was actually shown. The quit view is built once
     * and added only when it is not attached.
     */
    private void showQuitDialog() {
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Quit_Show", workout.getTitle(), movementList.get(movementIndex).getName());

        if (countingTextView.getVisibility() == View.VISIBLE) {
            countingTextView.setVisibility(View.INVISIBLE);
            countingTextView.setTag(1);
        } else {
            countingTextView.setTag(0);
        }

        if (quitView == null) {
            quitView = new WorkoutQuitView(this);
            quitView.setOnButtonClickListener(new WorkoutQuitView.WorkoutQuitListener() {
                @Override
                public void onKeepTraining() {
                    setState(previousState);
                }

                @Override
                public void onReasonSelected(String reason) {
                    finishWithReason(reason);
                }
            });
        }

        if (quitView.getParent() == null) {
            rootLayout.addView(quitView);
        }
    }

    /**
     * state is not STATE_END here, so the finish() below saves the record as incomplete at the
     * current movement.
     */
    private void finishWithReason(String reason) {
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Quit", workout.getTitle(), movementList.get(movementIndex).getName(), "day", String.valueOf(dayIndex + 1));
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_Quit_Status", "type", previousCount + "_" + restartCount + "_" + nextCount);
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_QuitReason_Done", "workout", workout.getTitle(), "movement", movementList.get(movementIndex).getName(), "day", String.valueOf(dayIndex + 1), "reason", reason);
        finish();
    }

    /**
     * Restores the countdown text only when it was hidden by showQuitDialog and is still
     * invisible, then clears the marker.
     */
    private void hideQuitDialog() {
        if (countingTextView.getTag() != null && (Integer) countingTextView.getTag() == 1 && countingTextView.getVisibility() == View.INVISIBLE) {
            countingTextView.setVisibility(View.VISIBLE);
            countingTextView.setTag(0);
        }
        rootLayout.removeView(quitView);
    }

    /**
     * Does nothing on the last movement. Otherwise it cues and pauses the next movement's clip as
     * a preview, binds the rest view to that movement with its 1-based position, and starts a
     * 30-second rest.
     */
    private void showRest() {
        if ((movementIndex < 0) || (movementIndex >= movementCount - 1)) {
            return;
        }

        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Movement_Rest_Show", "movement", movementList.get(movementIndex).getName());

        // 预览下一个动作的视频
        player.seekTo(movementIndex + 1, 0L);
        player.setPlayWhenReady(false);

        restView.bindMovement(movementList.get(movementIndex + 1), movementIndex + 1, movementCount);
        if (restView.getParent() == null) {
            rootLayout.addView(restView);
        }
        restView.setTimeLeft(30);
    }

    /**
     * Only the counting, training and rest states have running timers; any other state is left as
     * it is, and state itself never changes here.
     */
    private void pauseCurrentState() {
        switch (state) {
            case STATE_COUNTING:
                pauseCounting();
                break;
            case STATE_TRAINING:
                pauseTraining();
                break;
            case STATE_REST:
                pauseRest();
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of pauseCounting: restarts the tick, resumes the paused ready animator and plays the
     * clip.
     */
    private void resumeCounting() {
        startTick();
        resumeReadyAnimator();
        player.setPlayWhenReady(true);
        switchButton.setImageResource(R.drawable.train_pause);
    }

    private void pauseCounting() {
        stopTick();
        applyStatusBarStyle();
        player.setPlayWhenReady(false);
        switchButton.setImageResource(R.drawable.train_play);
    }

    private void resumeTraining() {
        startTick();
        player.setPlayWhenReady(true);
        resumeMovementAnimator();
        switchButton.setImageResource(R.drawable.train_pause);
    }

    private void pauseTraining() {
        stopTick();
        player.setPlayWhenReady(false);
        pauseMovementAnimator();
        switchButton.setImageResource(R.drawable.train_play);
    }

    private void resumeRest() {
        startTick();
        restView.resumeRest();
        switchButton.setImageResource(R.drawable.train_pause);
    }

    private void pauseRest() {
        stopTick();
        restView.pauseRest();
        switchButton.setImageResource(R.drawable.train_play);
    }

    /**
     * Clears all pending messages before posting, so repeated starts never run two tick chains; in
     * this class the handler only carries tickRunnable.
     */
    private void startTick() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(tickRunnable, 100);
    }

    private void stopTick() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each 100 ms adds 100 to elapsedMillis and adds the current movement's calorie value times
     * 100 / (duration in ms). For example, duration 30 s and calorie 5 give about 0.0167 per tick,
     * and 300 ticks give 5. Rest ticks are charged at the current movement's rate.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedMillis = elapsedMillis + 100;
            calories = calories + 100f / (movementList.get(movementIndex).getDuration() * 1000) * movementList.get(movementIndex).getCalorie();
            // elapsedMillis only grows in steps of 100, so it lands on every whole second and the
            // label updates every tenth tick.
            if (elapsedMillis % 1000 == 0) {
                updateTimeText();
            }
            handler.postDelayed(tickRunnable, 100);
        }
    };

    private void updateTimeText() {
        timeDate.setTime(elapsedMillis);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeTextView.setText(timeFormat.format(timeDate));
    }

    /**
     * Animates 0 to 8100 linearly over 8100 ms, so the animated value equals the milliseconds
     * elapsed, which onReadyTick turns into seconds. Any earlier countdown is cancelled first.
     */
    private void startReadyAnimation() {
        cancelReadyAnimator();
        readyAnimator = ValueAnimator.ofInt(0, 8100);
        readyAnimator.setInterpolator(new LinearInterpolator());
        readyAnimator.setDuration(8100);
        readyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onReadyTick((int) animation.getAnimatedValue());
            }
        });
        readyAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Movement_Show", "type", workout.getTitle(), "movement", movementList.get(movementIndex).getName());
                setState(STATE_TRAINING);
            }
        });
        readyAnimator.start();
    }

    /**
     * Returns the movement length in ms: seconds times 1000 for timed movements, e.g. 30 s gives
     * 30000, or clip length times repeats, e.g. 2500 ms times 12 gives 30000.
     */
    private int getStateDuration() {
        if (isDurationMovement()) {
            return movementList.get(movementIndex).getDuration() * 1000;
        }
        // For a repetition movement the length is one video clip times the repeat count, so
        // player.getDuration() must already report the clip length; the call runs after the 8.1 s countdown,
        // well after the player got its source.
        return (int) (player.getDuration() * movementList.get(movementIndex).getRepeat());
    }

    /**
     * Timeline by whole second: 0 shows the get-ready text, 3 hides it, 5, 6 and 7 show the three
     * count texts with a sound and pulse, and 8 hides the text with another sound. countingStage
     * makes each step run once, e.g. frames at 5012 and 5030 ms both map to second 5, but only the
     * first acts.
     */
    private void onReadyTick(int time) {
        int second = time / 1000;
        if (countingStage != 0 && second == 0) {
            countingTextView.setVisibility(View.VISIBLE);
            countingTextView.setText(R.string.training_get_ready);
            countingTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f);
            countingStage = 0;
        } else if (countingStage != 3 && second == 3) {
            countingTextView.setVisibility(View.GONE);
            countingStage = 3;
        } else if (countingStage != 5 && second == 5) {
            soundController.play(1);
            countingTextView.setVisibility(View.VISIBLE);
            countingTextView.setText(R.string.training_counting_3);
            countingTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 120f);
            playCountPulse();
            countingStage = 5;
        } else if (countingStage != 6 && second == 6) {
            soundController.play(1);
            countingTextView.setVisibility(View.VISIBLE);
            countingTextView.setText(R.string.training_counting_2);
            playCountPulse();
            countingStage = 6;
        } else if (countingStage != 7 && second == 7) {
            soundController.play(1);
            countingTextView.setVisibility(View.VISIBLE);
            countingTextView.setText(R.string.training_counting_1);
            playCountPulse();
            countingStage = 7;
        } else if (countingStage != -1 && second == 8) {
            soundController.play(2);
            countingTextView.setVisibility(View.GONE);
            countingStage = -1;
        }
    }

    /**
     * Both axes scale from 1.2 back to 1 over 100 ms, a short pulse on each count.
     */
    private void playCountPulse() {
        // 播放缩放动画
        AnimatorSet set = new AnimatorSet();
        long duration = 100;

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(countingTextView, "scaleX", 1.2f, 1);
        animatorX.setDuration(duration);

        ObjectAnimator animatorY = ObjectAnimator.ofFloat(countingTextView, "scaleY", 1.2f, 1);
        animatorY.setDuration(duration);

        set.playTogether(animatorX, animatorY);
        set.start();
    }

    /**
     * Listeners are removed before cancel() because cancelling also fires onAnimationEnd, which
     * would switch to STATE_TRAINING. The text is hidden and the stage reset so the next countdown
     * starts at the get-ready step.
     */
    private void cancelReadyAnimator() {
        if (readyAnimator != null) {
            readyAnimator.removeAllUpdateListeners();
            readyAnimator.removeAllListeners();
            readyAnimator.cancel();

            countingTextView.setVisibility(View.GONE);
            countingStage = -1;
        }
    }

    /**
     * Pauses the countdown animator in place; resumeReadyAnimator continues it from the same
     * value.
     */
    public void applyStatusBarStyle() {
        readyAnimator.pause();
    }

    public void resumeReadyAnimator() {
        readyAnimator.resume();
    }

    /**
     * The animated value is the milliseconds elapsed in the movement. It drives this movement's
     * schedule segment as a fraction and the progress bar in per-mille, e.g. 15010 of 30020 gives
     * 0.5 and 500. The tag on timeLeftTextView holds the last second or repetition shown, so text
     * and sound change once per step.
     */
    public void startMovementAnimation(final int duration) {
        cancelMovementAnimator();
        movementAnimator = ValueAnimator.ofInt(0, duration);
        movementAnimator.setInterpolator(new LinearInterpolator());
        movementAnimator.setDuration(duration);
        timeLeftTextView.setTag(0);

        movementAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int timeValue = (int) animation.getAnimatedValue();
                scheduleBar.setProgressAt(movementIndex, (float) timeValue / duration);
                progressBar.setProgress(timeValue * 1000 / duration);
                if (isDurationMovement()) {
                    // e.g. total 30020 ms gives 30 seconds; at 12000 ms leftSeconds is 12 (seconds
                    // done) and the label shows 18.
                    int totalSeconds = duration / 1000;
                    int leftSeconds = timeValue / 1000;
                    if (leftSeconds != (int) timeLeftTextView.getTag()) {
                        showSecondsLeft(totalSeconds - leftSeconds);
                        playProgressSound(leftSeconds, totalSeconds);
                        timeLeftTextView.setTag(leftSeconds);
                    }
                } else {
                    int totalRepeat = movementList.get(movementIndex).getRepeat();
                    // Repetitions done are elapsed time divided by clip length, e.g. 7600 / 2500
                    // gives 3; the extra 20 ms lets the value reach the full count, e.g. 30020 /
                    // 2500 gives 12.
                    int playedRepeat = (int) (timeValue / player.getDuration());
                    if (playedRepeat != (int) timeLeftTextView.getTag()) {
                        showTimesLeft(playedRepeat, totalRepeat);
                        playProgressSound(playedRepeat, totalRepeat);
                        timeLeftTextView.setTag(playedRepeat);
                    }
                }
            }
        });
        movementAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The last movement completes the workout. Any other movement resets the bottom
                // bar and goes to rest.
                if (movementIndex >= movementCount - 1) {
                    setState(STATE_END);
                } else {
                    progressBar.setProgress(0);
                    setState(STATE_REST);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        movementAnimator.start();
    }

    /**
     * Fills the seconds-left format string with the given number.
     */
    public void showSecondsLeft(int leftSeconds) {
        timeLeftTextView.setText(getResources().getString(R.string.train_second_with_placeholder, leftSeconds));
    }

    public void showRepeatCount(int repeat) {
        timeLeftTextView.setText(String.valueOf(repeat));
    }

    /**
     * Fills the times format string with repetitions done and the total.
     */
    public void showTimesLeft(int currentRepeat, int totalRepeat) {
        timeLeftTextView.setText(getResources().getString(R.string.train_times_with_placeholder, currentRepeat, totalRepeat));
    }

    /**
     * The step that reaches the total plays sound 4; every earlier step plays sound 3.
     */
    public void playProgressSound(int leftTime, int totalTime) {
        if (leftTime == totalTime) {
            soundController.play(4);
        } else {
            soundController.play(3);
        }
    }

    public void pauseMovementAnimator() {
        movementAnimator.pause();
    }

    public void resumeMovementAnimator() {
        movementAnimator.resume();
    }

    /**
     * Listeners are removed first so that cancel() does not run the end callback and move to rest
     * or completion.
     */
    public void cancelMovementAnimator() {
        if (movementAnimator != null) {
            movementAnimator.removeAllUpdateListeners();
            movementAnimator.removeAllListeners();
            movementAnimator.cancel();
        }
    }

    private void hideAdLayout() {
        if (!AdPolicy.hasPurchasedProduct()) {
            return;
        }
        adLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Nulling the field makes later calls no-ops.
     */
    private void clearAdContainer() {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }
}
