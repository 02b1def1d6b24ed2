/*
 * Shows one reminder row with its time, workout title and an on/off switch, and reports edits
 * through ItemUpdateListener. setData fills the row from a Reminder. Tapping the row opens a time
 * picker seeded with the shown time, and choosing a time updates the label, switches the reminder
 * on and reports the new time. Without a listener, edits only change the row.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.reminder.Reminder;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.Calendar;

public class CompleteReminderItemView extends FrameLayout {

    private TextView timeView;
    private TextView titleView;
    private SwitchCompat switchView;
    /**
     * Millisecond time of the shown reminder; showTimePicker reads its hour and minute as the
     * picker's starting values.
     */
    private long time;
    private ItemUpdateListener listener;

    public CompleteReminderItemView(Context context) {
        this(context, null);
    }

    public CompleteReminderItemView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CompleteReminderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attaching to this FrameLayout puts the inflated children directly inside it, and the
        // findViewById calls below rely on that.
        LayoutInflater.from(context).inflate(R.layout.layout_complete_reminder_item, this, true);
        setPadding(CommonUtils.dpToPx(15f), CommonUtils.dpToPx(15f), CommonUtils.dpToPx(15f), CommonUtils.dpToPx(15f));
        timeView = (TextView) findViewById(R.id.tv_reminder_time);
        titleView = (TextView) findViewById(R.id.tv_reminder_workout_title);
        switchView = (SwitchCompat) findViewById(R.id.sc_reminder_switch);
        CommonUtils.tintSwitch(switchView);
        // CompoundButton reports only real state changes, so setSwitch from setData also reaches
        // the listener when the value differs from the current one.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onSwitchChanged(CompleteReminderItemView.this, isChecked);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
    }

    /**
     * A null reminder leaves the row unchanged. The title shown is the workout name looked up from
     * the reminder's title value.
     */
    public void setData(Reminder reminder) {
        if (reminder == null) {
            return;
        }
        setTime(reminder.nextTriggerMillis());
        setTitle(ReminderScheduler.getWorkoutNameById(reminder.getTitle()));
        setSwitch(reminder.isEnabled());
    }

    public void setTime(long time) {
        this.time = time;
        // The HH:mm pattern shows a 24-hour clock.
        timeView.setText(CommonUtils.formatDate(time, "HH:mm"));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSwitch(boolean enabled) {
        switchView.setChecked(enabled);
    }

    public void setOnItemUpdateListener(ItemUpdateListener listener) {
        this.listener = listener;
    }

    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the picker starts at the local hour
        // and minute of the stored time.
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        new TimePickerDialog(getContext(), new TimePickerDialog.TimeSetListener() {
            @Override
            public void onTimeSet(int hourOfDay, int minute) {
                long time = CommonUtils.dateAtTime(hourOfDay, minute).getTime();
                setTime(time);
                // When the switch was off, turning it on here fires onSwitchChanged before
                // onTimeChanged, so the listener sees the enable first.
                if (!switchView.isChecked()) {
                    switchView.setChecked(true);
                }
                if (listener != null) {
                    listener.onTimeChanged(CompleteReminderItemView.this, time);
                }
            }
        }, hour, minute).show();
    }

    /**
     * Both callbacks receive the row itself as view, letting a shared listener tell rows apart.
     */
    public interface ItemUpdateListener {
        void onTimeChanged(View view, long newTime);

        void onSwitchChanged(View view, boolean enabled);
    }
}
