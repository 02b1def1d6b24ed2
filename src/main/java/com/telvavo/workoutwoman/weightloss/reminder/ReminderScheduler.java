/*
 * Static helpers that join stored reminders from ReminderDbManager, alarms through AlarmScheduler,
 * and a preference-backed default water reminder. Built-in reminders use fixed ids: 4097 for
 * water, 4098 for night and 4099 for routine. They are created fresh on each call rather than
 * stored. The rule the code keeps is that the default water reminder is on only while there are no
 * enabled user reminders and water reminders are off. refreshDefaultReminders applies that rule
 * again after every save or delete. rescheduleAll and cancelAll work on the whole set, so they are
 * meant to be used as a pair.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

import com.telvavo.workoutwoman.weightloss.database.ReminderDbManager;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.notification.NotificationHelper;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * 提醒调度管理器
 * 负责创建、管理和调度各种类型的提醒
 */
public class ReminderScheduler {

    /**
     * 重新调度所有提醒
     */
    public static void rescheduleAll() {
        // Only enabled reminders are loaded here.
        List<Reminder> storedReminders = getStoredReminders();
        if (storedReminders.size() > 0) {
            List<String> workoutNames = getUsedWorkoutNames();
            for (Reminder reminder : storedReminders) {
                // A reminder whose title is no longer a known workout id is deleted instead of
                // scheduled. deleteReminder also cancels its alarm and checks the default reminder
                // again.
                if (workoutNames.contains(reminder.getTitle())) {
                    AlarmScheduler.scheduleReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), reminder);
                } else {
                    deleteReminder(reminder);
                }
            }
        } else {
            // With no user reminders, the water setting blocks the default reminder. The night and
            // routine reminders below are still scheduled.
            if (!WaterPrefs.isReminderEnabled()) {
                enableDefaultReminder();
            }
        }

        // The night and routine reminders are scheduled whenever this line is reached, whether or
        // not user reminders exist.
        AlarmScheduler.scheduleReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), createNightReminder());
        AlarmScheduler.scheduleReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), createRoutineReminder());
    }

    /**
     * 取消所有提醒
     */
    public static void cancelAll() {
        // Mirrors rescheduleAll. The default reminder is turned off only when there are no enabled
        // user reminders, the same case in which rescheduleAll turns it on.
        List<Reminder> storedReminders = getStoredReminders();
        if (storedReminders.size() > 0) {
            for (Reminder reminder : storedReminders) {
                AlarmScheduler.cancelReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), reminder);
            }
        } else if (isDefaultReminderEnabled()) {
            disableDefaultReminder();
        }

        AlarmScheduler.cancelReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), createNightReminder());
        AlarmScheduler.cancelReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), createRoutineReminder());
    }

    /**
     * 根据workout ID获取名称
     */
    public static String getWorkoutNameById(String workoutId) {
        return TrainingRepository.getInstance().getTitleById(workoutId);
    }

    /**
     * 刷新默认提醒状态
     */
    public static void refreshDefaultReminders() {
        // Turns the default on when there are no enabled reminders and water reminders are off.
        // Otherwise it turns the default off only if it is currently on, which avoids needless
        // cancel calls.
        if (getStoredReminders().size() == 0 && !WaterPrefs.isReminderEnabled()) {
            enableDefaultReminder();
        } else if (isDefaultReminderEnabled()) {
            disableDefaultReminder();
        }
    }

    /**
     * 设置提醒启用状态
     */
    public static void setReminderEnabled(Reminder reminder, boolean enabled) {
        // An alarm is scheduled only when both the reminder's own flag and the argument are true.
        // Analytics are logged for every enabled reminder whose workout name can be resolved. A
        // disabled reminder gets priority 0 and its alarm cancelled.
        if (reminder.isEnabled()) {
            if (enabled) {
                AlarmScheduler.scheduleReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), reminder);
            }
            String workoutName = getWorkoutNameById(reminder.getTitle());
            if (workoutName != null) {
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Reminder_Set",
                        "time", CommonUtils.formatDate(reminder.nextTriggerMillis(), "HH:mm"),
                        "Workout", workoutName);
            }
        } else {
            reminder.setPriority(0);
            AlarmScheduler.cancelReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), reminder);
        }
        // It is saved before the default check, because that check counts enabled reminders from
        // the database.
        ReminderDbManager.getInstance().saveReminder(reminder);
        refreshDefaultReminders();
    }

    /**
     * 删除提醒
     */
    public static void deleteReminder(Reminder reminder) {
        ReminderDbManager.getInstance().deleteReminder(reminder);
        AlarmScheduler.cancelReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), reminder);
        refreshDefaultReminders();
    }

    /**
     * 获取所有提醒
     */
    public static List<Reminder> getAllReminders() {
        return ReminderDbManager.getInstance().getAllReminders();
    }

    /**
     * 获取存储的提醒
     */
    public static List<Reminder> getStoredReminders() {
        // Unlike getAllReminders, this returns only enabled reminders, and that count is what
        // drives the default-reminder rule.
        return ReminderDbManager.getInstance().getEnabledReminders();
    }

    /**
     * 根据workout ID查找提醒
     */
    public static Reminder findReminder(String workoutId) {
        return ReminderDbManager.getInstance().getReminderByWorkoutId(workoutId);
    }

    /**
     * 创建水提醒
     */
    public static Reminder createWaterReminder() {
        // Water reminder: id 4097, no title, time read from preferences, mask 127 so it fires
        // every day.
        return new Reminder(4097, null, getDefaultWaterTime(), 127, true);
    }

    /**
     * 创建夜间提醒
     */
    public static Reminder createNightReminder() {
        // Night reminder: id 4098, at 21:30 every day.
        return new Reminder(4098, null, CommonUtils.dateAtTime(21, 30).getTime(), 127, true);
    }

    /**
     * 创建例程提醒
     */
    public static Reminder createRoutineReminder() {
        // The routine reminder (4099) takes the first routine's id as its title and fires at 08:00
        // every day; there is none when no routines exist.
        List<Routine> routines = TrainingRepository.getInstance().getRoutineList();
        if (routines != null && routines.size() > 0) {
            return new Reminder(4099, routines.get(0).getId(),
                    CommonUtils.dateAtTime(8, 0).getTime(), 127, true);
        }
        return null;
    }

    /**
     * 禁用默认提醒
     */
    private static void disableDefaultReminder() {
        setDefaultReminderEnabled(false);
        // Cancelling uses a freshly built reminder that carries the same fixed id 4097.
        AlarmScheduler.cancelReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), createWaterReminder());
    }

    /**
     * 启用默认提醒
     */
    private static void enableDefaultReminder() {
        setDefaultReminderEnabled(true);
        AlarmScheduler.scheduleReminderNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext(), createWaterReminder());
    }

    /**
     * 获取已使用的workout名称
     */
    public static List<String> getUsedWorkoutNames() {
        // Returns a new list that holds the repository's workout ids, so callers can change it
        // without affecting the source.
        List<String> workoutNames = new ArrayList<String>();
        workoutNames.addAll(TrainingRepository.getInstance().getWorkoutIds());
        return workoutNames;
    }

    /**
     * 获取随机workout名称
     */
    public static String getRandomWorkoutName() {
        List<String> names = getUsedWorkoutNames();
        if (names != null && !names.isEmpty()) {
            // Picks a workout id uniformly at random, or returns an empty string when there are
            // none.
            return names.get(new Random().nextInt(names.size()));
        }
        return "";
    }

    /**
     * 获取workout名称列表
     */
    public static List<String> getWorkoutNameList() {
        List<String> workoutNames = new ArrayList<String>();
        workoutNames.addAll(TrainingRepository.getInstance().getRoutineIds());
        return workoutNames;
    }

    /**
     * 判断提醒是否处于激活状态
     */
    public static boolean isReminderActive(Reminder reminder) {
        boolean active;
        // 4098 is the night reminder; 4099 uses the rest-day check; any other id is active when
        // its mask includes today.
        switch (reminder.getId()) {
            case 4098:
                active = isNightReminderDue();
                break;
            case 4099:
                active = isWaterReminderDue();
                break;
            default:
                active = isRepeatingToday(reminder);
                break;
        }
        return active;
    }

    /**
     * 检查提醒是否今天重复
     */
    public static boolean isRepeatingToday(Reminder reminder) {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday as 1 through Saturday as 7, so shifting by dayOfWeek - 1 matches
        // the item view's bits. Wednesday (4) tests bit 3, whose value is 8.
        return (reminder.getRepeatMask() & 1 << (dayOfWeek - 1)) != 0;
    }

    /**
     * 检查夜间提醒是否到期
     */
    public static boolean isNightReminderDue() {
        // If the app was opened today, the night reminder is not due.
        if (CommonUtils.isSameDay(AppPrefs.getOpenAppTime())) {
            return false;
        }
        boolean noLateReminder = true;
        List<Reminder> reminders = getAllReminders();
        // The night reminder is held back if any reminder, disabled ones included since all are
        // loaded, fires at 21:00 or later and repeats today.
        for (Reminder reminder : reminders) {
            if (CommonUtils.getHourOfDay(reminder.nextTriggerMillis()) >= 21 &&
                    isRepeatingToday(reminder)) {
                noLateReminder = false;
                break;
            }
        }
        return noLateReminder;
    }

    /**
     * 检查是否已至少两天没有锻炼
     */
    public static boolean isWaterReminderDue() {
        return getDaysSinceLastWorkout() >= 2;
    }

    /**
     * 获取距离上次锻炼的天数
     */
    public static int getDaysSinceLastWorkout() {
        Task record = TrainingDbManager.getInstance().getLatestTrainingRecord();
        // With no training record the elapsed time is 0, so the result is 0 days and the check
        // above stays false.
        long start = record != null ? System.currentTimeMillis() - record.getCreatedAt() : 0;
        // Integer division rounds down to whole days: 50 hours is 180,000,000 ms, which gives 2.
        return (int) (start / 86400000);
    }

    /**
     * 取消水提醒通知
     */
    public static void cancelWaterNotification() {
        NotificationHelper.cancelSafely(4097);
    }

    /**
     * 取消所有提醒通知
     */
    public static void cancelAllNotifications() {
        List<Reminder> reminders = getAllReminders();
        for (Reminder reminder : reminders) {
            // A user reminder's notification id is the hashCode of its title, its workout id.
            NotificationHelper.cancelSafely(reminder.getTitle().hashCode());
        }
    }

    /**
     * 取消夜间提醒通知
     */
    public static void cancelNightNotification() {
        NotificationHelper.cancelSafely(4098);
    }

    /**
     * 检查默认提醒是否启用
     */
    public static boolean isDefaultReminderEnabled() {
        // The flag defaults to false when it was never written.
        return net.vallara.land.preference.PreferenceHelper.getInstance().getBoolean("schedule_default_reminder", false);
    }

    /**
     * 设置默认提醒启用状态
     */
    public static void setDefaultReminderEnabled(boolean enabled) {
        net.vallara.land.preference.PreferenceHelper.getInstance().putBoolean("schedule_default_reminder", enabled);
    }

    /**
     * 获取默认水提醒时间
     */
    public static long getDefaultWaterTime() {
        return loadDefaultWaterTime();
    }

    /**
     * 设置默认水提醒时间
     */
    public static void setDefaultWaterTime(long timeMillis) {
        saveDefaultWaterTime(timeMillis);
        // Saving a new time applies the default-reminder rule again, scheduling it with the new
        // time only when the rule allows.
        refreshDefaultReminders();
    }

    /**
     * 加载默认水提醒时间
     */
    private static long loadDefaultWaterTime() {
        // When nothing is stored, the default is the millisecond time returned by dateAtTime(20,
        // 30), which is worked out on each read.
        return net.vallara.land.preference.PreferenceHelper.getInstance().getLong("water_default_reminder_time",
                CommonUtils.dateAtTime(20, 30).getTime());
    }

    /**
     * 保存默认水提醒时间
     */
    private static void saveDefaultWaterTime(long timeMillis) {
        net.vallara.land.preference.PreferenceHelper.getInstance().putLong("water_default_reminder_time", timeMillis);
    }
}
