/*
 * Schedules and cancels AlarmManager alarms that broadcast to the water, reminder and recipe
 * notification receivers. Each alarm is identified by its PendingIntent, meaning the receiver
 * class plus a request code: 200 for water, the reminder id for reminders, 300 for breakfast and
 * 400 for lunch. Every cancel method rebuilds a matching PendingIntent, and since matching ignores
 * extras, the cancel intents need not repeat them. Scheduling again with the same request code
 * replaces the earlier alarm instead of adding another.
 */
package com.telvavo.workoutwoman.weightloss.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvavo.workoutwoman.weightloss.notification.NotificationHelper;
import com.telvavo.workoutwoman.weightloss.notification.RecipeNotificationReceiver;
import com.telvavo.workoutwoman.weightloss.notification.ReminderNotificationReceiver;
import com.telvavo.workoutwoman.weightloss.notification.WaterNotificationReceiver;
import com.telvavo.workoutwoman.weightloss.reminder.Reminder;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

import java.util.Calendar;
import java.util.Random;

import net.vallara.land.utils.Logger;

public class AlarmScheduler {
    /**
     * Cached from the first context passed in and reused for every later call.
     */
    private static AlarmManager alarmManager = null;

    private static AlarmManager getAlarmManager(Context context) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }


    public static void scheduleWaterNotification(Context context) {
        // WaterPrefs supplies both the repeat interval and the first trigger time.
        long intervalMillis = WaterPrefs.getReminderIntervalMillis();
        Intent intent = new Intent(context, WaterNotificationReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 200, so a new setRepeating
        // replaces the earlier water alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long nextTime = WaterPrefs.getNextReminderMillis();
        Logger.debug("ScheduledAlarmManager", "scheduleWaterNotification : nextTime = " + CommonUtils.formatDate(nextTime, "yyyy-MM-dd HH:mm:ss.SSS"));
        // RTC_WAKEUP counts wall-clock milliseconds and wakes the device when the alarm fires.
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, nextTime, intervalMillis, pendingIntent);
    }

    public static void cancelWaterNotification(Context context) {
        Intent intent = new Intent(context, WaterNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager(context).cancel(pendingIntent);
    }


    public static void scheduleReminderNotification(Context context, Reminder reminder) {
        if (null == reminder) {
            return;
        }
        // Disabled reminders are skipped; this method does not cancel an alarm already set for
        // them.
        if (!reminder.isEnabled()) {
            return;
        }
        Intent intent = new Intent(context, ReminderNotificationReceiver.class);
        intent.putExtra("reminderId_id", reminder.getId());
        // The reminder id is the request code, giving each reminder its own alarm;
        // cancelReminderNotification rebuilds it from the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.debug("ScheduledAlarmManager", "scheduleReminderNotification: time = " + CommonUtils.formatDate(reminder.nextTriggerMillis(), "yyyy-MM-dd HH:mm:ss.SSS"));
        if (reminder.isRepeating()) {
            // Repeating reminders fire every INTERVAL_DAY from their next trigger time.
            getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, reminder.nextTriggerMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            if (CommonUtils.isKitKatOrLater) {
                // From KitKat on, set() may be deferred by the system, so setExact keeps one-shot
                // reminders on time there.
                getAlarmManager(context).setExact(AlarmManager.RTC_WAKEUP, reminder.nextTriggerMillis(), pendingIntent);
            } else {
                getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, reminder.nextTriggerMillis(), pendingIntent);
            }
        }
    }

    public static void cancelReminderNotification(Context context, Reminder reminder) {
        if (null == reminder) {
            return;
        }
        Logger.debug("ScheduledAlarmManager", "cancelReminderNotification: time = " + CommonUtils.formatDate(reminder.nextTriggerMillis(), "yyyy-MM-dd HH:mm:ss.SSS"));
        Intent intent = new Intent(context, ReminderNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager(context).cancel(pendingIntent);
    }

    public static void scheduleRecipeNotifications(Context context) {
        scheduleBreakfastNotification(context);
        scheduleLunchNotification(context);
    }

    public static void scheduleBreakfastNotification(Context context) {
        if (!NotificationHelper.isFoodPushEnabled() || !AppPrefs.hasJoinedFood()) {
            return;
        }
        Intent intent = new Intent(context, RecipeNotificationReceiver.class);
        intent.putExtra("recipe_type", 0);
        // Breakfast and lunch use separate request codes, so each has its own alarm; the
        // recipe_type extra carries 0 or 1 to the receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 300, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long breakfastTime = getBreakfastTime();
        Logger.debug("ScheduledAlarmManager", "scheduleBreakFastNotification : breakfastTime = "+ CommonUtils.formatDate(breakfastTime, "yyyy-MM-dd HH:mm:ss.SSS"));
        // A one-shot alarm, so the next day's breakfast needs another call to this method.
        if (CommonUtils.isKitKatOrLater) {
            getAlarmManager(context).setExact(AlarmManager.RTC_WAKEUP, breakfastTime, pendingIntent);
        } else {
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, breakfastTime, pendingIntent);
        }
    }

    public static void scheduleLunchNotification(Context context) {
        if (!NotificationHelper.isFoodPushEnabled() || !AppPrefs.hasJoinedFood()) {
            return;
        }
        Intent intent = new Intent(context, RecipeNotificationReceiver.class);
        intent.putExtra("recipe_type", 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 400, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long lunchTime = getLunchTime();
        Logger.debug("ScheduledAlarmManager", "scheduleLunchNotification : lunchTime = "+ CommonUtils.formatDate(lunchTime, "yyyy-MM-dd HH:mm:ss.SSS"));
        if (CommonUtils.isKitKatOrLater) {
            getAlarmManager(context).setExact(AlarmManager.RTC_WAKEUP, lunchTime, pendingIntent);
        } else {
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, lunchTime, pendingIntent);
        }
    }

    private static long getBreakfastTime() {
        return getNextTimeAtHour(8);
    }

    private static long getLunchTime() {
        return getNextTimeAtHour(11);
    }

    private static long getNextTimeAtHour(int h) {
        // Picks today at hour h, a random minute from 25 to 34 and a random second from 0 to 59,
        // new on every call.
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                h,
                new Random().nextInt(10) + 25,
                new Random().nextInt(60));
        calendar.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        long t = calendar.getTimeInMillis();
        // A time already past or less than one minute away moves to the next day; example: called
        // at 08:40 with a pick of 08:31, the result is 08:31 tomorrow, while a call at 07:00 gets
        // 08:31 today. Adding INTERVAL_DAY keeps the clock time except across a daylight-saving
        // change, where it shifts by an hour.
        if (now + 60 * 1000 >= t) {
            t += AlarmManager.INTERVAL_DAY;
        }
        return t;
    }



    public static void cancelRecipeNotifications(Context context) {
        // Nothing is cancelled unless hasJoinedFood is true.
        if (!AppPrefs.hasJoinedFood()) {
            return;
        }
        // One intent without the recipe_type extra matches both alarms because matching ignores
        // extras; only the request codes 300 and 400 tell them apart.
        Intent intent = new Intent(context, RecipeNotificationReceiver.class);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 300, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager(context).cancel(pendingIntent1);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 400, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager(context).cancel(pendingIntent2);
    }

}
