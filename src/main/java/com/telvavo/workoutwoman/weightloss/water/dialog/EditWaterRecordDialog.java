/*
 * Lets the user change the time and amount of an existing water record in a dialog. onCreate
 * inflates the layout, and initViews fills it from the values passed to the constructor. Tapping
 * the time opens a time picker that rewrites recordTime. OK parses the amount field and hands both
 * values to the OnRecordEditListener set through setListener; if no listener has been set by then,
 * OK only closes the dialog. show() opens the dialog only when the context is an Activity that is
 * not finishing.
 */
package com.telvavo.workoutwoman.weightloss.water.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

import java.util.Calendar;

public class EditWaterRecordDialog extends Dialog implements View.OnClickListener {

    private static final String logTag = "a";
    private Context context;
    /**
     * Epoch milliseconds of the record. The time picker replaces it but keeps the same calendar
     * date.
     */
    private long recordTime;
    private int waterAmount;
    private OnRecordEditListener listener;

    private TextView timeText;
    private EditText amountInput;

    public EditWaterRecordDialog(Context context, long recordTime, int waterAmount) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.recordTime = recordTime;
        this.waterAmount = waterAmount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_water_record);
        initViews();
    }

    private void initViews() {
        timeText = (TextView) findViewById(R.id.textview_value_water_time);
        amountInput = (EditText) findViewById(R.id.edittext_mount_of_water);

        timeText.setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);

        // Only hour and minute are displayed, so the date part of recordTime is never shown or
        // editable here.
        timeText.setText(CommonUtils.formatDate(recordTime, "HH:mm"));

        String waterValue = String.valueOf(waterAmount);
        amountInput.setText(waterValue);
        // Places the cursor after the last digit; for "250" that is index 3.
        amountInput.setSelection(waterValue.length());

        // The digit limit depends on the unit setting: three characters when getUnitType() returns
        // 0, four otherwise.
        int maxLength = WaterPrefs.getUnitType() == 0 ? 3 : 4;
        amountInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps OK disabled while the field is empty, so the usual OK path has digits to
                // parse.
                findViewById(R.id.ok_btn).setEnabled(s.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((TextView) findViewById(R.id.textview_water_unit)).setText(WaterPrefs.getUnitName(getContext()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn: {
                cancel();
            }
            break;

            case R.id.ok_btn: {
                if (listener != null) {
                    CharSequence text = amountInput.getText();
                    // Empty text maps to 0 instead of being parsed; otherwise the digits are read
                    // as an int and also kept in waterAmount.
                    waterAmount = TextUtils.isEmpty(text) ? 0 : Integer.valueOf(text.toString());
                    listener.onRecordEdited(recordTime, waterAmount);
                }

                // cancel() also runs for OK, so a cancel listener on this dialog fires after
                // either button.
                cancel();
            }
            break;

            case R.id.textview_value_water_time: {
                showTimePicker();
            }
            break;
        }
    }

    /**
     * Seeds the picker with the record's current hour and minute. When the user confirms, it
     * rebuilds the timestamp on the record's original day.
     */
    private void showTimePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(recordTime);

        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);

        com.telvavo.workoutwoman.weightloss.view.TimePickerDialog dialog = new com.telvavo.workoutwoman.weightloss.view.TimePickerDialog(context, new com.telvavo.workoutwoman.weightloss.view.TimePickerDialog.TimeSetListener() {

            @Override
            public void onTimeSet(int hourOfDay, int minute) {
                // Year, month and day come from the original record, and seconds and milliseconds
                // stay as the Calendar had them. So 08:15:30 changed to 09:40 becomes 09:40:30 on
                // the same day.
                c.set(year, month, day, hourOfDay, minute);
                recordTime = c.getTimeInMillis();

                timeText.setText(CommonUtils.formatDate(recordTime, "HH:mm"));
            }
        }, hour, minute);

        dialog.setTitle(getContext().getString(R.string.water_record_edit_time));
        dialog.show();
    }

    @Override
    public void show() {
        // Each guard logs and returns without showing, because the dialog's window needs a running
        // Activity to attach to.
        if (context == null) {
            net.vallara.land.utils.Logger.debug(logTag, "showAlert : context == null");
            return;
        }

        if (!(context instanceof Activity)) {
            net.vallara.land.utils.Logger.debug(logTag, "showAlert : context is not instanceof Activity");
            return;
        }

        if (((Activity) context).isFinishing()) {
            net.vallara.land.utils.Logger.debug(logTag, "showAlert : Activity is Finishing");
            return;
        }

        super.show();
    }

    public void setListener(OnRecordEditListener listener) {
        this.listener = listener;
    }

    public interface OnRecordEditListener {
        void onRecordEdited(long recordTime, int waterAmount);
    }
}
