/*
 * Dialog that lets the user pick an integer between a minimum and a maximum with a NumberPicker.
 * OK passes the value to the listener and closes; Cancel only closes. Its views are looked up in
 * onCreate, which runs the first time the dialog is shown. Until then, setTitle, setUnit and
 * setValue do nothing because their targets are still null. show() refuses to open unless the
 * context is an Activity that is not finishing.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import net.vallara.land.utils.Logger;

public class NumberPickerDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "d";

    private Context context;
    private NumberPicker picker;
    private OnNumberSelectedListener listener;
    private TextView unitView;
    private TextView titleView;
    private Button cancelButton;
    private Button okButton;

    private int maxValue = 10;
    private int minValue = 1;

    /**
     * 1 selects the blue divider and button styling in initViews; any other value uses the default
     * tint.
     */
    private int pickerStyle = 0;

    public interface OnNumberSelectedListener {
        public void onValueSelected(int value);
    }

    public NumberPickerDialog(Context context, int pickerStyle, OnNumberSelectedListener listener, int minValue, int maxValue) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.pickerStyle = pickerStyle;
        this.listener = listener;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Uses style 0, the default tint.
     */
    public NumberPickerDialog(Context context, OnNumberSelectedListener listener, int minValue, int maxValue) {
        this(context, 0, listener, minValue, maxValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_number_picker);
        initViews();
    }

    private void initViews() {
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        okButton = (Button) findViewById(R.id.ok_btn);
        picker = (NumberPicker) findViewById(R.id.number_picker_dialog);
        titleView = (TextView) findViewById(R.id.number_picker_dialog_title);
        unitView = (TextView) findViewById(R.id.number_unit);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // soft keyboard does not open and the value can only be scrolled.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Style 1 colors the divider, the cancel text and the OK background blue.
        if (pickerStyle == 1) {
            CommonUtils.setPickerDividerColor(picker, R.color.theme_bg_blue);

            cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_bg_blue));
            okButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.material_compat_button_bg_blue));
        } else {
            CommonUtils.tintNumberPicker(picker);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.ok_btn:
                if (listener != null) {
                    // getValue is within the bounds set in initViews. With min 1 and max 10, the
                    // listener gets a value from 1 to 10.
                    listener.onValueSelected(picker.getValue());
                }
                // cancel() is used on both buttons, so any cancel listener also runs after a value
                // was chosen.
                cancel();
                break;
        }
    }

    /**
     * This overloads Dialog.setTitle with a String and writes to the layout's own title view. It
     * has effect only after the dialog has been created.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setUnit(String unit) {
        if (unitView != null) {
            unitView.setText(unit);
        }
    }

    /**
     * Has effect only once the picker exists, so call it after show() to preselect a value.
     */
    public void setValue(int value) {
        if (picker != null) {
            picker.setValue(value);
        }
    }

    @Override
    public void show() {
        // Each failed check only logs and returns. For example, an Application context never shows
        // the dialog, so no window is created without an Activity.
        if (context == null) {
            Logger.debug(TAG, "showAlert : context == null");
            return;
        }
        if (!(context instanceof Activity)) {
            Logger.debug(TAG, "showAlert : context is not instanceof Activity");
            return;
        }
        Activity topActivity = (Activity) context;
        if (topActivity.isFinishing()) {
            Logger.debug(TAG, "showAlert : Activity is Finishing");
            return;
        }

        super.show();
    }
}
