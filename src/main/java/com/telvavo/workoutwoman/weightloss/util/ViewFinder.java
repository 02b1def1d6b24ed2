package com.telvavo.workoutwoman.weightloss.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * View lookups shared by screens and popovers.
 */
public class ViewFinder {

    /**
     * findViewById typed to whatever the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * The content frame of the activity behind the context, or null when the context is not an
     * activity.
     */
    public static ViewGroup getRootView(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
    }

    /**
     * Whether a point in screen coordinates (raw touch x and y) lies inside the view's bounds on
     * screen; a null view contains nothing.
     */
    public static boolean isPointInView(View view, float rawX, float rawY) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
        return bounds.contains((int) rawX, (int) rawY);
    }
}
