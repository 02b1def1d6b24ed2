/*
 * Shows a rest screen. When the intent says a rest was already taken, only the hint text changes.
 * Otherwise, given a plan id, it raises that plan's priority by one in the training database and
 * sends the to_workout_detail notification. Both buttons simply close the screen.
 */
package com.telvavo.workoutwoman.weightloss;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Schedule;
import net.vallara.land.notification.EventCenter;

public class RestActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest);
        findViewById(R.id.tool_bar_back).setOnClickListener(this);
        findViewById(R.id.rest_ok).setOnClickListener(this);
        handleIntent();
    }

    private void handleIntent() {
        boolean hadRest = getIntent().getBooleanExtra("had_rest", false);
        if (hadRest) {
            ((TextView) findViewById(R.id.tv_hint)).setText(R.string.rest_had_rest);
        } else {
            String planId = getIntent().getStringExtra("plan_id");

            // Without a plan id, nothing is updated and no notification is sent.
            if (TextUtils.isEmpty(planId)) {
                return;
            }

            TrainingDbManager dbManager = TrainingDbManager.getInstance();
            Schedule schedule = dbManager.loadWorkoutPlan(planId);
            if (schedule != null) {
                // Read, increment and replace: e.g. priority 3 is saved as 4. A plan that is not
                // found is skipped, but the notification below still goes out.
                schedule.setPriority(schedule.getPriority() + 1);
                dbManager.replaceWorkoutPlan(schedule);
            }

            EventCenter.sendNotification("to_workout_detail");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rest_ok:
            case R.id.tool_bar_back:
                finish();
                break;
        }
    }
}
