/*
 * Runs a guided workout session. It reads a workout, day and record id from the launching intent,
 * loads the movement list and any saved progress, and plays each movement's cached video through
 * one ExoPlayer concatenated source. An integer state machine drives a get-ready countdown, the
 * timed movement, a rest screen between movements, pause and a quit dialog. setState runs the
 * enter method for the new value before recording it, so enter methods read the old state to
 * choose between resuming and starting fresh. Two ValueAnimators pace the countdown and the
 * movement, and a Handler tick adds up elapsed time and calories. Voice cues fire from the
 * animator updates, and each finish() after movements were loaded saves a Task record and the
 * Schedule.
 */
package com.telvavo.workoutwoman.weightloss.training;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.google.gson.Gson;
import com.tormerio.app.analytics.AnalyticsFacade;
import net.vallara.land.notification.EventCenter;
import net.vallara.land.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 训练页面
 *
 * 逻辑:
 * 1.读取workout,day,id(计划id),查找对应动作，播放视频
 * 2.根据计划id，加载进度
 */
public class TrainingActivityB extends BaseActivity implements View.OnClickListener {
    private static final String logTag = "TrainingActivityB";

    //布局
    private CustomScheduleBar scheduleBar;
    private PlayerView playerView;
    private TextView countingText, timeLeftText, movementNameText, timeText;
    private AppCompatImageView musicButton, previousButton, nextButton, switchButton;
    private ProgressBar bottomProgress;
    private FrameLayout rootView;
    private FrameLayout containerView;

    //训练动作详情相关
    private Workout workout;
    private int dayIndex;//天数
    private Schedule progress;//计划进度


    //训练动作的状态
    private int state = 0;
    /**
     * The state values used are 0 not started, 1 counting, 3 training, 4 paused, 5 rest, 6 quit
     * dialog and 7 ended. previousState holds the value from before the latest setState, so pause
     * and quit can return to it.
     */
    private int previousState = 0;

    //通过语音提示
    private TrainingSoundPlayer voiceCues;
    /**
     * Indexed by movementIndex. Media sources are added in this list's order, so a movement index
     * is also the player window index passed to seekTo.
     */
    private List<Movement> movements;

    //ExoPlayer播放视频相关
    private SimpleExoPlayer player;
    /**
     * Reused for every duration read of the current movement's cached video file.
     */
    private MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

    //计数
    private int countdownStage = -1;//开始动作前的倒计时
    /**
     * Runs the get-ready countdown before each movement. Its animated value equals the
     * milliseconds since it started.
     */
    private ValueAnimator countdownAnimator;//倒计时动画
    private ValueAnimator movementAnimator;//训练动作的倒计时动画
    private int movementIndex = 0;//当前训练动作索引
    /**
     * Cached size of movements, used for the first, last and middle checks and for bounds checks.
     */
    private int movementCount;//当前总动作数

    //时间
    private long elapsedMillis = 0;//运动时间
    /**
     * Set once in beginWorkout. It is saved as the record's start time and as the plan's start and
     * end.
     */
    private long startTime = 0;//开始时间
    /**
     * Shows only minutes and seconds. With the GMT zone set in updateTimeText, 125000 ms shows
     * 02:05 and 3725000 ms also shows 02:05.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    private Date timeDate = new Date();
    /**
     * Carries only tickRunnable. startTicking and stopTicking clear all its messages, so anything
     * else posted here would be dropped too.
     */
    private Handler handler = new Handler();

    /**
     * Kept as a float to add up fractional per-tick amounts. It is cut to an int when saved and
     * passed on as a float to the completed screen.
     */
    private float calories = 0;//活动的卡路里
    //记录点击次数
    private int previousClicks = 0, pauseClicks = 0, nextClicks = 0;

    //休息和退出视图
    private WorkoutRestView restView;
    /**
     * Created on the first quit dialog and reused after that. It is added to and removed from
     * rootView each time.
     */
    private WorkoutQuitView quitView;

    //数据库相关
    private String recordId;
    /**
     * Assigned only after the workout and record id checks pass. saveWorkoutRecord relies on it
     * through finish(), which runs only when movements were loaded.
     */
    private TrainingDbManager progressManager;

    /**
     * Chooses which opening cues the countdown plays. Middle movements skip cue 0.
     */
    private int positionType;//动作位置类型: 0第一个, 1最后一个, 2中间


    //广告相关
    private FrameLayout adLayout;
    private FrameLayout adContainer;
    private FrameLayout bannerAdContainer;

    //刷新运动时间和卡路里
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick adds 100 ms, so elapsedMillis stays a multiple of 100.
            elapsedMillis += 100;
            // Adds the share of the movement's calories that 100 ms is of its duration. For
            // example, a 30 s movement with calorie 6 adds 100/30000*6 = 0.02 per tick, or 6 over
            // 300 ticks.
            calories += 100 / (movements.get(movementIndex).getDuration() * 1000f)
                    * movements.get(movementIndex).getCalorie();
            // elapsedMillis moves in 100 ms steps from 0, so the clock text refreshes exactly once
            // per whole second.
            if (elapsedMillis % 1000 == 0) {
                updateTimeText();
            }
            // The runnable reposts itself and keeps running until stopTicking or startTicking
            // clears the handler.
            handler.postDelayed(tickRunnable, 100);
        }
    };

    //屏幕高宽比小于16:9时使用短布局
    private boolean isShortScreen() {

        // Height divided by width as a double. For example, 1280x800 gives 1.6, which is below
        // 16/9 and picks the short layout, while 1920x1080 equals 16/9 and does not.
        final double heightWidthRatio = CommonUtils.getScreenHeight(this) / (double)CommonUtils.getScreenWidth(this);

        return heightWidthRatio < 16d / 9;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 100 with RESULT_OK ends the workout with the fixed reason
        // "other reason".
        if (requestCode == 100 && resultCode == RESULT_OK) {
            quitWithReason("other reason");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isShortScreen()) {
            setContentView(R.layout.activity_training_short);
        } else {
            setContentView(R.layout.activity_training);
        }

        // Fullscreen is set after setContentView, and only the keep-screen-on flag is toggled
        // later in onResume and onPause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AnalyticsFacade.logEvent("workout_begin");

        // The workout must load before the views are bound and the player is set up, because both
        // read the movement list. If loading calls finish(), there are no movements to play.
        loadWorkout();

        // bindViews runs even when loadWorkout has already called finish(), because its view setup
        // does not touch movements.
        bindViews();

        // setupPlayer walks the movement list, so it is skipped after an early finish, when that
        // list may be null or empty.
        if (!isFinishing()) {
            setupPlayer();
        }

        // Runs in every case, because onDestroy releases voiceCues without a null check.
        setupMusic();
    }

    //加载训练动作
    private void loadWorkout() {
        // The workout is looked up by the "workout_id" extra. A null result ends the activity
        // below.
        workout = TrainingRepository.getInstance().getWorkout(getIntent().getStringExtra("workout_id"));
        dayIndex = getIntent().getIntExtra("day_index", 0);
        recordId = getIntent().getStringExtra("id");

        // A missing workout or an empty record id ends the activity at once. The finish() override
        // skips saving when no movements were loaded.
        if (workout == null || TextUtils.isEmpty(recordId)) {
            finish();
            return;
        }

        // When the record id names a training plan, the stored last plan index is one less than
        // the plan's index. For example, plan index 3 stores 2.
        if (TrainingRepository.getInstance().hasTrainingPlan(recordId)) {
            AppPrefs.setLastPlanIndex(TrainingRepository.getInstance().getTrainingPlan(recordId).getIndex() - 1);
        }

        //load progress
        progressManager = TrainingDbManager.getInstance();
        // Saved plan progress for this record id. resolveStartIndex treats null as no progress.
        progress = progressManager.loadWorkoutPlan(recordId);

        movements = workout.getMovementList();

        // An empty movement list ends the activity before movementCount and movementIndex are set.
        if (movements.size() <= 0) {
            finish();
            return;
        }

        movementCount = movements.size();
        // Resumes at a saved movement when the day matches, otherwise at 0.
        movementIndex = resolveStartIndex();
    }

    //计算索引
    private int resolveStartIndex() {
        int index = 0;
        if (progress != null) {
            // Looks up this record's entry for the day within the span from the plan's start time
            // to now.
            Task record = progressManager.getTrainingRecord(recordId, dayIndex, progress.getStart(), System.currentTimeMillis());
            // The workout resumes only from an unfinished record on the plan's current day
            // (priority). Its status is the movement index that saveWorkoutRecord wrote there.
            if (record != null && !record.isDone() && dayIndex == progress.getPriority()) {
                index = record.getStatus();//status = movementIndex
            }
        }
        // Out-of-range saved indexes restart at the first movement. For example, status 12 with 10
        // movements gives 0.
        if (index < 0 || index > movementCount - 1) {
            // in case over array index
            index = 0;
        }
        return index;
    }

    //View
    private void bindViews() {
        scheduleBar = findViewById(R.id.schedule_bar);
        timeText = findViewById(R.id.time_text_view);
        musicButton = findViewById(R.id.tool_music);
        playerView = findViewById(R.id.player_view);
        countingText = findViewById(R.id.tv_counting);
        timeLeftText = findViewById(R.id.tv_time_left);
        movementNameText = findViewById(R.id.tv_movement_name);
        previousButton = findViewById(R.id.iv_previous);
        nextButton = findViewById(R.id.iv_next);
        switchButton = findViewById(R.id.iv_switch);
        bottomProgress = findViewById(R.id.pb_bottom);
        rootView = findViewById(R.id.root_view);
        containerView = findViewById(R.id.container_view);
        adLayout = findViewById(R.id.ad_layout);
        adContainer = findViewById(R.id.ad_container);
        bannerAdContainer = findViewById(R.id.banner_ad_container);
        // Hidden until updateCountdown shows the get-ready or number text.
        countingText.setVisibility(View.GONE);

        musicButton.setOnClickListener(this);
        findViewById(R.id.iv_introduce).setOnClickListener(this);
        previousButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);//暂停继续
        // The ad_layout id has no case in onClick, so taps on it are consumed without effect.
        adLayout.setOnClickListener(this);//不处理逻辑
        nextButton.setOnClickListener(this);

        // Built once. enterPauseRest adds it to rootView, and enterCountingState and onDestroy
        // remove it.
        restView = new WorkoutRestView(this);
        restView.setOnRestFinishListener(new WorkoutRestView.RestFinishListener() {
            @Override
            public void onRestFinished() {
                // When the rest ends, the workout moves to the next movement. nextMovement goes
                // back to counting state for the new index.
                nextMovement();
            }
        });
        restView.setOnRestOperationListener(new WorkoutRestView.RestOperationListener() {
            @Override
            public void onRestAddTime(long millis) {
                AnalyticsFacade.logEvent("Workout_Add_Time",workout.getTitle(),String.valueOf(movementIndex+1));
            }

            @Override
            public void onRestSkip() {
                // Logs the name of the movement before the rest along with the rest view's current
                // time text.
                AnalyticsFacade.logEvent("Movement_Skip_Rest", "movement", movements.get(movementIndex).getName(), "time", restView.getTimeText());
                AnalyticsFacade.logEvent("Workout_Skip_Time",workout.getTitle(),String.valueOf(movementIndex+1));
            }
        });

        int actionBarHeight;
        actionBarHeight = CommonUtils.dpToPx(70f);

        playerView.setResizeMode(2);
        // The top margin is 22.5% of the screen height minus 242 px, with a floor of 70 dp. For
        // example, a height of 1920 gives 190 px, which is raised to 210 px at density 3.
        double videoTopMargin = CommonUtils.getScreenHeight(this) * 0.225 - 242;
        if (videoTopMargin < actionBarHeight) {
            videoTopMargin = actionBarHeight;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.setMargins(0, (int) videoTopMargin, 0, 0);
        playerView.setLayoutParams(layoutParams);
    }


    //播放视频
    private void setupPlayer() {
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        player.setRepeatMode(1);
        playerView.setPlayer(player);

        FileDataSourceFactory dataSourceFactory = new FileDataSourceFactory();
        // One media source per movement, added in list order, so window i plays movement i.
        final com.google.android.exoplayer2.source.ConcatenatingMediaSource concatenatedSource = new com.google.android.exoplayer2.source.ConcatenatingMediaSource();
        List<Uri> uriList = new ArrayList<>();
        for (Movement movement : movements) {
            // The schedule bar gets one segment per movement, given that movement's duration.
            scheduleBar.addData(movement.getDuration());
            // Plays the local cache file derived from the movement's media url, not the url
            // itself.
            uriList.add(Uri.fromFile(MediaFileUtils.cacheFileFor(movement.getMediaUrl())));
        }
        for (Uri uri : uriList) {
            concatenatedSource.addMediaSource(new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri));
        }

        // The player is prepared only after the player view's first layout. The listener removes
        // itself first, so this runs once.
        playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // onDestroy nulls player, so leaving before the first layout skips prepare.
                if (player == null) {//在视频加载前退出页面
                    return;
                }
                player.prepare((MediaSource) concatenatedSource);
                // Starts at the movement chosen by resolveStartIndex rather than window 0.
                player.seekTo(movementIndex, 0L);
            }
        });

        player.addListener(new Player.DefaultEventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                super.onPlayerError(error);

                // Builds one text block from the error's stack frames and then its cause's frames
                // for the analytics event.
                StringBuilder error_info = new StringBuilder();
                error_info.append("Exception: ");
                error_info.append(error + "\n");
                for (StackTraceElement element : error.getStackTrace()) {
                    error_info.append("at " + element + "\n");
                }
                error_info.append("Caused by: ");
                for (StackTraceElement element : error.getCause().getStackTrace()) {
                    error_info.append("at " + element + "\n");
                }
                // Reports the playback error with the OS version, device brand and model, and the
                // workout title.
                AnalyticsFacade.logEvent("Workout_NoImage", "os_version", Build.VERSION.RELEASE,
                        "device_brand", Build.BRAND,
                        "device_model", Build.MODEL,
                        "error_info", error_info.toString(),
                        "type",workout.getTitle());
            }
        });
    }

    //播放器声音
    private void setupMusic() {
        voiceCues = new TrainingSoundPlayer(this);
        // The saved music preference is applied at once, which also sets the music button icon.
        setMusicOn(AppPrefs.isWorkoutMusicEnabled());
    }

    private void setMusicOn(boolean on) {
        // Mutes by volume 0 instead of stopping, so cue timing stays the same whether music is on
        // or off.
        voiceCues.setVolume(on ? 1.0f : 0.0f);
        musicButton.setImageResource(on ? R.drawable.music_open : R.drawable.music_close);
    }

    //Banner Ad
    private void clearBannerAd() {
        // The reference is nulled after clearing, so a second call does nothing.
        if ( bannerAdContainer != null ) {
            bannerAdContainer.removeAllViews();
            bannerAdContainer = null;
        }
    }

    /**
     * When true, the next onResume skips resuming and the next onPause skips pausing, and onPause
     * then resets it to false.
     */
    private boolean ignoreNextResume;

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on only while the activity is in the foreground. onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!ignoreNextResume) {
            // Restarts whatever was running before the pause. State 0 starts the workout on the
            // first resume, and paused or quit-dialog states stay as they are.
            switch (state) {
                case 1:
                    resumeCounting();
                    break;
                case 3:
                    resumeTraining();
                    break;
                case 5:
                    resumeRest();
                    break;
                case 0://尚未开始
                    beginWorkout();
                    break;
                default:
                    break;
            }
        }

    }

    private void beginWorkout() {
        AnalyticsFacade.logEvent("Workout_Begin", "type", workout.getTitle(), "day", String.valueOf(dayIndex + 1));
        // This is the record start time saved with the Task and the plan.
        startTime = System.currentTimeMillis();
        setState(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!ignoreNextResume) {
            // Pauses the countdown, movement or rest that was running. The saved state is left as
            // it is, so onResume can resume it.
            pauseCurrentState();
        } else {
            ignoreNextResume = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back during the quit dialog goes to quitView, back while paused resumes, and any other
        // state opens the quit dialog.
        if (state == 6) {
            if (quitView != null) {
                quitView.handleBack();
            }
        } else if (state == 4) {
            setState(previousState);
        } else {
            setState(6);
        }
    }

    @Override
    public void finish() {
        // Every exit path, whether quit, completion or an early finish, goes through here, so the
        // record is saved once per finish. The movements check guards the early finishes in
        // loadWorkout.
        if (movements != null && movements.size() > 0) {
            // Saves once per finish. done is true only when completeWorkout has set state 7 first.
            saveWorkoutRecord();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick chain before the animators are cancelled and the views are cleared.
        handler.removeCallbacksAndMessages(null);
        cancelCountdown();
        cancelMovementAnimator();
        rootView.removeView(restView);
        voiceCues.release();

        clearAdContainer();
        clearBannerAd();

        // Nulling player also stops the pending layout listener from preparing it.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_music:
                // Flips the stored preference and applies it at once.
                boolean isMusicOn = !AppPrefs.isWorkoutMusicEnabled();
                AppPrefs.setWorkoutMusicEnabled(isMusicOn);
                setMusicOn(isMusicOn);
                break;

            case R.id.iv_introduce://查看说明
                AnalyticsFacade.logEvent("Movement_Detail_Now", "movement", movements.get(movementIndex).getName());
                openMovementDetail();
                break;

            case R.id.iv_previous://上一动作
                previousClicks++;
                AnalyticsFacade.logEvent("Workout_Previous", "type", workout.getTitle(), "movement", movements.get(movementIndex).getName());
                previousMovement();
                break;

            case R.id.iv_switch://暂停和继续
                togglePause();
                break;

            case R.id.iv_next://下一动作
                nextClicks++;
                // Logs only for a valid index. nextMovement does its own bounds check.
                if (movementIndex >= 0 && movementIndex < movementCount) {
                    AnalyticsFacade.logEvent("Workout_Next", "type", workout.getTitle(), "movement", movements.get(movementIndex).getName());
                }
                nextMovement();
                break;

            default:
                break;
        }
    }

    private void openMovementDetail() {
        Intent intent = new Intent(this, MovementDetailActivity.class);
        try {
            // The movement is passed as JSON. If serializing fails, the detail screen is not
            // opened.
            String movementJson = new Gson().toJson(movements.get(movementIndex));
            intent.putExtra("movement", movementJson);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        ActivityLauncher.startActivitySafely(this, intent);
    }

    private void togglePause() {
        // In pause, this returns to the state from before the pause. Otherwise it pauses whatever
        // is running.
        if (state == 4) {
            setState(previousState);
        } else {
            setState(4);
        }
    }

    private void previousMovement() {
        // Does nothing on the first movement. Otherwise it restarts the countdown for the earlier
        // movement.
        if (movementIndex >= 1) {
            // at least one movement has finished
            movementIndex--;
            setState(1);
        }
    }

    private void nextMovement() {
        // Does nothing on the last movement. Otherwise it restarts the countdown for the next
        // movement.
        if (movementIndex >= 0 && movementIndex < movementCount - 1) {
            // at least one movement has not finished
            movementIndex++;
            setState(1);
        }
    }

    private void completeWorkout() {
        //训练结束时停止倒计时或训练动画，然后直接finish
        if (state == 1) {
            cancelCountdown();

        } else if (state == 3) {
            cancelMovementAnimator();

        }
        AnalyticsFacade.logEvent("workout_completed");
        // Click counts are joined as previous_pause_next. For example, 2 previous, 0 pause and 5
        // next give "2_0_5".
        AnalyticsFacade.logEvent("Workout_Completed_Status", "type", previousClicks + "_" + pauseClicks + "_" + nextClicks);
        Intent intent = new Intent(this, CompletedActivity.class);
        // This flag is true when next was pressed more often than previous.
        intent.putExtra("complete_skipped", nextClicks > previousClicks);
        // Passes elapsed time in milliseconds under this key.
        intent.putExtra("complete_mins", elapsedMillis);
        intent.putExtra("complete_cal", calories);
        intent.putExtra("complete_days", dayIndex);
        intent.putExtra("intent_key_workout_id", workout.getId());
        intent.putExtra("intent_key_id", recordId);

        ActivityLauncher.startActivitySafely(this, intent);
        // Set before finish() so that saveWorkoutRecord sees state 7 and marks the record done.
        state = 7;
        finish();
    }

    // 数据库保存运动记录
    private void saveWorkoutRecord() {
        // Only a workout that reached the end state counts as done. Quitting saves done false.
        boolean done = state == 7;
        EventCenter.sendNotification("to_workout_detail");
        // movementIndex is stored as the record status, which resolveStartIndex reads back to
        // resume.
        Task record = new Task(recordId, dayIndex,
                startTime, elapsedMillis,
                (int) calories, movementIndex, done);
        progressManager.insertTrainingRecord(record);
        //更新今日训练历史数据
        progressManager.replaceDailyCaloriesAndDuration(new Date(), (int) calories, elapsedMillis);
        saveProgress(done, progress);
    }

    /**
     * 保存workout工作计划，完成时进入下一天
     */
    private void saveProgress(boolean done, Schedule progress) {
        // The plan's current day advances only when this day is finished and is the plan's current
        // day. For example, priority 4 with dayIndex 4 becomes 5, while replaying day 2 leaves it
        // at 4.
        if (done && dayIndex == progress.getPriority()) {
            progress.setPriority(progress.getPriority() + 1);
        }
        // The plan's start time is set only on its first session. The end time is updated every
        // session.
        if (progress.getStart() == 0) {
            progress.setStart(startTime);
        }
        progress.setEnd(startTime);
        progressManager.replaceWorkoutPlan(progress);
    }

    private boolean isDurationMovement() {
        // Movements in the "duration" category are timed in seconds. Any other category is counted
        // in repeats of the video.
        return TextUtils.equals(movements.get(movementIndex).getCategory(), "duration");
    }

    private void setState(int newState) {
        switch (newState) {
            case 1:
                Logger.debug(logTag, "setState...STATE_COUNTING");
                enterCountingState();
                break;
            case 3:
                Logger.debug(logTag, "setState...STATE_TRAINING");
                enterTrainingState();
                break;
            case 5:
                Logger.debug(logTag, "setState...STATE_REST");
                enterRestState();
                break;
            case 4:
                Logger.debug(logTag, "setState...STATE_PAUSE");
                enterPauseState();
                break;
            case 6:
                Logger.debug(logTag, "setState...STATE_CLOSE");
                enterCloseState();
                break;
            case 7:
                Logger.debug(logTag, "setState...STATE_END");
                completeWorkout();
                break;
            default:
                Logger.debug(logTag, "setState...others");
                break;
        }
        // These are recorded after the enter method runs, so enter methods see the old state.
        // Pausing from 3 pauses training and then stores previousState 3 and state 4, and a later
        // setState(3) sees 4 and resumes.
        previousState = state;
        state = newState;
    }
    /**
     * 训练动作开始前的倒计时状态
     */
    private void enterCountingState() {
        //1.暂停后回到同一个动作时，直接恢复倒计时
        if (state == 4 && switchButton.getTag() != null && (int) switchButton.getTag() == movementIndex) {
            hideAdLayout();
            resumeCounting();
            return;
        }
        // Closing the quit dialog back into counting resumes the paused countdown instead of
        // restarting it.
        if (state == 6) {
            hideQuitDialog();
            resumeCounting();//恢复倒计时
            return;
        }

        // Sets the position type that picks which opening cues updateCountdown plays.
        if (movementIndex == 0) {
            positionType = 0;
        } else if (movementIndex == movementCount - 1) {
            positionType = 1;
        } else {
            positionType = 2;
        }
        //开始动作前的声音提示加载
        voiceCues.prepare(movements.get(movementIndex), positionType, getMovementDuration(), getPreviewTime());
        // Cleans up the state being left: from pause it hides the ad, from training it cancels the
        // animator, and from rest it removes the rest view.
        if (state == 4) {
            hideAdLayout();
        } else if (state == 3) {
            cancelMovementAnimator();
        } else if (state == 5) {
            rootView.removeView(restView);
        }
        scheduleBar.setProgressAt(movementIndex, 0f);//初始化schedule bar
        // Restarting the tick also drops any tick chain still pending.
        startTicking();
        // Rewinds the video to the start of this movement's window and plays it during the
        // countdown.
        player.seekTo(movementIndex, 0L);
        player.setPlayWhenReady(true);
        countingText.setVisibility(View.GONE);//隐藏计时的view
        if (isDurationMovement()) {
            showSecondsLeft(movements.get(movementIndex).getDuration());//顶部显示剩余时间
        } else {
            showRepeatCount(movements.get(movementIndex).getRepeat());//显示重复的次数
        }
        movementNameText.setText(movements.get(movementIndex).getName());//显示动作的名称
        previousButton.setVisibility(movementIndex > 0 ? View.VISIBLE : View.GONE);//前一个
        nextButton.setVisibility(movementIndex < movementCount - 1 ? View.VISIBLE : View.GONE);//后一个
        switchButton.setTag(movementIndex);
        switchButton.setImageResource(R.drawable.train_pause);//暂停~训练
        bottomProgress.setProgress(0);
        // Starting the countdown animator drives both the cue stages and the later change to
        // training.
        startShowAnimation();
    }

    /**
     * 进入训练状态
     */
    private void enterTrainingState() {
        // Coming back from pause or the quit dialog resumes the paused animator and keeps its
        // progress.
        if (state == 4) {
            hideAdLayout();
            resumeTraining();
            return;
        }
        if (state == 6) {
            hideQuitDialog();
            resumeTraining();
            return;
        }
        //要根据上一个状态，来判断到底要不要重新开始执行这个训练动作了，避免再次播放
        if(state==1) {
            // The animator runs 20 ms past the movement duration. For example, a 30 s movement
            // gives 30020 ms.
            startMovementTimer(getMovementDuration() + 20/*millisecond*/);//开始训练动作的动画,动画的时长是训练动作的时长
            player.seekTo(movementIndex, 0L);
        }

    }

    private void enterRestState() {
        if (state == 6) {
            hideQuitDialog();
            resumeRest();
            return;
        }
        // Coming back from pause resumes the rest already in progress.
        if (state == 4) {
            hideAdLayout();
            resumeRest();
            return;
        }
        // A fresh rest, reached only from the movement animator's end.
        enterPauseRest();
    }

    private void enterPauseState() {
        pauseCurrentState();
    }

    private void enterCloseState() {
        pauseCurrentState();//显示quit_dialog的时候,暂停训练动作,倒计时等。
        showQuitDialog();
    }

    /**
     * 退出训练时显示的窗口
     */
    private void showQuitDialog() {
        AnalyticsFacade.logEvent("Workout_Quit_Show", workout.getTitle(), movements.get(movementIndex).getName());
        // Records in the tag whether the countdown text was showing, so that hideQuitDialog can
        // show it again.
        if (countingText.getVisibility() == View.VISIBLE) {
            countingText.setVisibility(View.INVISIBLE);
            countingText.setTag(1);
        } else {
            countingText.setTag(0);
        }
        if (quitView == null) {
            quitView = new WorkoutQuitView(this);
            quitView.setOnButtonClickListener(new WorkoutQuitView.WorkoutQuitListener() {
                @Override
                public void onKeepTraining() {
                    // Goes back to the state from before the dialog. That state's enter method
                    // sees state 6, hides the dialog and resumes.
                    setState(previousState);
                }

                @Override
                public void onReasonSelected(String reason) {
                    quitWithReason(reason);
                }
            });
        }

        // Adds the view only when it is not already attached.
        if (quitView.getParent() == null) {
            rootView.addView(quitView);
        }
    }

    /**
     * 记录退出的原因并结束页面
     * @param reason 退出原因
     */
    private void quitWithReason(String reason) {
        AnalyticsFacade.logEvent("Workout_Quit", workout.getTitle(), movements.get(movementIndex).getName(), "day", String.valueOf(dayIndex + 1));
        AnalyticsFacade.logEvent("Workout_Quit_Status", "type", previousClicks + "_" + pauseClicks + "_" + nextClicks);
        AnalyticsFacade.logEvent("Workout_QuitReason_Done", "workout", workout.getTitle(), "movement", movements.get(movementIndex).getName(), "day", String.valueOf(dayIndex + 1), "reason", reason);
        // finish() saves a record here with done false, because state is not 7.
        finish();
    }

    private void hideQuitDialog() {
        // Shows the countdown text again only if showQuitDialog hid it.
        if (countingText.getTag() != null && (int) countingText.getTag() == 1 && countingText.getVisibility() == View.INVISIBLE) {
            countingText.setVisibility(View.VISIBLE);
            countingText.setTag(0);
        }
        rootView.removeView(quitView);
    }

    private void enterPauseRest() {
        // There is no next movement to rest before on the last one; the animator end goes to
        // state 7 instead.
        if (movementIndex < 0 || movementIndex >= movementCount - 1) {
            return;
        }
        AnalyticsFacade.logEvent("Movement_Rest_Show", "movement", movements.get(movementIndex).getName());
        // Moves the player to the next movement's video but holds it paused behind the rest view.
        player.seekTo(movementIndex + 1, 0L);//播放下一个视频
        player.setPlayWhenReady(false);
        // Shows the next movement with its index and the total count.
        restView.bindMovement(movements.get(movementIndex + 1), movementIndex + 1, movementCount);
        if (restView.getParent() == null) {
            rootView.addView(restView);
        }
        // Each fresh rest is started with 30 passed to the rest view.
        restView.setTimeLeft(30);
    }

    private void pauseCurrentState() {
        // Only counting, training and rest have running work. Other states have nothing to pause.
        switch (state) {
            case 1:
                pauseCountingInternal();
                break;
            case 3:
                pauseTrainingInternal();
                break;
            case 5:
                pauseRestInternal();
                break;
            default:
                break;
        }
    }

    private void resumeCounting() {
        // Reverses pauseCountingInternal step by step: tick, countdown animator, cues, video and
        // icon.
        startTicking();
        resumeCountdown();
        voiceCues.resume();
        player.setPlayWhenReady(true);
        switchButton.setImageResource(R.drawable.train_pause);
    }

    private void pauseCountingInternal() {
        voiceCues.pause();
        stopTicking();
        // Pauses the countdown animator.
        applyStatusBarStyle();
        player.setPlayWhenReady(false);
        switchButton.setImageResource(R.drawable.train_play);
    }

    private void resumeTraining() {
        startTicking();
        voiceCues.resume();
        player.setPlayWhenReady(true);
        resumeMovementAnimator();
        switchButton.setImageResource(R.drawable.train_pause);
    }

    private void pauseTrainingInternal() {
        voiceCues.pause();
        stopTicking();
        player.setPlayWhenReady(false);
        pauseMovementAnimator();//停止训练动画
        switchButton.setImageResource(R.drawable.train_play);
    }

    private void resumeRest() {
        startTicking();
        // The rest view keeps its own remaining time, and this resumes it.
        restView.resumeRest();
        switchButton.setImageResource(R.drawable.train_pause);
    }

    private void pauseRestInternal() {
        stopTicking();
        restView.pauseRest();
        switchButton.setImageResource(R.drawable.train_play);
    }

    //刷新时间
    private void startTicking() {
        // Clearing before posting keeps exactly one tick chain. Otherwise each resume would add a
        // chain and time would count at double speed.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(tickRunnable, 100);
    }

    private void stopTicking() {
        handler.removeCallbacksAndMessages(null);
    }

    //刷新时间
    private void updateTimeText() {
        timeDate.setTime(elapsedMillis);
        // GMT makes the time format read elapsedMillis as a duration, so 0 shows 00:00 in any
        // device zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeText.setText(timeFormat.format(timeDate));
    }


    // 动作开始前的倒计时动画，与语音提示同步
    private void startShowAnimation() {
        cancelCountdown();
        // A linear 0..10100 over 10100 ms makes the animated value equal the milliseconds since
        // start, which updateCountdown compares with the cue start times.
        countdownAnimator = ValueAnimator.ofInt(0, 10100);
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.setDuration(10100);
        countdownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int time = (int) animation.getAnimatedValue();
                updateCountdown(time);
            }
        });

        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AnalyticsFacade.logEvent("Movement_Show", "type", workout.getTitle(), "movement", movements.get(movementIndex).getName());
                // When the countdown ends, training starts for the same movement.
                setState(3);
            }
        });
        countdownAnimator.start();
    }
    /**
     * 预览时长(毫秒): 计时动作为5000, 计数动作为视频时长的3倍
     */
    private int getPreviewTime() {
        // Timed movements preview for 5000 ms. Counted ones use three times the video duration, so
        // a 2400 ms video gives 7200.
        if (isDurationMovement()) {
            return 5000;
        } else {
            return 3 * getVideoDurationSeconds();
        }
    }

    /**
     * 当前动作的总时长(毫秒)
     */
    private int getMovementDuration() {
        if (isDurationMovement()) {
            // Seconds are converted to milliseconds, so 30 gives 30000.
            return movements.get(movementIndex).getDuration() * 1000;
        } else {
            // Repeats multiplied by the video duration. For example, 12 repeats of a 2400 ms video
            // give 28800 ms.
            return movements.get(movementIndex).getRepeat() * getVideoDurationSeconds();
        }
    }
    /**
     * @return 当前动作视频的时长(毫秒)，读取失败时返回1
     */
    private int getVideoDurationSeconds() {
        try {
            // Reads the cached file for the current movement. If the source can't be set, the
            // result is 1.
            metadataRetriever.setDataSource(this, Uri.fromFile(MediaFileUtils.cacheFileFor(movements.get(movementIndex).getMediaUrl())));
        } catch (Exception exception) {
            return 1;
        }
        // The duration metadata is given in milliseconds, and a missing value also gives 1.
        String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (TextUtils.isEmpty(duration)) {
            return 1;
        }
        return Integer.parseInt(duration);
    }

    /**
     * 更新倒计时，以及语音。(声音的播放必须与所显示的Text同步)
     */
    private void updateCountdown(int time) {
        // Each update fires at most one branch. The stage goes from -1 to 0 and 1 (or straight to
        // 1 for middle movements), then 2, 7, 8, 9 and 11, so each cue plays once.
        int timeInSecond = time / 1000;
        if (positionType != 2 && countdownStage == -1 && time > voiceCues.getStartTime(0)) {
            countingText.setVisibility(View.VISIBLE);
            countingText.setText(R.string.training_get_ready);
            countingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            voiceCues.play(0);
            countdownStage = 0;
        } else if (positionType != 2 && countdownStage == 0 && time > voiceCues.getStartTime(1)) {
            voiceCues.play(1);
            countdownStage = 1;
        } else if (positionType == 2 && countdownStage == -1 && time > voiceCues.getStartTime(1)) {
            //中间的动作
            countingText.setVisibility(View.VISIBLE);
            countingText.setText(R.string.training_get_ready);
            countingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            voiceCues.play(1);
            countdownStage = 1;
        } else if (countdownStage == 1 && time > voiceCues.getStartTime(2)) {
            voiceCues.play(2);
            countdownStage = 2;

        } else if (countdownStage == 2 && timeInSecond == 7) {
            voiceCues.play(3);
            countingText.setVisibility(View.VISIBLE);
            countingText.setText(R.string.training_counting_3);
            countingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 120);
            animateCountNumber();
            countdownStage = 7;
        } else if (countdownStage == 7 && timeInSecond == 8) {
            voiceCues.play(4);
            countingText.setVisibility(View.VISIBLE);
            countingText.setText(R.string.training_counting_2);
            animateCountNumber();
            countdownStage = 8;


        } else if (countdownStage == 8 && timeInSecond == 9) {
            voiceCues.play(5);
            countingText.setVisibility(View.VISIBLE);
            countingText.setText(R.string.training_counting_1);
            animateCountNumber();
            countdownStage = 9;

        } else if (countdownStage == 9 && timeInSecond == 10) {
            voiceCues.play(6);
            countingText.setVisibility(View.GONE);
            countdownStage = 11;

        }
        // Any visible text is hidden during second 3, that is from 3000 to 3999 ms.
        if (countingText.getVisibility() == View.VISIBLE && timeInSecond == 3) {
            countingText.setVisibility(View.GONE);
        }
    }

    private void animateCountNumber() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Scales the number from 1.2 to 1.0 in both axes over 100 ms each time a digit appears.
        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(countingText, "scaleX", 1.2f, 1.0f);
        scaleXAnimator.setDuration(100);

        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(countingText, "scaleY", 1.2f, 1.0f);
        scaleYAnimator.setDuration(100);

        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.start();
    }


    /**
     * 暂停倒计时动画
     */
    public void applyStatusBarStyle() {
        // Pauses the countdown animator, so its time and the cue stages driven by it stand still.
        countdownAnimator.pause();
    }

    /**
     * 继续倒计时动画
     */
    public void resumeCountdown() {
        countdownAnimator.resume();
    }
    /**
     * 取消倒计时动画
     */
    private void cancelCountdown() {
        if (countdownAnimator != null) {
            // Listeners are removed before cancel(), because cancel() calls onAnimationEnd, which
            // would otherwise move the workout to training.
            countdownAnimator.removeAllUpdateListeners();
            countdownAnimator.removeAllListeners();
            countdownAnimator.cancel();
            countingText.setVisibility(View.GONE);
            // Resetting the stage lets the next countdown's cues start again from the beginning.
            countdownStage = -1;
        }
    }

    //训练动作

    /**
     * 开始训练动作的执行
     * @param movementDuration 动作时长(毫秒)
     */
    public void startMovementTimer(int movementDuration) {
        // Drops the previous animator with its listeners, so its end can't change state.
        cancelMovementAnimator();
        movementAnimator = ValueAnimator.ofInt(0, movementDuration);
        movementAnimator.setInterpolator(new LinearInterpolator());
        movementAnimator.setDuration(movementDuration);
        // The tag holds the last shown second or count, so the text changes only when the whole
        // value changes.
        timeLeftText.setTag(0);//开始新动作时，timeLeftText的tag初始化为0
        movementAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int time = (int) animation.getAnimatedValue();
                // The schedule bar segment fills as a fraction. For example, 15010 of 30020 gives
                // 0.5.
                scheduleBar.setProgressAt(movementIndex, (float) time / movementDuration);
                // Progress is set in thousandths. For example, 15010 of 30020 gives 500.
                bottomProgress.setProgress(time * 1000 / movementDuration);

                //根据type不同,显示不同的剩余时间
                if (isDurationMovement()) {
                    int elapsed = time / 1000;
                    int duration = movementDuration / 1000;
                    if (elapsed != (int) timeLeftText.getTag()) {
                        // With a total of 30020, duration is 30. At time 12500 elapsed is 12, so
                        // it shows 18.
                        showSecondsLeft(duration - elapsed);
                        timeLeftText.setTag(elapsed);
                    }
                    playVoiceCues(time, elapsed, duration);
                } else {
                    int count = movements.get(movementIndex).getRepeat();
                    // The count done so far is the elapsed time divided by the player's getDuration() value.
                    int elapsed = (int) (time / player.getDuration());
                    // For example, time 7300 with a player duration of 2400 gives 3 repeats done.
                    if (elapsed != (int) timeLeftText.getTag()) {
                        showRepeatProgress(elapsed, count);
                        timeLeftText.setTag(elapsed);
                    }
                    playVoiceCues(time, elapsed, count);
                }
            }
        });

        movementAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The last movement ends the workout. Any other movement goes to rest.
                if (movementIndex >= movementCount - 1) {
                    setState(7);
                } else {
                    bottomProgress.setProgress(0);
                    setState(5);
                }
            }
        });
        movementAnimator.start();
    }

    public void showSecondsLeft(int seconds) {
        timeLeftText.setText(getResources().getString(R.string.train_second_with_placeholder, seconds));
    }

    public void showRepeatCount(int repeat) {
        timeLeftText.setText(String.valueOf(repeat));
    }

    public void showRepeatProgress(int repeat, int repeatTotal) {
        timeLeftText.setText(getResources().getString(R.string.train_times_with_placeholder, repeat, repeatTotal));
    }

    /**
     * 训练过程中按进度播放语音提示，每条提示只播放一次
     * @param time 已进行的毫秒数
     * @param elapsed 已完成的秒数或次数
     * @param total 总秒数或总次数
     */
    public void playVoiceCues(int time, int elapsed, int total) {
        // At most one cue plays per update, and each is disabled right after it plays so later
        // updates skip it. For example, on a timed 30 s movement cue 12 plays when elapsed reaches
        // 25.
        if (voiceCues.isEnabled(12) && isDurationMovement() && elapsed == total - 5) {
            voiceCues.play(12);
            voiceCues.disable(12);
        } else if (voiceCues.isEnabled(12) && !isDurationMovement() && elapsed == total - 3) { // for count
            voiceCues.play(12);
            voiceCues.disable(12);
        } else if (voiceCues.isEnabled(13) && elapsed == total && movementIndex < movementCount - 1) {
            voiceCues.play(13);
            voiceCues.disable(13);
        } else if (voiceCues.isEnabled(7)&&time>voiceCues.getStartTime(7)) {
            voiceCues.play(7);
            voiceCues.disable(7);
        } else if (voiceCues.isEnabled(8)&&time>voiceCues.getStartTime(8)) {
            voiceCues.play(8);
            voiceCues.disable(8);
        } else if (voiceCues.isEnabled(9)&&time>voiceCues.getStartTime(9)) {
            voiceCues.play(9);
            voiceCues.disable(9);
        } else if (voiceCues.isEnabled(10)&&time>voiceCues.getStartTime(10)) {
            voiceCues.play(10);
            voiceCues.disable(10);
        } else if (voiceCues.isEnabled(11)&&time>voiceCues.getStartTime(11)) {
            voiceCues.play(11);
            voiceCues.disable(11);
        }
    }

    public void pauseMovementAnimator() {
        // Called only from the training pause, after startMovementTimer has created the animator.
        movementAnimator.pause();
    }

    public void resumeMovementAnimator() {
        movementAnimator.resume();
    }

    public void cancelMovementAnimator() {
        // Removing listeners before cancel() keeps the end listener from moving to rest or end.
        // This is what lets previous, next and completeWorkout stop training without side effects.
        if (movementAnimator != null) {
            movementAnimator.removeAllUpdateListeners();
            movementAnimator.removeAllListeners();
            movementAnimator.cancel();
        }
    }

    private void hideAdLayout() {
        // Returns early unless AdPolicy reports a purchase. Only then is the ad layout hidden.
        if (!AdPolicy.hasPurchasedProduct()) {
            return;
        }

        adLayout.setVisibility(View.INVISIBLE);
    }
    /**
     * 清空广告容器
     */
    private void clearAdContainer() {
        // The reference is nulled after clearing, so a second call does nothing.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }
}
