/*
 * Settings for the water feature: daily goal, volume unit, reminder on/off, and the reminder start
 * time, end time and interval. The values live in WaterPrefs. refreshViews reads them all into the
 * views, and each picker writes its choice back and updates only its own text. Times are kept as
 * minutes since midnight. Changes to the time window or the interval reschedule the notification
 * alarm through AlarmScheduler only while reminders are enabled, and setReminderEnabled greys out
 * the three reminder rows when they are off.
 */
package com.telvavo.workoutwoman.weightloss.water;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.ViewFinder;
import com.telvavo.workoutwoman.weightloss.view.StringPickerDialog;
import com.telvavo.workoutwoman.weightloss.view.TimePickerDialog;
import com.telvavo.workoutwoman.weightloss.water.dialog.ReminderIntervalDialog;
import com.telvavo.workoutwoman.weightloss.water.dialog.WaterGoalDialog;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.Date;

public class WaterSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView goalText;
    private TextView unitText;
    private SwitchCompat reminderSwitch;

    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private RelativeLayout intervalLayout;

    private TextView startTimeTitle;
    private TextView endTimeTitle;
    private TextView intervalTitle;

    private TextView startTimeText;
    private TextView endTimeText;
    private TextView intervalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_setting);
        // The views must be looked up before refreshViews fills them.
        applyStatusBarStyle();
        refreshViews();
    }

    /**
     * Looks up every view this screen writes to and routes all row clicks and the back button to
     * onClick.
     */
    private void applyStatusBarStyle() {
        startTimeLayout = ViewFinder.findView(this, R.id.view_water_start_time);
        endTimeLayout = ViewFinder.findView(this, R.id.view_water_end_time);
        intervalLayout = ViewFinder.findView(this, R.id.view_water_reminder_interval);
        goalText = ViewFinder.findView(this, R.id.textview_water_goal);
        unitText = ViewFinder.findView(this, R.id.textview_water_unit);
        reminderSwitch = ViewFinder.findView(this, R.id.switch_enable_reminder);

        startTimeTitle = ViewFinder.findView(this, R.id.textview_water_start_time_title);
        endTimeTitle = ViewFinder.findView(this, R.id.textview_water_end_time_title);
        intervalTitle = ViewFinder.findView(this, R.id.textview_water_reminder_interval_title);

        startTimeText = ViewFinder.findView(this, R.id.textview_water_start_time);
        endTimeText = ViewFinder.findView(this, R.id.textview_water_end_time);
        intervalText = ViewFinder.findView(this, R.id.textview_water_reminder_interval);

        ViewFinder.findView(this, R.id.tool_bar_back).setOnClickListener(this);
        ViewFinder.findView(this, R.id.view_water_goal).setOnClickListener(this);
        ViewFinder.findView(this, R.id.view_water_unit).setOnClickListener(this);
        ViewFinder.findView(this, R.id.view_water_enable_reminder).setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        intervalLayout.setOnClickListener(this);
    }

    /**
     * Rebuilds every shown value from WaterPrefs; it is called again after a unit change because
     * the goal text carries the unit name.
     */
    private void refreshViews() {
        goalText.setText(String.format(getString(R.string.format_int_capacity), WaterPrefs.getGoalWater(), WaterPrefs.getUnitName(this)));
        unitText.setText(WaterPrefs.getUnitName(this));
        reminderSwitch.setChecked(WaterPrefs.isReminderEnabled());

        // Stored as minutes since midnight; for example, 510 gives hour 8 and minute 30, shown as
        // 08:30.
        int startTimeHour = WaterPrefs.getReminderStartTime() / 60;
        int startTimeMin = WaterPrefs.getReminderStartTime() % 60;
        // dateAtTime turns the hour and minute into a Date so the shared formatter can render it.
        Date nextTime = CommonUtils.dateAtTime(startTimeHour, startTimeMin);
        startTimeText.setText(CommonUtils.formatDate(nextTime.getTime(), "HH:mm"));

        int endTimeHour = WaterPrefs.getReminderEndTime() / 60;
        int endTimeMin = WaterPrefs.getReminderEndTime() % 60;
        Date nextTime2 = CommonUtils.dateAtTime(endTimeHour, endTimeMin);
        endTimeText.setText(CommonUtils.formatDate(nextTime2.getTime(), "HH:mm"));

        intervalText.setText(String.format(getString(R.string.format_time_minute), WaterPrefs.getReminderInterval()));

        // Keeps the enabled state of the reminder rows in line with the stored flag.
        setReminderEnabled(WaterPrefs.isReminderEnabled());
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from any other view fall to default and do nothing.
        switch (v.getId()) {
            case R.id.tool_bar_back:
                finish();
                break;
            case R.id.view_water_enable_reminder:
                WaterSettingActivity.this.toggleReminder();
                break;
            case R.id.view_water_end_time:
                showEndTimePicker();
                break;
            case R.id.view_water_goal:
                showGoalPicker();
                break;
            case R.id.view_water_reminder_interval:
                showIntervalPicker();
                break;
            case R.id.view_water_start_time:
                showStartTimePicker();
                break;
            case R.id.view_water_unit:
                showUnitPicker();
                break;
            default:
                break;
        }
    }

    /**
     * On selection, the quantity is shown with the current unit name and saved as the goal exactly
     * as picked, with no unit conversion.
     */
    private void showGoalPicker() {
        new WaterGoalDialog(this, new WaterGoalDialog.OnGoalSelectedListener() {
            @Override
            public void onGoalSelected(int quantity) {
                goalText.setText(String.format(getString(R.string.format_int_capacity), quantity, WaterPrefs.getUnitName(WaterSettingActivity.this)));
                WaterPrefs.setGoalWater(quantity);
            }
        }).show();
    }

    private void showUnitPicker() {
        AnalyticsFacade.logEvent("Water_Setting_Unit_Click");
        // Index 0 is ounces and index 1 is millilitres, matching the unit type codes 0 and 1 that
        // WaterPrefs stores.
        final String[] units = {getString(R.string.water_unit_ounce), getString(R.string.water_unit_ml)};
        StringPickerDialog picker = new StringPickerDialog(this, new StringPickerDialog.NumberPickedListener() {
            @Override
            public void onNumberPicked(int which) {
                AnalyticsFacade.logEvent("Water_Setting_Unit_Save", "type", units[which]);
                unitText.setText(units[which]);
                if (which == 0) {
                    WaterPrefs.setUnitType(0);
                } else {
                    WaterPrefs.setUnitType(1);
                }
                // Redraws everything so the goal text picks up the new unit name.
                refreshViews();
            }
        }, units);
        picker.show();
        picker.setAccentColor(R.color.color_blue);
        // Preselects the entry for the stored unit, so the picker opens on the current choice.
        if (WaterPrefs.getUnitType() == 0) {
            picker.setPickerValue(0);
        } else {
            picker.setPickerValue(1);
        }

        picker.setTitle(getString(R.string.water_setting_water_unit));
    }

    /**
     * Flips the stored reminder flag, syncs the switch to it, logs the new state and enables or
     * disables the reminder rows.
     */
    private void toggleReminder() {
        boolean enabled = !WaterPrefs.isReminderEnabled();
        reminderSwitch.setChecked(enabled);
        WaterPrefs.setReminderEnabled(enabled);
        AnalyticsFacade.logEvent("Water_Reminder_Change", "status", enabled ? "on" : "off");
        setReminderEnabled(enabled);
    }

    private void showStartTimePicker() {
        int currentTime = WaterPrefs.getReminderStartTime();
        int hour = currentTime / 60;
        int minute = currentTime % 60;
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                // Stored as hour * 60 + minute; for example, 7:45 becomes 465.
                WaterPrefs.setReminderStartTime(hour * 60 + minute);
                Date nextTime = CommonUtils.dateAtTime(hour, minute);
                startTimeText.setText(CommonUtils.formatDate(nextTime.getTime(), "HH:mm"));
                // The alarm is rescheduled only when reminders are on, so a change made while they
                // are off only updates the stored time.
                if (WaterPrefs.isReminderEnabled()) {
                    AlarmScheduler.scheduleWaterNotification(WaterSettingActivity.this);
                }
            }
        }, hour, minute);
        timePickerDialog.setTitle(getString(R.string.water_time_picker_choose_start_time));
        // The start picker is capped at the stored end time, and showEndTimePicker mirrors this
        // with a lower bound at the start time.
        timePickerDialog.setMaxMinutes(WaterPrefs.getReminderEndTime());
        timePickerDialog.show();
    }

    private void showEndTimePicker() {
        int currentTime = WaterPrefs.getReminderEndTime();
        int hour = currentTime / 60;
        int minute = currentTime % 60;
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                WaterPrefs.setReminderEndTime(hour * 60 + minute);
                Date nextTime = CommonUtils.dateAtTime(hour, minute);
                endTimeText.setText(CommonUtils.formatDate(nextTime.getTime(), "HH:mm"));
                if (WaterPrefs.isReminderEnabled()) {
                    AlarmScheduler.scheduleWaterNotification(WaterSettingActivity.this);
                }
            }
        }, hour, minute);
        timePickerDialog.setTitle(getString(R.string.water_time_picker_choose_end_time));
        // The end picker is bounded from below by the stored start time.
        timePickerDialog.setMinMinutes(WaterPrefs.getReminderStartTime());
        timePickerDialog.show();
    }

    private void showIntervalPicker() {
        ReminderIntervalDialog dialog = new ReminderIntervalDialog(this, new ReminderIntervalDialog.OnIntervalSelectedListener() {
            @Override
            public void onIntervalSelected(int minute) {
                // Shown as a minute count and stored as picked; the alarm is rescheduled only when
                // reminders are enabled.
                intervalText.setText(String.format(getString(R.string.format_time_minute), minute));
                WaterPrefs.setReminderInterval(minute);
                if (WaterPrefs.isReminderEnabled()) {
                    AlarmScheduler.scheduleWaterNotification(WaterSettingActivity.this);
                }
            }
        });
        dialog.show();
    }

    /**
     * Enables or disables each reminder row together with its title and value text, so all three
     * rows look and act disabled when reminders are off.
     */
    public void setReminderEnabled(boolean enabled) {
        startTimeLayout.setEnabled(enabled);
        endTimeLayout.setEnabled(enabled);
        intervalLayout.setEnabled(enabled);

        startTimeTitle.setEnabled(enabled);
        endTimeTitle.setEnabled(enabled);
        intervalTitle.setEnabled(enabled);

        startTimeText.setEnabled(enabled);
        endTimeText.setEnabled(enabled);
        intervalText.setEnabled(enabled);
    }
}
