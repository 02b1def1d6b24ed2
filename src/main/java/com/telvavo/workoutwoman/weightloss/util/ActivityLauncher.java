/*
 * Wraps starting activities from a Context, an Activity or a support Fragment, so that a failure
 * shows a toast and logs an error instead of crashing. Each for-result variant without options
 * forwards to its options form with a null Bundle.
 */
package com.telvavo.workoutwoman.weightloss.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telvavo.workoutwoman.weightloss.R;

import net.vallara.land.utils.Logger;

public class ActivityLauncher {
    static public void startActivitySafely(Context context, Intent intent){
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
            ToastUtils.showToast(R.string.device_not_support_message);
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }

    static public void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        startActivityForResultSafely(activity, intent, requestCode, null);
    }

    static public void startActivityForResultSafely(Activity activity, Intent intent, int requestCode, Bundle options) {
        try {
            // The options Bundle may be null, which the platform treats as no launch options.
            activity.startActivityForResult(intent, requestCode, options);
        }
        catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
            ToastUtils.showToast(R.string.device_not_support_message);
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }

    static public void startFragmentForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        startFragmentForResultSafely(fragment, intent, requestCode, null);
    }

    static public void startFragmentForResultSafely(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        try {
            // The result is delivered to this fragment's onActivityResult, unlike the Activity
            // variant, which delivers to the activity.
            fragment.startActivityForResult(intent, requestCode, options);
        }
        catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
            ToastUtils.showToast(R.string.device_not_support_message);
            Logger.error("StartActivity", "Cannot start activity: " + intent);
        }
    }
}
