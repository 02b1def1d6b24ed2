/*
 * Lets the user choose a daily water goal on a scale. The scale runs from the minimum to the
 * maximum goal in steps of the smallest drink amount, all read from WaterPrefs in the constructor.
 * onCreate must build goalValues before initViews, because initViews hands that array to the
 * ScaleSelectorView and converts the current and default goals to indices on it. selectedGoal
 * starts as the rounded stored goal and then follows scale changes. OK reports it to the listener,
 * and reset moves the scale to the default goal.
 */
package com.telvavo.workoutwoman.weightloss.water.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.ScaleSelectorView;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

public class WaterGoalDialog extends Dialog implements View.OnClickListener {

    private static final String logTag = "c";
    private Context context;
    private OnGoalSelectedListener listener;

    private ScaleSelectorView scaleView;

    /**
     * Bounds and spacing are fixed when the dialog is constructed, so preference changes made
     * after that are not seen here.
     */
    private int minGoal;
    private int maxGoal;
    private int goalStep;

    private int[] goalValues;

    private int selectedGoal;

    public WaterGoalDialog(Context context, OnGoalSelectedListener listener) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.listener = listener;

        minGoal = WaterPrefs.getMinGoal();
        maxGoal = WaterPrefs.getMaxGoal();
        goalStep = WaterPrefs.getMinDrinkAmount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_water_goal_setting);

        buildGoalValues();
        initViews();
    }

    private void initViews() {
        // title text
        TextView title = (TextView) findViewById(R.id.dialog_title);
        // The title template receives the current unit name as its format argument.
        title.setText(String.format(getContext().getString(R.string.water_setting_dialog_title_water_goal), WaterPrefs.getUnitName
                (getContext())));

        // scale view
        scaleView = (ScaleSelectorView) findViewById(R.id.dialog_scale);
        scaleView.setScaleValues(goalValues);
        scaleView.setCurrentScaleIndex(toScaleIndex(WaterPrefs.getGoalWater()));
        scaleView.setRecommendScaleIndex(toScaleIndex(WaterPrefs.getDefaultGoal()));
        scaleView.setCursorDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_cursor_water));
        scaleView.setThemeColor(ContextCompat.getColor(getContext(), R.color.color_blue));
        scaleView.setCursorPadding(CommonUtils.dpToPx(0.0F), CommonUtils.dpToPx(4.0F), CommonUtils.dpToPx(0.0F), CommonUtils.dpToPx(0.0F));
        scaleView.setOnScaleValueChangedListener(new ScaleSelectorView.ScaleValueListener() {
            @Override
            public void onScaleChanged(int scaleValue) {
                selectedGoal = scaleValue;
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        findViewById(R.id.dialog_reset).setOnClickListener(this);

    }

    private void buildGoalValues() {
        selectedGoal = Math.round(WaterPrefs.getGoalWater());

        int currentValue = minGoal;
        // Integer division: min 1000, max 1450 and step 100 give 4 steps and 5 values, 1000 to
        // 1400. A max that is off the step grid is therefore left out. goalStep must be nonzero,
        // or this division throws.
        int valueCount = (maxGoal - minGoal) / goalStep;
        goalValues = new int[valueCount + 1];

        for (int i = 0; i <= valueCount; i++) {
            goalValues[i] = currentValue;
            currentValue += goalStep;
        }
    }

    /**
     * Rounds to the nearest step. With min 1000 and step 100, a value of 1250 gives 2.5, which
     * rounds to index 3. Values outside the range give indices below 0 or past the end.
     */
    private int toScaleIndex(float value) {
        return Math.round((value - minGoal) / goalStep);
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
                    listener.onGoalSelected(selectedGoal);
                }

                cancel();
            }
            break;

            case R.id.dialog_reset: {
                // Only the scale position changes here. selectedGoal is updated only if the scale
                // reports the move.
                scaleView.setCurrentScaleIndex(toScaleIndex(WaterPrefs.getDefaultGoal()));
            }
            break;
        }
    }

    @Override
    public void show() {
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

    public interface OnGoalSelectedListener {
        void onGoalSelected(int goal);
    }
}
