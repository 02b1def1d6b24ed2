/*
 * Runs one stored action the next time the device is unlocked, through a lazily created singleton.
 * runOnUnlock registers an ACTION_USER_PRESENT receiver on the application context and stores the
 * action. The receiver runs the action once, clears it and unregisters itself.
 */
package com.telvavo.workoutwoman.weightloss.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.vallara.land.context.AppContextHolder;

public class UserPresentDispatcher {
    private static UserPresentDispatcher instance = null;

    public static UserPresentDispatcher getInstance() {
        if (instance == null) {
            synchronized (UserPresentDispatcher.class) {
                if (instance == null) {
                    instance = new UserPresentDispatcher();
                }
            }
        }
        return instance;
    }

    private Runnable pendingAction = null;
    /**
     * Guards against registering twice; it stays false if registration threw, so the next
     * runOnUnlock retries.
     */
    private boolean registered = false;
    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            // Unregisters even when no action was pending, so each runOnUnlock arms at most one
            // unlock.
            unregisterReceiver2();
        }
    };

    public void runOnUnlock(Runnable action) {
        registerReceiver2();
        // Only the last action stored before an unlock runs; an earlier pending action is
        // replaced.
        pendingAction = action;
    }

    private void registerReceiver2() {
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            try {
                AppContextHolder.getInstance().getContext().registerReceiver(userPresentReceiver, intentFilter);
                registered = true;
            } catch (Exception e) {
            }
        }
    }

    private void unregisterReceiver2() {
        if (registered) {
            try {
                AppContextHolder.getInstance().getContext().unregisterReceiver(userPresentReceiver);
                registered = false;
            } catch (Exception e) {
            }
        }
    }
}
