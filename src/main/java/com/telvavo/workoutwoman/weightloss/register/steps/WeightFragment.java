/*
 * Collects a body weight in kilograms or pounds and serves two registration steps, the current
 * weight and the target weight, chosen by isCurrentWeight. Each edit runs updateWeight, which cuts
 * the text to one decimal digit, writes the cut text back into the field and turns it into grams
 * or pounds, after which updateNextButton checks the range. The starting unit comes from the
 * stored unit preference, and the unit labels switch it. On a valid next press the current-weight
 * step saves its value and moves on, while the target-weight step saves its value, logs a profile
 * summary and closes through onLayoutDetached.
 */
package com.telvavo.workoutwoman.weightloss.register.steps;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.register.helper.KeyboardHeightWatcher;
import com.telvavo.workoutwoman.weightloss.register.helper.SimpleTextWatcher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.tormerio.app.analytics.AnalyticsFacade;

public class WeightFragment extends RegisterStepFragment implements View.OnClickListener {
    /**
     * True for the current-weight step and false for the target-weight step; it picks the title,
     * indicator colour, hints, analytics events and what next does.
     */
    private boolean isCurrentWeight;
    private FrameLayout lbsLayout, kgLayout;
    private EditText lbsInput, kgInput;
    private TextView wrongHint;
    private AppCompatImageView nextButton;
    private TextView metricText, imperialText;

    private boolean imperial;
    // pounds when imperial, otherwise grams
    private float weightKg;

    /**
     * Used when the framework recreates the fragment; isCurrentWeight stays false here until
     * onCreateView reads it from the saved state.
     */
    public WeightFragment() {

    }

    public WeightFragment(boolean isCurrentWeight) {
        this.isCurrentWeight = isCurrentWeight;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreateView.
        outState.putBoolean("is_current_weight", isCurrentWeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment restored after rotation is made by the empty constructor, so the step it
        // stands for comes from the saved state.
        if (savedInstanceState != null) {
            isCurrentWeight = savedInstanceState.getBoolean("is_current_weight");
        }
        View v = inflater.inflate(R.layout.fragment_register_weight, container, false);
        bindViews(v);

        if (isCurrentWeight)
            AnalyticsFacade.logEvent("Splash_Weight_Show");
        else
            AnalyticsFacade.logEvent("Splash_Target_Weight_Show");

        return v;
    }

    @Override
    protected void markShown() {
        super.markShown();
        // Opens the keyboard on the field of the current unit; selectUnit has already run in
        // bindViews.
        CommonUtils.showKeyboard(imperial ? lbsInput : kgInput);
    }

    @Override
    protected void markHidden() {
        super.markHidden();
        CommonUtils.hideKeyboard(imperial ? lbsInput : kgInput);
    }

    private void bindViews(View v) {
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        View indicator = v.findViewById(R.id.register_indicator_last);
        if (isCurrentWeight) {
            tvTitle.setText(R.string.register_weight_title);
            indicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.register_indicator_gray));
        } else {
            tvTitle.setText(R.string.register_ideal_weight_title);
            indicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.register_indicator_red));
        }

        lbsLayout = (FrameLayout) v.findViewById(R.id.fl_lbs);
        kgLayout = (FrameLayout) v.findViewById(R.id.fl_kg);
        lbsInput = (EditText) v.findViewById(R.id.et_lbs);
        kgInput = (EditText) v.findViewById(R.id.et_kg);
        wrongHint = (TextView) v.findViewById(R.id.tv_wrong_hint);
        nextButton = (AppCompatImageView) v.findViewById(R.id.iv_next);
        metricText = (TextView) v.findViewById(R.id.metric_text);
        imperialText = (TextView) v.findViewById(R.id.imperial_text);
        v.findViewById(R.id.tool_bar_back).setOnClickListener(this);
        metricText.setOnClickListener(this);
        imperialText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        initViews();
        // Unlike the height step, the starting unit is the stored preference rather than the
        // locale; selectUnit also computes the first weight from the fields.
        selectUnit(AppPrefs.isImperial());
    }

    private void initViews() {
        if (isCurrentWeight) {
            kgInput.setHint(String.valueOf(60));
            lbsInput.setHint(String.valueOf(132));
        } else {
            // The target step shows a blank hint; the sample numbers appear only on the
            // current-weight step.
            kgInput.setHint(" ");
            lbsInput.setHint(" ");
        }
        // Decimal number keyboards allow input such as 62.5; the watcher below then limits it to
        // one decimal digit.
        kgInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        lbsInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                updateWeight();
            }
        };
        kgInput.addTextChangedListener(watcher);
        lbsInput.addTextChangedListener(watcher);

        KeyboardHeightWatcher.attach(getActivity(), new KeyboardHeightWatcher.KeyboardHeightListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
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
                    params.bottomMargin = (int) getResources().getDimension(R.dimen.register_iv_next_margin_bottom);
                    nextButton.setLayoutParams(params);
                }
            }
        });
    }

    private void updateWeight() {
        // Reset first so a cleared field or a unit switch never keeps an old value; 0 fails both
        // ranges.
        weightKg = 0;
        if (imperial) {
            String lbs = lbsInput.getText().toString();
            if (!TextUtils.isEmpty(lbs)) {
                lbs = trimDecimal(lbs);
                // Writing the trimmed text back triggers this watcher again; the second pass finds
                // the text unchanged, so the loop ends after one rewrite, and the cursor is moved
                // to the end of the new text.
                if (!TextUtils.equals(lbs, lbsInput.getText().toString())) {
                    lbsInput.setText(lbs);
                    lbsInput.setSelection(lbs.length());
                }
                // Pounds are kept as typed, e.g. 145.5.
                weightKg = Float.valueOf(lbs);
            }
        } else {
            String kg = kgInput.getText().toString();
            if (!TextUtils.isEmpty(kg)) {
                kg = trimDecimal(kg);
                if (!TextUtils.equals(kg, kgInput.getText().toString())) {
                    kgInput.setText(kg);
                    kgInput.setSelection(kg.length());
                }
                // Kilograms times 1000 gives grams, e.g. 62.3 becomes about 62300.
                weightKg = Float.valueOf(kg) * 1000;
            }
        }

        updateNextButton();
    }

    // keeps at most one decimal digit and adds a leading zero before a bare "."
    private String trimDecimal(String value) {
        if (value.contains(".")) {
            int index = value.indexOf(".");
            // Cuts after the first digit past the point, e.g. "62.37" has its point at index 2 and
            // ".37" is longer than 2 characters, so the result is "62.3".
            if (value.substring(index).length() > 2)
                value = value.substring(0, index + 2);
            // A leading point gets a zero, e.g. ".5" becomes "0.5", which Float.valueOf parses.
            if (index == 0)
                value = "0" + value;
        }
        return value;
    }

    private void updateNextButton() {
        boolean valid = isValidWeight();
        nextButton.setSelected(valid);
        // Only hides the hint; it is shown only by a failed next press.
        if (valid) {
            wrongHint.setVisibility(View.GONE);
        }
    }

    private boolean isValidWeight() {
        // Pounds must lie in 44.1 to 661.7 and grams in 20000 to 300000, both inclusive, so both
        // units cover roughly 20 to 300 kg.
        if (imperial) {
            return weightKg >= 44.1f && weightKg <= 661.7f;
        } else {
            return weightKg >= 20000 && weightKg <= 300000;
        }
    }

    private void selectUnit(boolean imperial) {
        this.imperial = imperial;
        imperialText.setSelected(this.imperial);
        metricText.setSelected(!this.imperial);
        if (this.imperial) {
            lbsLayout.setVisibility(View.VISIBLE);
            kgLayout.setVisibility(View.GONE);
        } else {
            kgLayout.setVisibility(View.VISIBLE);
            lbsLayout.setVisibility(View.GONE);
        }
        // Text in the other unit's field is not converted; the weight is rebuilt from the now
        // visible field.
        updateWeight();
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
                callback.onLayoutChanged();
                break;
            case R.id.iv_next:
                if (isValidWeight()) {
                    if (isCurrentWeight) {
                        // The flag passed with the number says whether it is pounds or grams.
                        UnitConverter.saveWeight(weightKg, imperial);
                        callback.onLayoutReady();
                    } else {
                        UnitConverter.saveTargetWeight(weightKg, imperial);
                        // saveProfile reads the weights back from storage, so it must follow
                        // saveTargetWeight to see the new target.
                        saveProfile();
                        // The target step reports onLayoutDetached instead of onLayoutReady.
                        callback.onLayoutDetached();
                    }
                } else
                    wrongHint.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void saveProfile() {
        // Each stored value comes with its own unit flag, since each step saved the unit selected
        // on it.
        UnitConverter.Weight current = UnitConverter.loadWeight();
        UnitConverter.Weight target = UnitConverter.loadTargetWeight();
        UnitConverter.Height height = UnitConverter.loadHeight();
        float c = current.getValue();
        float t = target.getValue();

        int h = height.getValue();

        // Both weights end in kilograms: pounds are first converted to grams, metric values
        // already are grams, and either is divided by 1000.
        c = (current.isImperial() ? UnitConverter.lbToGram(c) : c) / 1000;
        t = (target.isImperial() ? UnitConverter.lbToGram(t) : t) / 1000;
        h = height.isImperial() ? UnitConverter.inchToMm(h) : h;
        // Height is in millimetres and h / 10 uses integer division, so e.g. 1650 mm with weights
        // of 62300 g and 55000 g logs as 165_62.3_55.0.
        AnalyticsFacade.logEvent("Splash_Target_Weight_Next", "profile", h / 10 + "_" + c + "_" + t);
    }
}
