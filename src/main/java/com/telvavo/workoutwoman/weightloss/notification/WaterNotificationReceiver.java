/*
 * Shows a water reminder screen when a water alarm fires. The reminder is dropped if the time is
 * outside the configured window or the water push switch is off. If the screen is off or locked,
 * the reminder waits for the user to unlock through UserPresentDispatcher and then opens the
 * unlock variant. Otherwise it opens the regular reminder activity at once. Both paths use
 * ActiveCounter so only one reminder activity is started while it reports active.
 */
package com.telvavo.workoutwoman.weightloss.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvavo.workoutwoman.weightloss.common.ActiveCounter;
import com.telvavo.workoutwoman.weightloss.support.UserPresentDispatcher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;
import com.telvavo.workoutwoman.weightloss.water.reminder.WaterReminderActivity;
import com.telvavo.workoutwoman.weightloss.water.reminder.WaterUnlockReminderActivity;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

public class WaterNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        Logger.debug("WaterNotification", hashCode() + "   onReceive: water");

        // The window is checked before the push switch. Either one failing drops the broadcast
        // without waiting for an unlock.
        if (!isInWaterTimeWindow()) {
            return;
        }
        if (!NotificationHelper.isWaterPushEnabled()) {
            return;
        }

        // Only an unlocked, lit screen can show the reminder right away
        boolean isNeedWaitUserPresent = !(CommonUtils.isScreenOn2(context) && !CommonUtils.isKeyguardLocked2(context));
        Logger.debug("WaterNotification", hashCode() + "   onReceive : isNeedWaitUserPresent = " + isNeedWaitUserPresent);
        if (isNeedWaitUserPresent) {
            // The runnable runs later on unlock, after onReceive has returned, so it uses the
            // final context captured from this call.
            UserPresentDispatcher.getInstance().runOnUnlock(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("WaterNotification", hashCode() + "   run : User Present");
                    showUnlockReminder(context);
                }
            });
        } else {
            showWaterReminder(context);
        }
    }

    /**
     * The window is today's start to end time, widened by 10 minutes on each side, so an alarm
     * firing slightly early or late still counts.
     */
    private boolean isInWaterTimeWindow() {
        final long DELAY = 600000L;
        long startMills = WaterPrefs.getReminderStartMillis() - DELAY;
        long endMills = WaterPrefs.getReminderEndMillis() + DELAY;
        long nowMills = System.currentTimeMillis();
        // Both ends are inclusive. For example, with a start of 09:00 and an end of 21:00, a
        // broadcast at 08:52 passes, 08:49 is dropped, and 21:10 still passes.
        if (nowMills < startMills || nowMills > endMills) {
            return false;
        }
        return true;
    }

    private void showWaterReminder(Context context) {
        // The push switch is checked again because the unlock path can run long after the first
        // check. The counter is incremented before the start, so a second alarm arriving meanwhile
        // is skipped.
        if (ActiveCounter.isActive() || !NotificationHelper.isWaterPushEnabled()) {
            return;
        }
        ActiveCounter.increment();
        Intent intent = new Intent(AppContextHolder.getInstance().getContext(), WaterReminderActivity.class);
        startReminderActivity(context, intent);
    }

    private void showUnlockReminder(Context context) {
        if (ActiveCounter.isActive() || !NotificationHelper.isWaterPushEnabled()) {
            return;
        }
        ActiveCounter.increment();
        Intent intent = new Intent(AppContextHolder.getInstance().getContext(), WaterUnlockReminderActivity.class);
        startReminderActivity(context, intent);
    }

    private void startReminderActivity(Context context, Intent intent) {
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK removes
        // any existing activities in the target task, so the reminder starts on its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
