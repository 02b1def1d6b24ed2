/*
 * Shows a dialog with a NumberPicker that displays a given string array and reports the selected
 * position to a listener when OK is pressed. The picker's range is set to the indices 0 to
 * values.length - 1, so the reported number is an index into that array, not a value parsed from
 * it. Views exist only after onCreate, so setTitle, setPickerValue and setAccentColor have no
 * effect before the dialog is first shown. show() returns without showing unless the context is an
 * Activity that is not finishing.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import net.vallara.land.utils.Logger;

public class StringPickerDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "i";

    private Context context;

    private NumberPicker picker;
    private Button cancelButton;
    private Button okButton;
    private TextView titleText;
    private StringPickerDialog.NumberPickedListener listener;
    private String values[];

    public StringPickerDialog(Context context, StringPickerDialog.NumberPickedListener listener, String[] values) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.listener = listener;
        this.values = values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_string_picker);
        bindViews();
    }

    private void bindViews() {
        cancelButton = (Button)findViewById(R.id.cancel_btn);
        okButton = (Button)findViewById(R.id.ok_btn);
        picker = (NumberPicker)findViewById(R.id.number_picker_dialog);
        titleText = (TextView)findViewById(R.id.number_picker_dialog_title);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Displayed strings and the 0-based range line up one to one, so the value at position i
        // shows values[i].
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        // Blocks focus on the picker's inner text field so the value cannot be typed in and only
        // scrolling changes it.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        CommonUtils.tintNumberPicker(picker);
    }

    /**
     * c is a color resource id, resolved through ContextCompat; the call does nothing until
     * onCreate has bound all three views.
     */
    public void setAccentColor(int c)
    {

        if((picker != null) && (okButton != null) && (cancelButton != null))
        {
            CommonUtils.setPickerDividerColor(picker, c);
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views sharing the same background drawable.
            okButton.getBackground().mutate().setColorFilter(ContextCompat.getColor(getContext(), c), PorterDuff.Mode.SRC_IN);
            cancelButton.setTextColor(ContextCompat.getColor(getContext(), c));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                this.cancel();
                break;
            case R.id.ok_btn:
                if (listener != null) {
                    // Sends the picker position; callers map it back through their own values
                    // array.
                    listener.onNumberPicked(picker.getValue());
                }
                this.cancel();
                break;
        }
    }

    public void setTitle(String text) {
        // Works only after onCreate; before that titleText is null and nothing is set.
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Effective only after onCreate, because picker is null until then.
     */
    public void setPickerValue(int value) {
        if (picker != null) {
            picker.setValue(value);
        }
    }

    public interface NumberPickedListener {
        void onNumberPicked(int number);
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
