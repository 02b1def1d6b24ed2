/*
 * Shows a dialog with a given title and message and two buttons: OK calls the optional confirm
 * listener and closes it, and cancel just closes it. show() returns without showing unless the
 * context is an Activity that is not finishing.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import net.vallara.land.utils.Logger;

public class TipDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "k";

    private Context context;
    private TipDialog.ConfirmListener confirmListener;

    private String titleText;
    private String contentText;

    public TipDialog(Context context,
                     String titleText,
                     String contentText,
                     TipDialog.ConfirmListener confirmListener) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.titleText = titleText;
        this.contentText = contentText;
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);
        bindViews();
    }

    private void bindViews() {
        ((TextView)findViewById(R.id.dialog_title)).setText(titleText);
        ((TextView)findViewById(R.id.dialog_content)).setText(contentText);
        // Both buttons share this dialog as their click handler, which tells them apart by view
        // id.
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.ok_btn:
                // The listener runs before the dialog is cancelled, so it is called while the
                // dialog is still on screen.
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                cancel();
                break;
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Skips showing for a missing context, a non-Activity context or a finishing Activity, and
     * logs the reason instead.
     */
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
