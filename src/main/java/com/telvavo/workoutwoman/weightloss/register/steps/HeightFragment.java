/*
 * Collects the user's height in one registration step, either as a centimetre field or as feet
 * plus inches fields. Each keystroke runs updateHeight, which turns the fields of the visible unit
 * into one integer (millimetres or total inches), and updateNextButton then marks the next arrow
 * selected when that number is in range. The unit starts from the device locale and can be
 * switched with the two unit labels; a switch re-reads the newly visible fields. Pressing next
 * stores the unit choice and the height only when the value is valid, and otherwise reveals the
 * error hint, while a keyboard watcher lifts the next arrow above the soft keyboard as long as
 * this step is shown.
 */
package com.telvavo.workoutwoman.weightloss.register.steps;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.register.helper.KeyboardHeightWatcher;
import com.telvavo.workoutwoman.weightloss.register.helper.SimpleTextWatcher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.tormerio.app.analytics.AnalyticsFacade;

public class HeightFragment extends RegisterStepFragment implements View.OnClickListener {

    private FrameLayout cmLayout, ftLayout;
    private EditText cmInput, ftInput, inchInput;
    private TextView wrongHint;
    private AppCompatImageView nextButton;
    private TextView metricText, imperialText;

    /**
     * Which unit pair is visible; it is set only through selectUnit and read by updateHeight,
     * isValidHeight and the keyboard show and hide hooks.
     */
    private boolean imperial;
    // inches when imperial, otherwise millimetres
    private int heightCm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_register_height, container, false);
        AnalyticsFacade.logEvent("Splash_Height_Show");
        bindViews(v);
        return v;
    }

    @Override
    protected void markShown() {
        super.markShown();
        // Opens the keyboard on the field visible for the current unit; imperial is already set
        // here because bindViews runs selectUnit while the view is created, before the step is
        // resumed.
        CommonUtils.showKeyboard(imperial ? ftInput : cmInput);
    }

    @Override
    protected void markHidden() {
        super.markHidden();
        CommonUtils.hideKeyboard(imperial ? ftInput : cmInput);
    }

    private void bindViews(View v) {
        cmLayout = (FrameLayout) v.findViewById(R.id.fl_cm);
        ftLayout = (FrameLayout) v.findViewById(R.id.fl_ft);
        cmInput = (EditText) v.findViewById(R.id.et_cm);
        ftInput = (EditText) v.findViewById(R.id.et_ft);
        inchInput = (EditText) v.findViewById(R.id.et_in);
        wrongHint = (TextView) v.findViewById(R.id.tv_wrong_hint);
        nextButton = (AppCompatImageView) v.findViewById(R.id.iv_next);
        metricText = (TextView) v.findViewById(R.id.metric_text);
        imperialText = (TextView) v.findViewById(R.id.imperial_text);
        v.findViewById(R.id.tool_bar_back).setOnClickListener(this);
        metricText.setOnClickListener(this);
        imperialText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        initViews();
        // The unit defaults to imperial only for North American English, and selectUnit then
        // computes the first height from whatever the fields hold.
        selectUnit(CommonUtils.isNorthAmericanEnglish());
    }

    private void initViews() {
        // These hints only display sample values; an empty field still counts as no input and
        // leaves the height at 0.
        cmInput.setHint(String.valueOf(165));
        ftInput.setHint(String.valueOf(5));
        inchInput.setHint(String.valueOf(5));

        // One watcher serves all three fields, so any edit recomputes the height from the fields
        // of the current unit.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateHeight();
            }
        };
        cmInput.addTextChangedListener(watcher);
        ftInput.addTextChangedListener(watcher);
        inchInput.addTextChangedListener(watcher);

        KeyboardHeightWatcher.attach(getActivity(), new KeyboardHeightWatcher.KeyboardHeightListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                // Only the step being shown moves its arrow; the new bottom margin is the keyboard
                // height plus the usual margin, so the arrow sits just above the keyboard.
                if (isShown()) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nextButton.getLayoutParams();
                    params.bottomMargin = (int) (keyboardHeight + getResources().getDimension(R.dimen.register_iv_next_margin_bottom));
                    nextButton.setLayoutParams(params);
                }
            }

            @Override
            public void onKeyboardHidden(int keyboardHeight) {
                if (isShown()) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nextButton.getLayoutParams();
                    params.bottomMargin = (int) (getResources().getDimension(R.dimen.register_iv_next_margin_bottom));
                    nextButton.setLayoutParams(params);
                }
            }
        });
    }

    private void updateHeight() {
        // Reset first so that cleared fields or a unit switch never leave the previous value
        // behind; 0 fails both ranges.
        heightCm = 0;
        if (imperial) {
            String ft = ftInput.getText().toString();
            String in = inchInput.getText().toString();
            // Both feet and inches must be filled; with only feet typed the height stays 0 and
            // next stays off.
            if (!TextUtils.isEmpty(ft) && !TextUtils.isEmpty(in)) {
                // Total inches, e.g. 5 ft and 5 in give 5 * 12 + 5 = 65.
                heightCm = Integer.valueOf(ft) * 12 + Integer.valueOf(in);
            }
        } else {
            if (!TextUtils.isEmpty(cmInput.getText().toString())) {
                // Centimetres times ten gives millimetres, e.g. 165 becomes 1650.
                heightCm = Integer.valueOf(cmInput.getText().toString()) * 10;
            }
        }

        updateNextButton();
    }

    private void updateNextButton() {
        boolean valid = isValidHeight();
        nextButton.setSelected(valid);
        // The hint is only hidden here, never shown; it appears only after next is pressed with an
        // invalid value.
        if (valid)
            wrongHint.setVisibility(View.GONE);
    }

    private boolean isValidHeight() {
        // Imperial accepts 39 to 99 inches, that is 3 ft 3 in to 8 ft 3 in, and metric accepts
        // 1000 to 2500 mm, that is 100 to 250 cm, both inclusive.
        if (imperial)
            return heightCm >= 39 && heightCm <= 99;
        else
            return heightCm >= 1000 && heightCm <= 2500;
    }

    private void selectUnit(boolean imperial) {
        this.imperial = imperial;
        imperialText.setSelected(this.imperial);
        metricText.setSelected(!this.imperial);
        if (this.imperial) {
            ftLayout.setVisibility(View.VISIBLE);
            cmLayout.setVisibility(View.GONE);
        } else {
            cmLayout.setVisibility(View.VISIBLE);
            ftLayout.setVisibility(View.GONE);
        }
        // Fields of the other unit keep their text but are not converted; the height is rebuilt
        // from the newly visible fields alone.
        updateHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imperial_text:
                selectUnit(true);
                break;
            case R.id.metric_text:
                selectUnit(false);
                break;
            case R.id.tool_bar_back:
                // A back press is reported to the host through onLayoutChanged.
                callback.onLayoutChanged();
                break;
            case R.id.iv_next:
                if (isValidHeight()) {
                    // Stores the chosen unit, then the height with that same flag, which says
                    // whether the number is inches or millimetres; only after both does the host
                    // move on.
                    AppPrefs.setImperial(imperial);
                    UnitConverter.saveHeight(heightCm, imperial);
                    callback.onLayoutReady();
                } else
                    wrongHint.setVisibility(View.VISIBLE);
                break;
        }
    }
}
