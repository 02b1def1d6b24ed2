/*
 * Lets the user pick a two-part value on two number wheels whose ranges are fixed at construction,
 * and hands both wheel values to a listener on OK. In onCreate, which runs on the first show(),
 * the views are bound, the ranges applied and both wheels tinted with the app accent. The value,
 * unit and title setters do nothing until then, so callers use them after show(). Cancel and OK
 * both close the dialog; OK calls the listener first. show() is skipped unless the dialog was
 * built on an Activity that is not finishing.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import net.vallara.land.utils.Logger;

/**
 * Two-wheel picker (feet and inches, or a whole number and its tenths) with a unit label after
 * each wheel; OK hands both wheel values to the listener.
 */
public class HeightPickerDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "HeightPickerDialog";

    /**
     * Kept so show() can check for a live Activity.
     */
    private Context context;
    private OnFeetInchPickedListener listener;
    private NumberPicker firstPicker;
    private NumberPicker secondPicker;
    private TextView firstUnitView;
    private TextView secondUnitView;
    private TextView titleView;
    /**
     * Inclusive bounds for each wheel, copied from the constructor and applied only once, in
     * onCreate.
     */
    private int firstMin;
    private int firstMax;
    private int secondMin;
    private int secondMax;

    public interface OnFeetInchPickedListener {
        void onFeetInchPicked(int first, int second);
    }

    public HeightPickerDialog(Context context, OnFeetInchPickedListener listener, int firstMin, int firstMax, int secondMin, int secondMax) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.listener = listener;
        this.firstMin = firstMin;
        this.firstMax = firstMax;
        this.secondMin = secondMin;
        this.secondMax = secondMax;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_height_picker);
        titleView = (TextView) findViewById(R.id.height_picker_title);
        firstPicker = (NumberPicker) findViewById(R.id.height_picker_first);
        secondPicker = (NumberPicker) findViewById(R.id.height_picker_second);
        firstUnitView = (TextView) findViewById(R.id.height_picker_first_unit);
        secondUnitView = (TextView) findViewById(R.id.height_picker_second_unit);
        // The ranges are applied here, before any value setter can reach the wheels.
        firstPicker.setMinValue(firstMin);
        firstPicker.setMaxValue(firstMax);
        secondPicker.setMinValue(secondMin);
        secondPicker.setMaxValue(secondMax);
        // Keeps the wheels' inner text fields from taking focus, so values are scrolled to and not
        // typed in.
        firstPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Swaps each wheel's selection divider for one in the accent colour through CommonUtils'
        // reflection helper; if the field cannot be found, the default divider stays.
        CommonUtils.tintNumberPicker(firstPicker);
        CommonUtils.tintNumberPicker(secondPicker);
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
                if (listener != null) {
                    // The listener gets the raw wheel values, for example 5 and 6 when the wheels
                    // show 5 and 6; combining them into one height is left to the listener.
                    listener.onFeetInchPicked(firstPicker.getValue(), secondPicker.getValue());
                }
                cancel();
                break;
        }
    }

    // The setters below work only after show(), once onCreate has bound the views; otherwise they
    // do nothing.
    public void setFirstValue(int value) {
        if (firstPicker != null) {
            firstPicker.setValue(value);
        }
    }

    public void setSecondValue(int value) {
        if (secondPicker != null) {
            secondPicker.setValue(value);
        }
    }

    public void setFirstUnit(String unit) {
        if (firstUnitView != null) {
            firstUnitView.setText(unit);
        }
    }

    public void setSecondUnit(String unit) {
        if (secondUnitView != null) {
            secondUnitView.setText(unit);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void show() {
        // Without a live Activity the dialog cannot attach a window, so the call only logs and
        // returns.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Logger.debug(TAG, "show : no live Activity");
            return;
        }
        super.show();
    }
}
