/*
 * Shows a date wheel preset to the date given at construction and reports the picked date to a
 * listener. The views are bound and the wheel set in onCreate, which runs on the first show(), so
 * setTitle only has effect after that call. OK passes the picker's year, 0-based month and day to
 * the listener and then closes the dialog; Cancel just closes it.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;

import net.vallara.land.utils.Logger;

/**
 * Date picker dialog in the style of the number pickers: title, a date wheel and cancel/OK
 * buttons; OK hands the picked year, month (0-based) and day to the listener.
 */
public class DateSelectDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "DateSelectDialog";

    /**
     * Kept so show() can check for a live Activity.
     */
    private Context context;
    private OnDateSelectedListener listener;
    private DatePicker picker;
    private TextView titleView;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    public interface OnDateSelectedListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public DateSelectDialog(Context context, OnDateSelectedListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.listener = listener;
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_select);
        titleView = (TextView) findViewById(R.id.date_select_title);
        picker = (DatePicker) findViewById(R.id.date_select_picker);
        // Keeps the wheel's inner text fields from taking focus, so the date is picked by
        // scrolling instead of typing.
        picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // The month is 0-based, as DatePicker expects: 2000, 0, 15 shows 15 January 2000.
        picker.updateDate(year, monthOfYear, dayOfMonth);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.ok_btn:
                // With no listener, OK closes the dialog the same way Cancel does.
                if (listener != null) {
                    listener.onDateSet(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }
                cancel();
                break;
        }
    }

    /**
     * Works only after show(), once onCreate has bound the views.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void show() {
        // A dialog built on a non-Activity context, or on an activity that is closing, cannot be
        // shown, so the call is dropped after a log line.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Logger.debug(TAG, "show : no live Activity");
            return;
        }
        super.show();
    }
}
