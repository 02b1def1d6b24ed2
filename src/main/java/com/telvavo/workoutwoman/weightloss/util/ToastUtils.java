package com.telvavo.workoutwoman.weightloss.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import net.vallara.land.context.AppContextHolder;

/**
 * Reuses one Toast so a new message replaces the one showing rather than queueing.
 */
public class ToastUtils {

    private static Toast toast = null;

    public static void showToast(int stringId) {
        showToast(stringId, Toast.LENGTH_SHORT);
    }

    public static void showToast(int stringId, int duration) {
        AppContextHolder holder = AppContextHolder.getInstance();
        Context context = holder.getContext();
        showToast(context.getString(stringId), duration);
    }

    public static void showToast(String string) {
        showToast(string, Toast.LENGTH_SHORT);
    }

    public static void showToast(String string, int duration) {
        // Duration is set only when the toast is created; later calls keep the first duration.
        if (toast == null) {
            AppContextHolder holder = AppContextHolder.getInstance();
            Context context = holder.getContext();
            toast = Toast.makeText(context, string, duration);
        }

        // Centered 14dp text is applied on every call; if the message view is missing the styling
        // is skipped (a text toast has no view when targeting SDK 30 and later).
        TextView textView = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if(textView != null){
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        toast.setText(string);
        toast.show();
    }

}
