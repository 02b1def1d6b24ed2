/*
 * Keeps a list of the app's live activities in the order they were created, and keeps counters
 * that are driven by the Android lifecycle callbacks this class receives. Creation appends to the
 * list and destruction removes from it. Resume and pause move a resumed counter up and down, while
 * start and stop of MainActivity move a separate counter. getInstance returns the tracker exposed
 * by the application object, which it reaches through the shared app context holder.
 * finishAllActivities walks that shared list to close every tracked screen.
 */
package com.telvavo.workoutwoman.weightloss;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "d";

    /**
     * Activities in creation order, so the last index holds the newest one. Entries leave the list
     * only in onActivityDestroyed.
     */
    private List<Activity> activities = new ArrayList<>();

    /**
     * Goes up on each resume and down on each pause, so it counts activities that are currently
     * resumed.
     */
    private int resumedCount = 0;
    /**
     * Number of MainActivity instances between onStart and onStop. For example, two stacked
     * instances that are both started give 2.
     */
    private int mainActivityCount;

    public static ActivityLifecycleTracker getInstance() {
        return ((MyApplication) AppContextHolder.getInstance().getContext().getApplicationContext()).getActivityTracker();
    }

    public void finishAllActivities() {
        // Finishes the newest activity first by walking from the last index down. The indices
        // still to visit stay valid even if a destroy callback removes an entry during the loop.
        for (int i = activities.size() - 1; i >= 0; --i) {
            activities.get(i).finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.verbose(TAG, "Activity create: " + activity);
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.verbose(TAG, "Activity destroy: " + activity);
        // Removes the first matching entry, and ignores activities that were never recorded.
        if (activities.contains(activity))
            activities.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.verbose(TAG, "Activity pause: " + activity);
        --resumedCount;
    }


    @Override
    public void onActivityResumed(Activity activity) {
        Logger.verbose(TAG, "Activity resume: " + activity);
        ++resumedCount;
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.verbose(TAG, "Activity save instance state: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.verbose(TAG, "Activity start: " + activity);
        if (activity instanceof MainActivity) {
            mainActivityCount++;
            Logger.debug(TAG, "MainActivity started: " + mainActivityCount);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.verbose(TAG, "Activity stopped: " + activity);
        if (activity instanceof MainActivity) {
            mainActivityCount--;
            Logger.debug(TAG, "MainActivity stopped: " + mainActivityCount);
        }
    }
}
