/*
 * Turns system close-dialogs broadcasts into home-key and recent-apps callbacks on a listener. The
 * owner calls startWatching with a context to register the inner receiver, which checks the action
 * and the "reason" extra, then calls onHomeKey or onRecentApps. stopWatching unregisters the
 * receiver with the same context. NoOpHomeKeyListener supplies empty callbacks for owners that
 * need a non-null listener.
 */
package com.telvavo.workoutwoman.weightloss.homekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

public class HomeKeyWatcher {
    private HomeKeyListener listener;
    /**
     * Any reason other than "homekey" or "recentapps" is ignored, and a null listener makes both
     * branches do nothing.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                return;
            }
            String reason = intent.getStringExtra("reason");
            if (TextUtils.equals("homekey", reason)) {
                if (listener != null) {
                    listener.onHomeKey();
                }
            } else if (TextUtils.equals("recentapps", reason)) {
                if (listener != null) {
                    listener.onRecentApps();
                }
            }

        }
    };

    public HomeKeyWatcher(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatching(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, intentFilter);
    }

    public void stopWatching(Context context) {
        if (null != homeKeyReceiver) {
            try {
                context.unregisterReceiver(homeKeyReceiver);
                // Clearing the field makes a second stopWatching call a no-op; an unregister
                // exception is swallowed and leaves the field set.
                homeKeyReceiver = null;
            } catch (Exception e) {

            }
        }
    }

    public interface HomeKeyListener {
        void onHomeKey();

        void onRecentApps();
    }


    public static class NoOpHomeKeyListener implements HomeKeyListener {

        @Override
        public void onHomeKey() {

        }

        @Override
        public void onRecentApps() {

        }
    }
}
