/*
 * Shows a spinning loader while training plans load, then picks one plan by the stored register
 * level and fills in BMI figures, the plan card, difficulty icons and a default reminder time. It
 * then plays the BMI animation and, after it, a slide-up recommendation panel. The animating flag
 * is set when the BMI animation starts and cleared when the panel animation ends, and back presses
 * are ignored while it is set. Leaving through continue, home or back after the animations
 * schedules a reminder for the plan at reminderHour:reminderMinute and opens the main screen;
 * continue also stacks a workout screen for the plan on top. A failed or empty load shows a toast
 * and goes straight to the main screen.
 */
package com.telvavo.workoutwoman.weightloss.register;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.reminder.Reminder;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.register.view.BmiAnimatorView;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.ToastUtils;
import com.telvavo.workoutwoman.weightloss.view.ShapedImageView;
import com.telvavo.workoutwoman.weightloss.view.TimePickerDialog;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.List;

public class RegisterBmiActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout loadingLayout;
    private AppCompatImageView loadImage;
    private BmiAnimatorView bmiView;
    /**
     * True from a successful plan load until the recommendation animator set ends; onBackPressed
     * does nothing while it is true.
     */
    private boolean animating = false;
    private AppCompatImageView gradientBg;
    private LinearLayout scaleLayout;

    private TextView levelText;
    private TextView targetBmiText;

    private FrameLayout recommendLayout;
    private LinearLayout recommendAlphaTopLayout;
    private TextView bmiTopText;
    private TextView levelTopText;
    private TextView targetBmiTopText;
    private LinearLayout recommendCardLayout;
    private ShapedImageView workoutsBgImage;
    private TextView workoutsNameText;
    private TextView workoutsDescriptionText;
    private LinearLayout levelLayout;
    private TextView reminderText;

    /**
     * Infinite spinner on loadImage; stopLoadingAnimation sets it back to null once it has ended.
     */
    private ObjectAnimator rotateAnimator;

    /**
     * Chosen in the load callback by pickPlan, then read by bindPlanData, scheduleReminder and
     * openWorkoutPlan.
     */
    private TrainingPlan trainingPlan;

    /**
     * Seeded in bindPlanData from the default water time and replaced by the time picker;
     * scheduleReminder reads both this and reminderMinute.
     */
    private int reminderHour;
    private int reminderMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_bmi);
        initViews();
        // Views must be bound first, because the spinner and the load callback both touch them.
        loadTrainingPlans();
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.loading_layout);
        loadImage = findViewById(R.id.iv_load);
        bmiView = findViewById(R.id.bmi_view);
        gradientBg = findViewById(R.id.gradient_bg);
        scaleLayout = findViewById(R.id.layout_scale);
        levelText = findViewById(R.id.tv_level);
        targetBmiText = findViewById(R.id.tv_target_bmi);

        recommendLayout = findViewById(R.id.layout_recommend);
        recommendAlphaTopLayout = findViewById(R.id.layout_recommend_alpha_top);
        bmiTopText = findViewById(R.id.tv_bmi_top);
        levelTopText = findViewById(R.id.tv_level_top);
        targetBmiTopText = findViewById(R.id.tv_target_bmi_top);
        recommendCardLayout = findViewById(R.id.layout_recommend_card);
        workoutsBgImage = findViewById(R.id.workouts_bg_image);
        workoutsNameText = findViewById(R.id.workouts_name_text);
        workoutsDescriptionText = findViewById(R.id.workouts_description_text);
        levelLayout = findViewById(R.id.level_layout);
        reminderText = findViewById(R.id.tv_reminder_text);

        reminderText.setOnClickListener(this);
        findViewById(R.id.tv_continue).setOnClickListener(this);
        findViewById(R.id.tv_back_to_home).setOnClickListener(this);
    }

    private void loadTrainingPlans() {
        startLoadingAnimation();
        TrainingRepository.getInstance().loadTrainingPlans(new Callback<List<TrainingPlan>>() {
            @Override
            public void onResult(boolean success, List<TrainingPlan> value) {
                // The spinner is stopped before the finishing check, so it ends on every outcome,
                // including a finished activity.
                stopLoadingAnimation();
                // Back pressed during loading calls finish, so a late result must not bind views
                // or navigate.
                if (isFinishing()) {
                    return;
                }
                // Only a successful, non-empty list proceeds; anything else logs a failure and
                // falls through to the main screen.
                if (success && value != null && value.size() > 0) {
                    trainingPlan = pickPlan(value);
                    bindPlanData();
                    // Set before the animation starts so a back press cannot leave in the middle
                    // of it.
                    animating = true;
                    startBmiAnimation();
                } else {
                    ToastUtils.showToast(getString(R.string.register_no_network_toast));
                    AnalyticsFacade.logEvent("Splash_Request_Failed");
                    goToMain();
                }
            }
        });
    }

    private void bindPlanData() {
        // Current BMI uses the latest logged weight and target BMI uses the ideal weight, both
        // with the same stored height.
        float weight = TrainingDbManager.getInstance().getLatestDailyWeight();
        float height = AppPrefs.getHeight();
        float targetWeight = AppPrefs.getIdealWeight();

        float bmi = CommonUtils.calculateBmi(weight, height);
        float targetBmi = CommonUtils.calculateBmi(targetWeight, height);

        bmiTopText.setText(String.valueOf(bmi));
        targetBmiText.setText(String.valueOf(targetBmi));
        targetBmiTopText.setText(String.valueOf(targetBmi));

        // The same level string feeds both the scale view label and the top summary label.
        String levelText = getBmiLevelText(bmi);
        this.levelText.setText(levelText);
        levelTopText.setText(levelText);

        // The event value joins BMI, level text and target BMI with underscores.
        AnalyticsFacade.logEvent("Splash_Recommend_Show", "BMI", bmi + "_" + levelText + "_" + targetBmi);
        workoutsNameText.setText(trainingPlan.getTitle());
        workoutsDescriptionText.setText(trainingPlan.getSubTitle());

        // The no_image drawable shows while the plan image loads and on failure; results are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(ContextCompat.getDrawable(this, R.drawable.no_image))
                .showImageOnFail(ContextCompat.getDrawable(this, R.drawable.no_image))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        ImageLoader.getInstance().displayImage(trainingPlan.getHomeImage(), workoutsBgImage, options);

        // Always adds five icons, with the first difficulty-many active: difficulty 3 gives three
        // active and two inactive, 0 or less gives none active, and 5 or more gives all active.
        int level = trainingPlan.getDifficulty();
        for (int i = 0; i < 5; i++) {
            AppCompatImageView imageView = new AppCompatImageView(this);
            imageView.setImageResource(i < level ? R.drawable.level_active : R.drawable.level_inactive);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.plan_list_workout_level_width),
                    (int) getResources().getDimension(R.dimen.plan_list_workout_level_height));
            layoutParams.setMargins(0, 0,
                    (int) getResources().getDimension(R.dimen.plan_list_workout_level_margin_right),
                    0);
            imageView.setLayoutParams(layoutParams);
            levelLayout.addView(imageView);
        }

        // The default water time is split into hour and minute, which are shown through a format
        // string that takes those two ints.
        long sampleTime = ReminderScheduler.getDefaultWaterTime();
        reminderHour = CommonUtils.getHourOfDay(sampleTime);
        reminderMinute = CommonUtils.getMinuteOfHour(sampleTime);
        reminderText.setText(getString(R.string.charging_semicolon, reminderHour, reminderMinute));
    }

    /**
     * Each threshold is an inclusive upper bound: 19.0 is underweight, 24.0 is healthy, 24.1 is
     * overweight, 30.0 is overweight and 30.1 is obese.
     */
    private String getBmiLevelText(float bmi) {
        if (bmi <= 19f) {
            return getString(R.string.register_bmi_underweight);
        }
        if (bmi <= 24f) {
            return getString(R.string.register_bmi_healthy);
        }
        if (bmi <= 30f) {
            return getString(R.string.register_bmi_overweight);
        }
        return getString(R.string.register_bmi_obese);
    }

    /**
     * Swaps the loading layout for the gradient and scale, starts the BMI view's animation, and on
     * its end callback waits 700 ms before playing the recommendation panel.
     */
    private void startBmiAnimation() {
        loadingLayout.setVisibility(View.GONE);
        gradientBg.setVisibility(View.VISIBLE);
        scaleLayout.setVisibility(View.VISIBLE);
        bmiView.setStateListener(new BmiAnimatorView.AnimationStateListener() {
            @Override
            public void onAnimationStart() {
                // unused
            }

            @Override
            public void onAnimationEnd2() {
                AnalyticsFacade.logEvent("Splash_BMI_Video_Show");
                // A Handler created without a looper posts to the calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playRecommendAnimation();
                    }
                }, 700);
            }
        });
        bmiView.startAnimation();
    }

    /**
     * Plays five animators together for 600 ms with deceleration: the background shrinks, the
     * scale fades, the top summary rises and fades in, and the card slides up from below the
     * screen.
     */
    private void playRecommendAnimation() {
        recommendLayout.setVisibility(View.VISIBLE);

        float screenHeight = (float) CommonUtils.getScreenHeight(this);
        // The top summary block takes 9/32 of the screen; a 1920 px screen gives 540 px.
        float cardLayoutHeight = screenHeight * 9f / 32f;
        int bottomBarHeight = CommonUtils.getBottomBarHeight(this);
        // The card fills the rest of the screen plus the bottom bar, and its bottom padding equals
        // the bar height so content stays above the bar. On a 1920 px screen with a 96 px bar that
        // is 1920 − 540 + 96 = 1476 px.
        float totalShiftHeight = screenHeight - cardLayoutHeight + bottomBarHeight;
        long totalDuration = 600;

        AnimatorSet animatorSet = new AnimatorSet();

        // Shrinks the gradient to 31.5% of its height.
        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(gradientBg, "scaleY", 1.0f, 0.315f).setDuration(totalDuration);
        // A pivot of 0 makes the shrink collapse toward the top edge.
        gradientBg.setPivotY(0);

        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(scaleLayout, "alpha", 1f, 0f);
        // The fade finishes at 70% of the total, which is 420 ms.
        scaleAnim.setDuration((long) (totalDuration * 0.7f));

        FrameLayout.LayoutParams topAlphaParams = (FrameLayout.LayoutParams) recommendAlphaTopLayout.getLayoutParams();
        topAlphaParams.height = (int) cardLayoutHeight;
        recommendAlphaTopLayout.setLayoutParams(topAlphaParams);
        // Starts 120 dp below its final place and slides up while fading in.
        ObjectAnimator topAlphaAnim1 = ObjectAnimator.ofFloat(recommendAlphaTopLayout, "translationY", CommonUtils.dpToPx(120), 0);
        topAlphaAnim1.setDuration(totalDuration);
        ObjectAnimator topAlphaAnim2 = ObjectAnimator.ofFloat(recommendAlphaTopLayout, "alpha", 0f, 1f);
        topAlphaAnim2.setDuration(totalDuration);

        recommendCardLayout.setPadding(0, 0, 0, bottomBarHeight);
        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) recommendCardLayout.getLayoutParams();
        cardParams.height = (int) totalShiftHeight;
        recommendCardLayout.setLayoutParams(cardParams);
        // Moves from a full screen height down to resting at cardLayoutHeight, directly under the
        // top block; on a 1920 px screen it goes from 1920 to 540.
        ObjectAnimator recommendCardAnim = ObjectAnimator.ofFloat(recommendCardLayout, "translationY", screenHeight, cardLayoutHeight)
                .setDuration(totalDuration);
        recommendCardAnim.setDuration(totalDuration);

        animatorSet.playTogether(bgAnim, scaleAnim, topAlphaAnim1, topAlphaAnim2, recommendCardAnim);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing the flag is what lets a back press schedule the reminder and leave.
                animating = false;
            }
        });
        animatorSet.start();
    }


    /**
     * Opens the main screen with start_source 1 and finishes, so this screen is not left on the
     * back stack.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("start_source", 1);
        ActivityLauncher.startActivitySafely(RegisterBmiActivity.this, intent);
        finish();
    }

    private void startLoadingAnimation() {
        // One full turn every 800 ms, repeating until ended.
        rotateAnimator = ObjectAnimator.ofFloat(loadImage, "rotation", 0, 360);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.start();
    }

    private void stopLoadingAnimation() {
        // Ends only a running animator, so a second call does nothing.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
            rotateAnimator = null;
        }
    }

    /**
     * Uses the stored register level as a list index and falls back to the first plan when that
     * index is past the end: with three plans, level 2 picks the third plan and level 5 picks the
     * first.
     */
    private TrainingPlan pickPlan(List<TrainingPlan> plans) {
        if (plans.size() == 0) {
            return null;
        }
        int index = AppPrefs.getRegisterLevel();
        if (plans.size() > index) {
            return plans.get(index);
        } else {
            return plans.get(0);
        }
    }

    /**
     * During loading a back press just finishes, and the load callback then sees isFinishing.
     * During animations it is ignored. Afterwards it acts like the home button without logging a
     * click event.
     */
    @Override
    public void onBackPressed() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else if (!animating) {
            scheduleReminder();
            goToMain();
        }
    }

    private void scheduleReminder() {
        // Builds the reminder for the chosen plan at today's date with the picked hour and minute.
        Reminder reminder = new Reminder(
                trainingPlan.getId(),
                CommonUtils.dateAtTime(reminderHour, reminderMinute).getTime(),
                127,
                true);
        ReminderScheduler.setReminderEnabled(reminder, true);
    }

    @Override
    public void onClick(View v) {
        // These three ids are the views given this listener in initViews.
        switch (v.getId()) {
            case R.id.tv_continue:
                AnalyticsFacade.logEvent("Splash_Recommend_Continue_Click");
                scheduleReminder();
                openWorkoutPlan();
                break;
            case R.id.tv_back_to_home:
                AnalyticsFacade.logEvent("Splash_Recommend_Home_Click");
                scheduleReminder();
                goToMain();
                break;
            case R.id.tv_reminder_text:
                AnalyticsFacade.logEvent("Splash_Reminder_Edit");
                showReminderDialog();
                break;
        }
    }

    /**
     * Starts the main screen and the workout screen as one stack, so leaving the workout returns
     * to main; the workout intent carries the plan id and 0.
     */
    private void openWorkoutPlan() {
        startActivities(new Intent[]{
                new Intent(this, MainActivity.class).putExtra("start_source", 1),
                CommonUtils.createWorkoutIntent(this, trainingPlan.getId(), 0)
        });
        finish();
    }

    private void showReminderDialog() {
        AnalyticsFacade.logEvent("Splash_Reminder_Dialog_Show");
        // The picker opens at the current time. Confirming overwrites both fields and the label,
        // so a later scheduleReminder uses the new time; dismissing leaves them unchanged.
        new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                reminderHour = hour;
                reminderMinute = minute;
                reminderText.setText(getString(R.string.charging_semicolon, reminderHour, reminderMinute));
                AnalyticsFacade.logEvent("Splash_Reminder_Dialog_Ok", "time",
                        getString(R.string.charging_semicolon, reminderHour, reminderMinute));
            }
        }, reminderHour, reminderMinute).show();
    }

}
