/*
 * Shows one workout of a training plan or routine and starts its training session. The intent
 * gives the plan id and day, which resolve to a workout id; the repository loads that workout
 * asynchronously, and on success the callback fills the header views, queues media downloads and
 * builds the list rows, in that order. The list holds a cover, a description, an exercise-count
 * header and one row per movement. Scrolling fades in a toolbar over the cover, and
 * dispatchTouchEvent routes each gesture either to the list or to a pull-down that stretches the
 * cover image. The start button updates the daily training streak, downloads missing files if any,
 * then opens the training screen.
 */
package com.telvavo.workoutwoman.weightloss;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.common.LocaleGate;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.AudioUrl;
import com.telvavo.workoutwoman.weightloss.repository.bean.Movement;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.training.TrainingActivity;
import com.telvavo.workoutwoman.weightloss.training.TrainingActivityB;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.ViewFinder;
import com.telvavo.workoutwoman.weightloss.view.CustomLoadLayout;
import com.telvavo.workoutwoman.weightloss.view.SplashView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener only for the two back buttons (iv_back and tool_bar_back), and
 * both finish the screen.
 */
public class WorkoutDetailOldActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Singleton repository, used both for the synchronous plan or routine lookup and for the
     * asynchronous workout load.
     */
    private TrainingRepository repository = TrainingRepository.getInstance();

    private FrameLayout rootView;
    private CustomLoadLayout loadLayout;

    // data
    private String title;
    /**
     * Read from the intent extra "id"; it is also passed back out as "id" when training opens.
     */
    private String planId;
    /**
     * Resolved in readArguments from the plan's day list or from the routine, then used by
     * loadWorkout.
     */
    private String workoutId;

    /**
     * Values 10 and 11 log push analytics and show a splash in handleStartSource; any other value
     * does nothing there.
     */
    private int startSource;

    /**
     * Zero-based day, so the analytics events report dayIndex + 1.
     */
    private int dayIndex;
    /**
     * Stays null until loadWorkout succeeds; bindWorkout and openTrainingActivity read it.
     */
    private Workout workout;

    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    /**
     * Backing list of the adapter, cleared and refilled by buildItems.
     */
    private List<ListItem> items;

    //contnet header
    private View coverView;
    private AppCompatImageView coverImage;
    private View descriptionView;
    /**
     * bindWorkout selects the first getDifficulty() of these five indicators, so a difficulty of 3
     * selects level_1 to level_3 and the difficulty is expected to be at most five.
     */
    private int[] levelIds = {R.id.level_1, R.id.level_2, R.id.level_3, R.id.level_4, R.id.level_5};
    private TextView movementCountText;

    //list
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    // 列表滚动 & 下滑操作
    private int touchState = 0; // 0 未按下，1 进行上下拖动，2 进行下拉操作
    /**
     * Raw screen coordinates of ACTION_DOWN. touchDownY is moved when a list drag turns into a
     * pull-down, so the stretch starts from zero.
     */
    private float touchDownX, touchDownY;
    /**
     * Distance the list has moved from the top. It is exact while the cover is visible and
     * accumulated from dy after that, and dispatchTouchEvent treats 0 as being at the top.
     */
    private int scrollOffset = 0;
    /**
     * Measured in a post() after the cover is laid out, and 0 until then.
     */
    private int coverHeight = 0;
    //toolbar
    private View toolBarShade;
    private LinearLayout statusBar;
    private View toolBarLine;
    private TextView toolBarTitle;
    private AppCompatImageView statusBarBackButton;
    private AppCompatImageView toolBarBackButton;
    /**
     * Height of the toolbar, measured after layout, and subtracted from coverHeight to get the
     * fade distance.
     */
    private int statusBarHeight = 0;

    //button
    private ViewGroup startNowLayout;
    // download
    private ProgressBar progressBar;
    private TextView downloadHint;
    private MediaFileUtils downloader;
    /**
     * True while a download runs, so a second start tap cannot begin another one.
     */
    private boolean isDownloading = false;
    /**
     * Set once a download completes, after which start taps skip the missing-files check.
     */
    private boolean isDownloaded = false;
    /**
     * Makes onError react only once per attempt; startDownloadTask clears it.
     */
    private boolean isError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_list);

        // readArguments must run first because the analytics call below uses title and dayIndex,
        // and applyStatusBarStyle must bind loadLayout before loadWorkout calls showLoading.
        readArguments();
        applyStatusBarStyle();
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("training_page_show");
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Train_Show", "type", title, "day", String.valueOf(dayIndex + 1));

        handleStartSource();
        loadWorkout();
    }

    /**
     * Binds the views used by the other methods and sets up the start button as a plain "start
     * now" button by hiding both reward icons.
     */
    private void applyStatusBarStyle() {
        rootView = (FrameLayout) findViewById(R.id.root_view);

        toolBarShade = findViewById(R.id.cover_shade);
        statusBar = (LinearLayout) findViewById(R.id.tool_bar);
        toolBarLine = findViewById(R.id.tool_bar_line);
        statusBarBackButton = (AppCompatImageView) findViewById(R.id.tool_bar_back);
        toolBarBackButton = (AppCompatImageView) findViewById(R.id.iv_back);
        toolBarBackButton.setOnClickListener(this);
        toolBarTitle = (TextView) findViewById(R.id.tool_bar_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        startNowLayout = (ViewGroup) findViewById(R.id.start_now_layout);

        // startNowRoot and downloadLayout swap visibility while a download runs and again when it
        // ends.
        startNowRoot = findViewById(R.id.rl_start_now_layout);
        View iv_reward_ad_left_icon = findViewById(R.id.iv_reward_ad_left_icon);
        View iv_reward_ad_right_icon = findViewById(R.id.iv_reward_ad_right_icon);
        TextView videoGet = (TextView) findViewById(R.id.start_now_textview);
        iv_reward_ad_left_icon.setVisibility(View.GONE);
        iv_reward_ad_right_icon.setVisibility(View.GONE);
        videoGet.setText(R.string.workout_list_start_now);

        downloadLayout = findViewById(R.id.ll_download_Layout);
        downloadHint = (TextView) findViewById(R.id.download_hint);

        loadLayout = (CustomLoadLayout) findViewById(R.id.load_layout);
        // A tap on the error state retries the whole load.
        loadLayout.setOnClickErrorListener(new CustomLoadLayout.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                loadWorkout();
            }
        });
    }

    /**
     * The plan id is required, and the activity finishes without it. A plan that is a routine has
     * a single workout, so dayIndex is forced to 0. Otherwise a dayIndex of -1 (reminders) means
     * the plan's current day, and dayIndex is clamped to the last day of the plan.
     */
    private void readArguments() {
        planId = getIntent().getStringExtra("id");
        startSource = getIntent().getIntExtra("start_source", 0);
        dayIndex = getIntent().getIntExtra("day_index", 0);

        if (TextUtils.isEmpty(planId)) {
            finish();
            return;
        }

        // A plan that is not a routine is looked up as a training plan, and its workout for
        // dayIndex is used.
        if (!repository.hasRoutine(planId)) {
            TrainingPlan details = repository.getTrainingPlan(planId);
            if (details == null) {
                finish();
                return;
            }

            title = details.getTitle();
            List<TrainingPlan.WorkoutId> workoutIdList = details.getWorkoutIdList();
            // For example, a plan with 7 days and a dayIndex of 9 is clamped to 6, its last day.
            if (dayIndex < 0) dayIndex = TrainingDbManager.getInstance().getWorkoutPlanIndex(planId);
            if (dayIndex >= workoutIdList.size()) {
                dayIndex = workoutIdList.size() - 1;
            }
            workoutId = workoutIdList.get(dayIndex).getWorkoutId();
        } else {
            Routine routine = repository.getRoutine(planId);
            if (routine == null) {
                finish();
                return;
            }

            title = routine.getTitle();
            dayIndex = 0;
            workoutId = routine.getWorkoutId();
        }

        // Shared by the cover image and every movement row, with memory and disk caching on.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        items = new ArrayList<>();
    }

    private void handleStartSource() {
        switch (startSource) {
            case 10:
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Push_User_Open", "Workout", title);
                // Logs the same push-open event through both analytics channels before the
                // Firebase event.
                com.tormerio.app.analytics.AnalyticsFacade.logEventWithParams("Push", "User", "Open", null, null, null, null);
                Bundle bundle = new Bundle();
                bundle.putString("Workout", title);
                FirebaseAnalytics.getInstance(this).logEvent("Push_User_Open", bundle);
                // The splash is added on top inside rootView, and while it stays there
                // dispatchTouchEvent falls back to normal dispatch.
                showSplash("Dragon_Push_User");
                break;
            case 11:
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Push_WakeUp_Open");
                com.tormerio.app.analytics.AnalyticsFacade.logEventWithParams("Push", "WakeUp", "Open", null, null, null, null);
                FirebaseAnalytics.getInstance(this).logEvent("Push_WakeUp_Open", null);
                showSplash("Dragon_Push_Wakeup");
                break;
        }
    }

    /**
     * Shows the loading layout, then waits for the repository callback. If the activity is
     * finishing, the result is dropped. Success needs a non-null result; any failure shows the
     * error layout, whose tap calls this method again.
     */
    private void loadWorkout() {
        showLoading();
        repository.loadWorkout(workoutId, new Callback<Workout>() {
            @Override
            public void onResult(boolean success, Workout result) {
                if (isFinishing()) {
                    return;
                }

                if (success && result != null) {
                    hideLoading();

                    workout = result;
                    // movements must be set before bindWorkout (which shows its size) and
                    // prepareDownload (which iterates it). bindWorkout also creates the adapter
                    // that buildItems then notifies.
                    movements = workout.getMovementList();

                    bindWorkout();
                    prepareDownload();
                    buildItems();
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * Fills the cover, description and count views that the adapter later hands out as fixed
     * header rows, wires the start button, and finally sets up the list.
     */
    private void bindWorkout() {
        startNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("training_page_click");
                com.tormerio.app.analytics.AnalyticsFacade.logEvent(
                        "Train_Click", "type", title, "day", String.valueOf(dayIndex + 1), "from", "detail");
                // The streak is updated on every start tap, before any download or launch.
                recordDailyTrain();
                onStartClicked();
            }
        });
        statusBarBackButton.setOnClickListener(this);
        // Runs after layout so getHeight is real. The toolbar and title start fully transparent,
        // and the scroll listener fades them in.
        statusBar.post(new Runnable() {
            @Override
            public void run() {
                statusBarHeight = statusBar.getHeight();
                statusBar.setAlpha(0);
                toolBarTitle.setAlpha(0);
                toolBarTitle.setVisibility(View.VISIBLE);
                toolBarBackButton.setVisibility(View.VISIBLE);
            }
        });
        toolBarTitle.setText(workout.getTitle());

        // header view
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated once and returned for the COVER view type, so its content is set here and never
        // rebound.
        coverView = layoutInflater.inflate(R.layout.item_workout_cover, null);
        coverView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        coverImage = (AppCompatImageView) coverView.findViewById(R.id.cover_image);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(workout.getCoverImage(), coverImage, imageOptions);

        TextView titleText = (TextView) coverView.findViewById(R.id.title);
        TextView briefingText = (TextView) coverView.findViewById(R.id.sub_title);
        titleText.setText(workout.getTitle());
        briefingText.setText(workout.getSubTitle());
        // After layout, the shade is sized to the cover, so translating it up by coverHeight minus
        // statusBarHeight leaves a band as tall as the toolbar.
        coverView.post(new Runnable() {
            @Override
            public void run() {
                coverHeight = coverView.getHeight();
                toolBarShade.getLayoutParams().height = coverHeight;
            }
        });

        descriptionView = layoutInflater.inflate(R.layout.item_workout_description, null);
        descriptionView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout) descriptionView).setOrientation(LinearLayout.VERTICAL);
        descriptionView.setPadding((int) getResources().getDimension(R.dimen.workout_list_padding_left),
                0, (int) getResources().getDimension(R.dimen.workout_list_padding_right), 0);
        TextView equipmentText = (TextView) descriptionView.findViewById(R.id.equipment);
        TextView descriptionText = (TextView) descriptionView.findViewById(R.id.briefing);
        TextView durationText = (TextView) descriptionView.findViewById(R.id.duration);
        TextView caloriesText = (TextView) descriptionView.findViewById(R.id.calorie);

        equipmentText.setText(R.string.workout_list_no_equipment);
        descriptionText.setText(workout.getBriefing());
        // Rounds up after dividing by 60: a duration of 90 gives 2, 120 gives 2 and 121 gives 3.
        durationText.setText(getString(R.string.workout_list_min, (int) Math.ceil(workout.getDuration() / 60f)));
        // The calorie value is truncated, so 85.9 shows as 85.
        caloriesText.setText(getString(R.string.workout_list_cal, (int) workout.getCalorie()));

        for (int i = 0; i < workout.getDifficulty(); i++) {
            descriptionView.findViewById(levelIds[i]).setSelected(true);
        }

        // movement count
        movementCountText = new TextView(this);
        movementCountText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        movementCountText.setPadding((int) getResources().getDimension(R.dimen.workout_list_padding_left),
                CommonUtils.dpToPx(30), (int) getResources().getDimension(R.dimen.workout_list_padding_right), CommonUtils.dpToPx(9));
        movementCountText.setTextColor(Color.BLACK);
        movementCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        movementCountText.setTypeface(null, Typeface.BOLD);
        movementCountText.setText(getString(R.string.workout_list_exercises, movements.size()));

        setupRecyclerView();
    }

    /**
     * Creates the adapter before buildItems runs, and adds the listener that drives the toolbar
     * fade from the scroll position.
     */
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ItemAdapter(this);
        recyclerView.setAdapter(adapter);

        // 列表滚动
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx == 0 && dy == 0) {
                    return;
                }

                // delta is the scroll distance at which the cover is hidden under the toolbar.
                // With a coverHeight of 600 and a statusBarHeight of 150, delta is 450: an offset
                // of 225 gives the shade alpha 0.5 and translation -225, an offset of 425 fades
                // the bar and title to (425 - 400) / 50 = 0.5, and 450 or more makes them opaque.
                int delta = coverHeight - statusBarHeight;
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    // Position 0 is always the cover row, so the offset is read exactly from its
                    // top.
                    scrollOffset = -layoutManager.findViewByPosition(0).getTop();
                    if (scrollOffset >= delta) {
                        statusBar.setAlpha(1);
                        toolBarTitle.setAlpha(1);
                        toolBarLine.setAlpha(1);
                        toolBarShade.setAlpha(1);
                        toolBarShade.setTranslationY(-delta);
                        toolBarBackButton.setVisibility(View.INVISIBLE);
                    } else {
                        if (scrollOffset > 0) {
                            if (scrollOffset >= delta - 50) {
                                statusBar.setAlpha((scrollOffset - (delta - 50)) / 50.0f);
                                toolBarTitle.setAlpha((scrollOffset - (delta - 50)) / 50.0f);
                            } else {
                                statusBar.setAlpha(0);
                                toolBarTitle.setAlpha(0);
                            }
                            toolBarLine.setAlpha(0);
                            toolBarShade.setAlpha(scrollOffset / (float) delta);
                            toolBarShade.setTranslationY(-scrollOffset);
                            toolBarBackButton.setVisibility(View.VISIBLE);
                        } else {
                            statusBar.setAlpha(0);
                            toolBarLine.setAlpha(0);
                            toolBarShade.setAlpha(0);
                            toolBarShade.setTranslationY(0);
                            toolBarBackButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Once the cover has scrolled off, the offset is only accumulated, and the
                    // toolbar stays fully shown.
                    scrollOffset += dy;
                    statusBar.setAlpha(1);
                    toolBarTitle.setAlpha(1);
                    toolBarLine.setAlpha(1);
                    toolBarShade.setAlpha(1);
                    toolBarShade.setTranslationY(-delta);
                    toolBarBackButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Queues each movement's media URL, plus its non-empty name, guide and tip audio URLs when the
     * locale is an English variant and the id is a training plan. The same condition chooses the
     * training screen in openTrainingActivity.
     */
    private void prepareDownload() {
        downloader = new MediaFileUtils();
        boolean includeAudio = LocaleGate.isEnglishVariant() && repository.hasTrainingPlan(planId);
        for (Movement movement : movements) {
            downloader.addUrl(movement.getMediaUrl());
            if (includeAudio) {
                AudioUrl audioUrl = movement.getAudioUrl();
                if (audioUrl != null) {
                    if (!TextUtils.isEmpty(audioUrl.getName())) {
                        downloader.addUrl(audioUrl.getName());
                    }

                    if (!TextUtils.isEmpty(audioUrl.getGuide())) {
                        downloader.addUrl(audioUrl.getGuide());
                    }

                    if (!TextUtils.isEmpty(audioUrl.getTip())) {
                        downloader.addUrl(audioUrl.getTip());
                    }
                }
            }
        }

        downloader.setListener(new MediaFileUtils.DownloadListener() {
            @Override
            public void onTotalSize(long totalSize) {
                // The total is cast to int, so the bar's max and progress use the same raw units.
                progressBar.setMax((int) totalSize);
            }

            @Override
            public void onProgress(long downloadSize, long totalSize) {
                // Skipping a total of 0 avoids division by zero. A download of 3,000,000 of
                // 12,000,000 shows 25 percent through integer division.
                if (totalSize > 0) {
                    downloadHint.setText(getString(R.string.workout_list_downloading, 100 * downloadSize / totalSize));
                    progressBar.setProgress((int) downloadSize);
                }
            }

            @Override
            public void onComplete() {
                isDownloading = false;
                isDownloaded = true;
                startNowRoot.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                openTrainingActivity();
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Download_Result", "type", "Success");
            }

            @Override
            public void onError() {
                // Repeated error callbacks within one attempt show the toast and the analytics
                // event only once.
                if (!isError) {
                    isError = true;
                    isDownloading = false;
                    startNowRoot.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.GONE);

                    Toast.makeText(WorkoutDetailOldActivity.this,
                            getString(R.string.workout_list_download_failed), Toast.LENGTH_SHORT).show();
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Download_Result", "type", "Failed");
                }
            }
        });
    }

    /**
     * Called from the start button after the streak update.
     */
    private void onStartClicked() {
        // A download is started only while this screen has not finished one and the downloader
        // reports missing files. In every other case training opens straight away.
        if (!isDownloaded && downloader.hasMissingFiles()) {
            startDownloadTask();
            return;
        }

        openTrainingActivity();
    }

    /**
     * Passes the workout id, day index and plan id as extras, and picks the variant screen under
     * the same locale and plan condition used for the audio downloads.
     */
    private void openTrainingActivity() {
        Intent intent;
        if (LocaleGate.isEnglishVariant() && repository.hasTrainingPlan(planId)) {
            intent = new Intent(this, TrainingActivityB.class);
        } else {
            intent = new Intent(this, TrainingActivity.class);
        }

        intent.putExtra("workout_id", workout.getId());
        intent.putExtra("day_index", dayIndex);
        intent.putExtra("id", planId);
        ActivityLauncher.startActivitySafely(this, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Releases the downloader and clears it, so no further download work is held for this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        isDownloading = false;

        if (downloader != null) {
            downloader.release();
            downloader = null;
        }
    }

    private View downloadLayout;
    /**
     * Null until setupRecyclerView runs, which is why onTouchEvent checks it.
     */
    private ItemAdapter adapter;
    private List<Movement> movements;
    private View startNowRoot;

    /**
     * Three fixed header rows come first, then one row per movement. The scroll listener depends
     * on the cover staying at position 0.
     */
    private void buildItems() {
        items.clear();
        items.add(new ListItem(ItemType.COVER, null));
        items.add(new ListItem(ItemType.DESCRIPTION, null));
        items.add(new ListItem(ItemType.TITLE, null));
        for (Movement movement : movements) {
            items.add(new ListItem(ItemType.MOVEMENT, movement));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignored while a download runs. Otherwise it clears the error flag, replaces the start button
     * with the progress layout and resets the shown progress to 0.
     */
    private void startDownloadTask() {
        if (isDownloading) {
            return;
        }

        isError = false;
        isDownloading = true;
        startNowRoot.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        downloader.checkAndDownload();
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Download_Start");
        downloadHint.setText(getString(R.string.workout_list_downloading, 0));
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch handling is custom only while the list is shown; with the loading or error layout
        // visible, with another view added to the window content above rootView, or with the
        // splash on top inside rootView, events go through normal dispatch.
        ViewGroup root = (ViewGroup) rootView.getParent();
        if (loadLayout.getVisibility() == View.VISIBLE || root.getChildAt(root.getChildCount() - 1) != rootView
                || rootView.getChildAt(rootView.getChildCount() - 1) instanceof SplashView) {
            return super.dispatchTouchEvent(event);
        }

        // State 3 matches no branch below, so the event takes normal dispatch and the back button
        // gets its click.
        if (ViewFinder.isPointInView(statusBarBackButton, event.getRawX(), event.getRawY())) {
            touchState = 3; // 如果按到返回键，直接结束手势分发机制
        }

        // 判断手势
        switch (event.getAction()) {
            // Falls through on purpose, so that a down event also runs the classification below.
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float offsetY = event.getRawY() - touchDownY;
                // Classification happens only from the idle state. A touch that starts on the
                // start button stays at 0 and gets normal dispatch, so the button can be clicked.
                if (touchState == 0) {
                    if (!ViewFinder.isPointInView(startNowLayout, touchDownX, touchDownY)) {
                        touchState = 1; // 按下时没点到底部按钮，进行上下拖动
                        if (scrollOffset == 0 && offsetY > 0) {
                            touchState = 2; // 处于顶部，并且下滑，在同一次操作中进行下拉操作
                        }
                    }
                }
                // Moving back above the down point ends the stretch and hands the rest of the
                // gesture to the list.
                if (touchState == 2 && offsetY <= 0) {
                    recyclerView.setTranslationY(0);
                    touchState = 1; // 退回到上方，开始滚动列表
                } else if (touchState == 1 && scrollOffset == 0 && offsetY > 0) {
                    // If the list reaches the top during a downward drag, the reference point
                    // moves to the current finger, so the stretch grows from zero and does not
                    // jump.
                    touchDownY = event.getRawY();
                    touchState = 2;
                }
                break;
        }

        // In pull-down mode the event is consumed here and the list never sees it.
        if (touchState == 2) {
            onTouchEvent(event);
            touchState = event.getAction() == MotionEvent.ACTION_UP ? 0 : touchState;
            return true;
        }
        // List drags go straight to the RecyclerView, so the other views under the finger do not
        // receive them.
        if (touchState == 1) {
            touchState = event.getAction() == MotionEvent.ACTION_UP ? 0 : touchState;
            return recyclerView.dispatchTouchEvent(event);
        }
        touchState = event.getAction() == MotionEvent.ACTION_UP ? 0 : touchState;
        return super.dispatchTouchEvent(event);
    }

    // 到达顶部，有下拉行为时触发
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (loadLayout.getVisibility() == View.VISIBLE) {
            return super.onTouchEvent(event);
        }

        // Nothing is stretched until the list has rows and a first child on screen.
        if (adapter == null || adapter.getItemCount() <= 0 || recyclerView.getChildAt(0) == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float offsetY = (event.getRawY() - touchDownY) / 4f;
                float scale = (coverHeight + offsetY) / coverHeight;
                coverImage.setPivotX(coverImage.getWidth() / 2f);
                coverImage.setPivotY(coverHeight);
                coverImage.setScaleX(scale);
                coverImage.setScaleY(scale);
                recyclerView.setTranslationY(offsetY);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                restoreCoverAnimation();
                break;
        }
        return true;
    }

    private void restoreCoverAnimation() {
        // Returns the scale to 1 and the list translation to 0 together over 150 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(coverImage, "ScaleX", 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(coverImage, "ScaleY", 1f);
        ObjectAnimator offsetY = ObjectAnimator.ofFloat(recyclerView, "TranslationY", 0f);
        animatorSet.play(offsetY).with(scaleX).with(scaleY);
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tool_bar_back:
                finish();
                break;
        }
    }

    /**
     * data holds a Movement for MOVEMENT rows and is null for the header rows.
     */
    private class ListItem {
        ItemType type;
        Object data;

        ListItem(ItemType type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * The ordinal is used as the RecyclerView view type.
     */
    private enum ItemType {
        COVER, DESCRIPTION, TITLE, MOVEMENT
    }

    /**
     * Header types wrap the single views built in bindWorkout, so those views must exist before
     * items is filled. Only movement rows are inflated and bound.
     */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.ordinal();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ItemType.COVER.ordinal()) {
                return new StaticViewHolder(coverView);
            }
            if (viewType == ItemType.DESCRIPTION.ordinal()) {
                return new StaticViewHolder(descriptionView);
            }
            if (viewType == ItemType.TITLE.ordinal()) {
                return new StaticViewHolder(movementCountText);
            }
            return new MovementViewHolder(inflater.inflate(R.layout.item_workout_movement, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header content is set once in bindWorkout, so only movement rows are bound here.
            if (getItemViewType(position) == ItemType.MOVEMENT.ordinal()) {
                MovementViewHolder movementViewHolder = (MovementViewHolder) holder;
                movementViewHolder.bind((Movement) items.get(position).data);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The click listener is created once per holder but reads the movement field, so it always
     * sends the movement bound last. The movement is sent as a Gson JSON string in the extra
     * "movement", and if serialization throws, the tap only prints the stack trace.
     */
    private class MovementViewHolder extends RecyclerView.ViewHolder {
        private Movement movement;

        AppCompatImageView itemCover;
        public TextView titleText;
        public TextView timeText;

        MovementViewHolder(View itemView) {
            super(itemView);

            itemCover = (AppCompatImageView) itemView.findViewById(R.id.cover_image);
            titleText = (TextView) itemView.findViewById(R.id.title);
            timeText = (TextView) itemView.findViewById(R.id.time);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Movement_Click");
                    Intent intent = new Intent(WorkoutDetailOldActivity.this, MovementDetailActivity.class);
                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        String movementStr = gson.toJson(movement);
                        intent.putExtra("movement", movementStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    ActivityLauncher.startActivitySafely(WorkoutDetailOldActivity.this, intent);
                }
            });
        }

        void bind(Movement movement) {
            this.movement = movement;

            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(movement.getCoverImage(), itemCover, imageOptions);
            titleText.setText(movement.getName());
            // The category must be exactly "duration" to show seconds; any other value, including
            // null, shows repetitions.
            if (TextUtils.equals(movement.getCategory(), "duration")) {
                timeText.setText(getString(R.string.workout_list_second, movement.getDuration()));
            } else {
                timeText.setText(getString(R.string.workout_list_reps, movement.getRepeat()));
            }
        }
    }

    private class StaticViewHolder extends RecyclerView.ViewHolder {
        StaticViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adds the splash as the last child of rootView. When it finishes, the show count goes up and
     * the splash is removed, which brings back custom touch handling.
     */
    private void showSplash(String type) {
        final SplashView splashView = new SplashView(WorkoutDetailOldActivity.this);
        splashView.setOnSplashFinishedListener(new SplashView.SplashFinishedListener() {
            @Override
            public void onSplashFinished() {
                AppPrefs.incrementSplashShowTimes();
                rootView.removeView(splashView);
            }
        });
        rootView.addView(splashView);
    }

    /**
     * Runs once per day. The gap is truncated to whole days of 86,400,000 ms, so a gap of
     * 100,000,000 ms counts as 1 and extends the streak, while a gap of 2 or more resets it to 0.
     * A gap of 0 leaves the count as it is. The last training date is always moved to now.
     */
    private void recordDailyTrain() {
        if (CommonUtils.isSameDay(AppPrefs.getLastTrainDate()))
            return; // 当天有过训练

        long currentTimeMillis = System.currentTimeMillis();
        int daysBefore = (int) ((CommonUtils.getEndOfDayMillis(currentTimeMillis) - AppPrefs.getLastTrainDate()) / (1000 * 60 * 60 * 24));
        if (daysBefore == 1) { // 昨天有过训练
            AppPrefs.setTrainDays(AppPrefs.getTrainDays() + 1);
        } else if (daysBefore > 1) { // 前天及以前
            AppPrefs.setTrainDays(0);
        }
        AppPrefs.setLastTrainDate(currentTimeMillis);
    }

    /**
     * Hiding the loading layout is what turns on the custom touch handling.
     */
    private void hideLoading() {
        loadLayout.hideLoading();
        loadLayout.setVisibility(View.GONE);
    }

    /**
     * While this layout is visible, dispatchTouchEvent and onTouchEvent use default handling.
     */
    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.showLoading();
    }

    private void showError() {
        // The same layout shows the error state, and its tap retries the load.
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.showError();
    }
}
