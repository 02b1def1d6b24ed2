/*
 * Asks the user whether to turn on water reminders. showReminder checks that the context is an
 * Activity that is not finishing before it builds the dialog and attaches the listener; calling
 * show() directly skips those checks. The dialog cannot be cancelled, so only its two buttons
 * close it. Close reports false; ok shows a toast, stores the reminder as enabled in WaterPrefs
 * and reports true. Both showing and confirming are logged to analytics with a label taken from
 * the hosting Activity's class.
 */
package com.telvavo.workoutwoman.weightloss.water.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.WorkoutDetailOldActivity;
import com.telvavo.workoutwoman.weightloss.water.WaterActivity;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

public class WaterReminderDialog extends Dialog implements View.OnClickListener {

    private static final String logTag = "d";
    private Context context;
    private OnReminderResultListener listener;

    public WaterReminderDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_water_reminder);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        // Back presses and outside taps won't close it, so the listener only hears from one of the
        // two buttons.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close: {
                if (listener != null) {
                    listener.onReminderResult(false);
                }
                dismiss();
            }
            break;

            case R.id.ok: {
                if (getSourceName() != null) {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Water_Alert_Success", "type", getSourceName());
                }
                Toast.makeText(getContext(), R.string.water_reminder_ok_toast, Toast.LENGTH_SHORT).show();
                // The preference is saved before the listener runs, so the listener already sees
                // reminders enabled.
                WaterPrefs.setReminderEnabled(true);
                if (listener != null) {
                    listener.onReminderResult(true);
                }

                dismiss();
            }
            break;
        }

    }

    public static void showReminder(Context context, OnReminderResultListener listener) {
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

        WaterReminderDialog dialog = new WaterReminderDialog(context);
        dialog.setListener(listener);
        dialog.show();
    }

    @Override
    public void show() {
        // Analytics is logged after super.show(), and only for the three known host screens.
        super.show();
        if (getSourceName() != null) {
            com.tormerio.app.analytics.AnalyticsFacade.logEvent("Water_Alert_Show", "type", getSourceName());
        }
    }

    private String getSourceName() {
        // Maps the host Activity to an analytics label. Any other context gives null, and then no
        // event is logged.
        if (context instanceof MainActivity) {
            return "Home";
        } else if (context instanceof WorkoutDetailOldActivity) {
            return "List";
        } else if (context instanceof WaterActivity) {
            return "Water";
        }
        return null;
    }

    public void setListener(OnReminderResultListener listener) {
        this.listener = listener;
    }

    public interface OnReminderResultListener {
        void onReminderResult(boolean isOk);
    }
}
