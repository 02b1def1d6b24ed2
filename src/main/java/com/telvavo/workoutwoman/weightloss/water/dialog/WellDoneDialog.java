/*
 * Shows a completion dialog and runs a callback supplied by the caller when the dialog closes. If
 * there is no usable Activity, showWellDone runs onDone straight away. Otherwise onDone runs from
 * the dismiss listener, so the caller continues either way.
 */
package com.telvavo.workoutwoman.weightloss.water.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.R;

public class WellDoneDialog extends Dialog {

    private static final String TAG = "e";

    public WellDoneDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_welldone);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here triggers the dismiss listener set in showWellDone, which runs
                // onDone.
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Water_Completed_Dialog_Click");
                dismiss();
            }
        });
    }

    public static void showWellDone(Context context, final Runnable onDone) {
        // A null context, a context that is not an Activity, or a finishing Activity each skips
        // the dialog.
        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        WellDoneDialog dialog = new WellDoneDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        dialog.show();
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Water_Completed_Dialog_Show");
    }
}
