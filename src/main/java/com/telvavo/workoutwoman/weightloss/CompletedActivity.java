package com.telvavo.workoutwoman.weightloss;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.tormerio.app.analytics.AnalyticsFacade;

/**
 * Workout-completed screen. The training screen has already saved the record, the day's calories
 * and duration and the plan progress before opening it; this screen shows what it is given and
 * logs the completion.
 */
public class CompletedActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed);
        findViewById(R.id.tool_bar_back).setOnClickListener(this);
        findViewById(R.id.complete_ok).setOnClickListener(this);
        handleIntent();
    }

    private void handleIntent() {
        boolean skipped = getIntent().getBooleanExtra("complete_skipped", false);
        // complete_mins carries the elapsed milliseconds; complete_days the 0-based day index.
        long elapsedMillis = getIntent().getLongExtra("complete_mins", 0L);
        float calories = getIntent().getFloatExtra("complete_cal", 0f);
        int dayIndex = getIntent().getIntExtra("complete_days", 0);
        String workoutId = getIntent().getStringExtra("intent_key_workout_id");
        String planId = getIntent().getStringExtra("intent_key_id");

        TrainingRepository repository = TrainingRepository.getInstance();
        Workout workout = repository.getWorkout(workoutId);
        String title = workout != null ? workout.getTitle() : "";
        ((TextView) findViewById(R.id.tv_title)).setText(title);

        // Only a plan has days; a routine hides the day line.
        TextView dayText = (TextView) findViewById(R.id.tv_day);
        if (!TextUtils.isEmpty(planId) && repository.hasTrainingPlan(planId)) {
            dayText.setText(getString(R.string.plan_list_day, dayIndex + 1));
        } else {
            dayText.setVisibility(View.GONE);
        }

        // Minutes are rounded up like the workout detail screen does: 150 s shows as 3 min.
        ((TextView) findViewById(R.id.tv_duration)).setText(
                getString(R.string.workout_list_min, (int) Math.ceil(elapsedMillis / 60000f)));
        ((TextView) findViewById(R.id.tv_calorie)).setText(getString(R.string.workout_list_cal, (int) calories));

        AnalyticsFacade.logEvent("Workout_Completed_Show", "type", title, "day", String.valueOf(dayIndex + 1),
                "skipped", String.valueOf(skipped));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete_ok:
                // Back to the tabs: MainActivity's start source 21 opens the Me tab and offers the
                // rating dialog after a workout.
                ActivityLauncher.startActivitySafely(this, new Intent(this, MainActivity.class)
                        .putExtra("start_source", 21).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            case R.id.tool_bar_back:
                finish();
                break;
        }
    }
}
