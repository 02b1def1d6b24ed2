/*
 * Lets the user pick a water reminder interval in minutes from a fixed scale. initViews loads the
 * stored interval from WaterPrefs and places a ScaleSelectorView on it. The scale's listener then
 * keeps selectedInterval in step with each change. OK passes selectedInterval to the listener
 * given in the constructor, and reset moves the scale back to 60. show() opens only over an
 * Activity that is not finishing.
 */
package com.telvavo.workoutwoman.weightloss.water.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.ScaleSelectorView;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

public class ReminderIntervalDialog extends Dialog implements View.OnClickListener {

    private static final String logTag = "b";
    private Context context;
    private OnIntervalSelectedListener listener;

    /**
     * The scale choices in minutes, 15 apart. Their array order is the index order the scale uses.
     */
    private static final int[] INTERVALS = new int[] {30,45,60, 75,90};

    private ScaleSelectorView scaleView;
    /**
     * Starts as the stored interval and is overwritten by each scale change. This is the value OK
     * reports.
     */
    private int selectedInterval;

    public ReminderIntervalDialog(Context context, OnIntervalSelectedListener listener) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reminder_interval_setting);
        initViews();
    }

    private void initViews() {
        selectedInterval = WaterPrefs.getReminderInterval();

        scaleView = (ScaleSelectorView) findViewById(R.id.dialog_scale);
        scaleView.setScaleValues(INTERVALS);
        // If the stored interval is not in INTERVALS, the scale sits at index 0 (30 minutes). In
        // that case selectedInterval keeps the stored value until the scale moves.
        scaleView.setCurrentScaleIndex(indexOfInterval(selectedInterval));
        // 60 is at index 2 of INTERVALS.
        scaleView.setRecommendScaleIndex(indexOfInterval(60));
        scaleView.setCursorDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_cursor_time));
        scaleView.setThemeColor(ContextCompat.getColor(getContext(), R.color.theme_bg_pink));
        scaleView.setCursorPadding(CommonUtils.dpToPx(0.0F), CommonUtils.dpToPx(7.0F), CommonUtils.dpToPx(0.0F), CommonUtils.dpToPx(0.0F));
        scaleView.setShowRecommendPoint(false);
        scaleView.setShowScalePoint(true);
        scaleView.setOnScaleValueChangedListener(new ScaleSelectorView.ScaleValueListener() {
            @Override
            public void onScaleChanged(int scaleValue) {
                selectedInterval = scaleValue;
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        findViewById(R.id.dialog_reset).setOnClickListener(this);

    }

    /**
     * Linear search over the five entries. It returns 0 when nothing matches, so 50 maps to index
     * 0.
     */
    private int indexOfInterval(int interval) {
        for (int i = 0; i < INTERVALS.length; i++) {
            if (INTERVALS[i] == interval) {
                return i;
            }
        }

        return 0;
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
                    listener.onIntervalSelected(selectedInterval);
                }

                cancel();
            }
            break;

            case R.id.dialog_reset: {
                // Moves only the scale. selectedInterval follows only if the scale reports the
                // move through onScaleChanged.
                scaleView.setCurrentScaleIndex(indexOfInterval(60));
            }
            break;
        }
    }

    /**
     * Logs and skips showing when there is no usable Activity to attach the window to.
     */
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

    public interface OnIntervalSelectedListener {
        void onIntervalSelected(int minutes);
    }
}
