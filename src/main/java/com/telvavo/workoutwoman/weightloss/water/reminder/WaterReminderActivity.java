package com.telvavo.workoutwoman.weightloss.water.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.common.ActiveCounter;
import com.telvavo.workoutwoman.weightloss.water.WaterActivity;

/**
 * Water pop-up that the water alarm opens over the unlocked screen. Drink opens WaterActivity with
 * start source 20, which logs the push open and adds one bottle; close only dismisses the pop-up.
 * WaterNotificationReceiver counts the pop-up as active so that no second pop-up or charging
 * report opens over it; onDestroy releases that count.
 */
public class WaterReminderActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_reminder);
        findViewById(R.id.water_reminder_drink).setOnClickListener(this);
        findViewById(R.id.water_reminder_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.water_reminder_drink:
                Intent intent = new Intent(this, WaterActivity.class);
                intent.putExtra("start_source", 20);
                // The pop-up has a task of its own, so the water screen opens in the app's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.water_reminder_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActiveCounter.decrement();
    }
}
