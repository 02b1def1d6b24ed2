/*
 * Shows a 24-hour time picker and reports the chosen hour and minute to a listener, but only when
 * the time falls strictly inside an optional minute-of-day range. The picker's change listener
 * keeps the hour and minute fields current, and the OK handler validates those fields. An invalid
 * time shows a toast and leaves the dialog open. The title and cancel-button visibility are stored
 * in fields, so they can be set before creation and are applied when the views are bound. Pressing
 * cancel or back also notifies an optional cancel listener.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import net.vallara.land.utils.Logger;

public class TimePickerDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "j";
    private TimePicker timePicker;
    private int hour;
    private int minute;
    private TextView titleView;
    private Button okButton;
    private Button cancelButton;
    private Context context;
    private TimeSetListener timeListener;
    private String title;
    private CancelListener cancelListener;
    /**
     * Defaults of -1 and 1440 make every time from 00:00 to 23:59 pass the strict bounds check in
     * isValidTime.
     */
    private int minMinutes = -1;
    private int maxMinutes = 24 * 60;
    private int cancelVisibility = View.VISIBLE;

    public TimePickerDialog(Context context, TimeSetListener timeListener,
                            int hour, int minute) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.timeListener = timeListener;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_picker);
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.time_picker_title);

        // Applies a title set through setTitle before the views existed.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        timePicker = (TimePicker) findViewById(R.id.time_picker_dialog);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        // Keeps the fields in step with the wheels, since the OK handler reads the fields and not
        // the picker.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hour = hourOfDay;
                TimePickerDialog.this.minute = minute;
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        // Applies a visibility set through setCancelVisibility before creation.
        cancelButton.setVisibility(cancelVisibility);

        okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);
        CommonUtils.tintTimePicker(timePicker);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                // The dialog is cancelled first, then the optional cancel listener is called.
                this.cancel();

                if (null != cancelListener) {
                    cancelListener.onCancel();
                }

                break;
            case R.id.ok_btn:
                if (isValidTime(hour, minute)) {
                    if (timeListener != null) {
                        timeListener.onTimeSet(hour, minute);
                    }
                    this.cancel();
                } else {
                    // On an invalid time the dialog is not cancelled, so the user can correct the
                    // choice.
                    Toast.makeText(
                            getContext(),
                            getContext().
                                    getString(R.string.picker_invalid_time),
                            Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the default handling and then notifies the cancel listener, the same
        // as the cancel button.
        super.onBackPressed();
        if (null != cancelListener) {
            cancelListener.onCancel();
        }
    }

    /**
     * Stored as well as applied, so a title set before onCreate is shown once bindViews runs.
     */
    public void setTitle(String title) {
        this.title = title;

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setMinMinutes(int _MinMinutes) {
        minMinutes = _MinMinutes;
    }

    public void setMaxMinutes(int _MaxMinutes) {
        maxMinutes = _MaxMinutes;
    }

    /**
     * Both bounds are exclusive: with minMinutes 360, 06:00 gives 360 and is rejected, while 06:01
     * gives 361 and is accepted.
     */
    private boolean isValidTime(int hour, int minute) {
        int totalMinutes = hour * 60 + minute;

        if (totalMinutes > minMinutes && totalMinutes < maxMinutes) {
            return true;
        }

        return false;
    }

    /**
     * Stored for bindViews, and applied at once when the button already exists.
     */
    public void setCancelVisibility(int visibility) {
        cancelVisibility = visibility;

        if (null != cancelButton) {
            cancelButton.setVisibility(visibility);
        }
    }

    public void setCancelListener(CancelListener _CancelListener) {
        cancelListener = _CancelListener;
    }

    public interface TimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    public interface CancelListener {
        void onCancel();
    }

    @Override
    public void show() {
        if (context == null) {
            Logger.debug(TAG, "showAlert : context == null");
            return;
        }

        if (!(context instanceof Activity)) {
            Logger.debug(TAG, "showAlert : context is not instanceof Activity");
            return;
        }

        if (((Activity) context).isFinishing()) {
            Logger.debug(TAG, "showAlert : Activity is Finishing");
            return;
        }

        super.show();
    }
}
