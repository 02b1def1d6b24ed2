/*
 * Shows workout reminder notifications when a reminder alarm fires. onReceive reads the reminder
 * id, and prepareReminder loads the matching reminder into fields: the fixed ids 4097, 4098 and
 * 4099 select the built-in default, adminicular and wake-up reminders, and any other id is looked
 * up in ReminderDbManager. Disabled reminders are dropped. A repeating reminder is shown only
 * while ReminderScheduler reports it active. The show step builds the notification and its back
 * stack from those fields, clears other reminder notifications by type, updates custom reminder
 * state and logs analytics. Every later step depends on the fields set by prepareReminder, so it
 * has to run first.
 */
package com.telvavo.workoutwoman.weightloss.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.ReminderDbManager;
import com.telvavo.workoutwoman.weightloss.reminder.Reminder;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.util.BitmapUtils;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.analytics.AnalyticsFacade;

import net.vallara.land.utils.Logger;

public class ReminderNotificationReceiver extends BroadcastReceiver {

    private Context context;
    private int iconRes;
    private String title;
    private String content;
    private String routineTitle;
    private Reminder reminderItem;
    private int reminderType;
    private int reminderId;
    private int startSource;
    private String workoutId;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // A missing extra defaults to 4097, so such a broadcast is handled as the default
        // reminder.
        reminderId = intent.getIntExtra("reminderId_id", 4097);

        Logger.debug("ReminderNotification", hashCode() + "   onReceive: reminder reminderId = " + reminderId);

        if (reminderId == -1) {
            return;
        }

        // A false result from prepareReminder stops the show; for example, a wake-up or custom
        // reminder whose workout no longer exists returns false here.
        if (!prepareReminder()) {
            return;
        }
        if (reminderItem == null) {
            return;
        }

        if (!reminderItem.isEnabled()) {
            return;
        }
        // Spanish gets its own large icon; every other language uses the standard one.
        iconRes = TextUtils.equals(CommonUtils.getLanguageCode(this.context), "es") ? R.drawable.icon_push_large_es : R.drawable.icon_push_large;

        Logger.debug("ReminderNotification", hashCode() + "   onReceive: reminderItem workoutId = " + reminderItem.getTitle() + "   isShouldShow = " + ReminderScheduler.isReminderActive(reminderItem));

        if (reminderItem.isRepeating()) {
            if (ReminderScheduler.isReminderActive(reminderItem)) {
                showReminderNotification();
            }
        } else {
            // A one-time reminder is disabled once it has been shown
            showReminderNotification();
            reminderItem.setEnabled(false);
            // This runs after the reminder is marked disabled, so the scheduler receives the
            // disabled state.
            ReminderScheduler.setReminderEnabled(reminderItem, true);
        }
    }

    /**
     * Each loader sets reminderItem, title, content, startSource and reminderType. The wake-up and
     * custom loaders also set workoutId and routineTitle.
     */
    private boolean prepareReminder() {
        switch (reminderId) {
            case 4097:
                return loadDefaultReminder();

            case 4098:
                return loadAdminicularReminder();

            case 4099:
                return loadWakeUpReminder();

            default:
                return loadCustomReminder();
        }
    }

    /**
     * The default reminder always succeeds. It leaves workoutId unset, so its tap opens only
     * MainActivity.
     */
    private boolean loadDefaultReminder() {
        reminderItem = ReminderScheduler.createWaterReminder();
        title = context.getString(R.string.reminder_default_title);
        content = context.getString(R.string.reminder_default_content);
        startSource = 6;
        reminderType = 2;
        return true;
    }

    private boolean loadAdminicularReminder() {
        reminderItem = ReminderScheduler.createNightReminder();
        title = context.getString(R.string.reminder_adminicular_title);
        content = context.getString(R.string.reminder_adminicular_content);
        startSource = 7;
        reminderType = 3;
        return true;
    }

    /**
     * The wake-up reminder stores its workout id in the reminder's title; a null reminder or an
     * empty id cancels the show.
     */
    private boolean loadWakeUpReminder() {
        reminderItem = ReminderScheduler.createRoutineReminder();
        if (reminderItem == null) {
            return false;
        }
        workoutId = reminderItem.getTitle();
        if (TextUtils.isEmpty(workoutId)) {
            return false;
        }
        routineTitle = ReminderScheduler.getWorkoutNameById(workoutId);

        String languageCode = CommonUtils.getLanguageCode(context);
        // The Japanese title is used without formatting. Other languages format it with the number
        // of days since the last workout, so the string must accept an integer argument there.
        if (TextUtils.equals("ja", languageCode)) {
            title = context.getString(R.string.reminder_wakeup_title);
        } else {
            int DAY_COUNT = ReminderScheduler.getDaysSinceLastWorkout();
            title = String.format(context.getString(R.string.reminder_wakeup_title), DAY_COUNT);
        }
        content = context.getString(R.string.reminder_wakeup_content);
        startSource = 8;
        reminderType = 5;
        // The reminder is only shown when TrainingRepository still has the workout.
        return TrainingRepository.getInstance().hasWorkout(workoutId);
    }

    private boolean loadCustomReminder() {
        reminderItem = ReminderDbManager.getInstance().getReminderById(reminderId);
        if (reminderItem == null) {
            return false;
        }
        workoutId = reminderItem.getTitle();
        if (TextUtils.isEmpty(workoutId)) {
            return false;
        }
        routineTitle = ReminderScheduler.getWorkoutNameById(workoutId);
        title = routineTitle;
        // Priority rises by one each time a custom reminder is shown, so the content text changes
        // with repeats. For example, priority 2 uses content_0 and is then raised to 3, so the
        // next show uses content_1.
        content = context.getString(reminderItem.getPriority() < 3 ? R.string.reminder_custom_content_0 : R.string.reminder_custom_content_1);
        startSource = 5;
        reminderType = 4;
        return TrainingRepository.getInstance().hasWorkout(workoutId);
    }

    private void showReminderNotification() {
        // Custom reminders use the workout id's hash as the notification id, so two reminders for
        // the same workout share one slot. Built-in reminders use their fixed id.
        int notificationId = reminderId;
        if (reminderType == 4) {
            notificationId = workoutId.hashCode();
        }

        PendingIntent pendingIntent = buildPendingIntent();

        if (pendingIntent == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_workout_id")
                .setSmallIcon(R.drawable.icon_push_small_fire)
                .setLargeIcon(BitmapUtils.decodeSampledBitmap(context.getResources(), iconRes, 120.0F, 120.0F))
                .setContentTitle((CharSequence) title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setAutoCancel(true)
                // The ongoing flags are keyed by reminder type (2, 3, 5; custom ones fall to the
                // user flag), not by notification id.
                .setOngoing(NotificationHelper.isOngoingEnabled(reminderType));
        builder.setContent(buildRemoteViews());
        builder.setShowWhen(false);
        builder.setDefaults(3);
        if (CommonUtils.isLollipopOrLater) {
            // The accent color is set only on Lollipop and later.
            builder.setColor(-1160611);
        }

        Logger.debug("ReminderNotification", hashCode() + "   doShow : notification show");
        NotificationHelper.notifySafely(notificationId, builder.build());
        // Clearing other reminders happens after this one is posted, and the type-based clearing
        // may also cancel by broader calls, as described on updateAfterShow.
        updateAfterShow();
        CommonUtils.updateBadgeCount(context, 1);
        // Custom reminders raise their priority after each show (which changes the content text
        // chosen next time) and are passed to the scheduler with false.
        if (reminderType == 4) {
            reminderItem.setPriority(reminderItem.getPriority() + 1);
            ReminderScheduler.setReminderEnabled(reminderItem, false);
        }
        logShowEvent();
    }

    private RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_reminder);
        remoteViews.setImageViewResource(R.id.iv_notification_icon, iconRes);
        remoteViews.setTextViewText(R.id.tv_notification_title, title);
        remoteViews.setTextViewText(R.id.tv_notification_body, content);
        return remoteViews;
    }

    private PendingIntent buildPendingIntent() {
        Intent contentIntent1 = new Intent(context, MainActivity.class);
        contentIntent1.putExtra("start_source", startSource);
        // Routine extras are added only when the workout id names a routine; MainActivity receives
        // the routine title with them.
        if (!TextUtils.isEmpty(this.workoutId) && TrainingRepository.getInstance().hasRoutine(this.workoutId)) {
            contentIntent1.putExtra("reminder_for_routine", true);
            contentIntent1.putExtra("reminder_routine_title", routineTitle);
        }
        contentIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(contentIntent1);

        // A training plan takes precedence over a routine. Plans open with source 10 and -1 as the
        // last argument. Routines open with source 11 for wake-up reminders (startSource 8),
        // otherwise 10, and 0 as the last argument.
        if (!TextUtils.isEmpty(this.workoutId)) {
            if (TrainingRepository.getInstance().hasTrainingPlan(this.workoutId)) {
                stackBuilder.addNextIntent(CommonUtils.createWorkoutIntent(context, this.workoutId, 10, -1));
            } else if (TrainingRepository.getInstance().hasRoutine(this.workoutId)) {
                int source = startSource == 8 ? 11 : 10;
                stackBuilder.addNextIntent(CommonUtils.createWorkoutIntent(context, this.workoutId, source, 0));
            }
        }

        // The reminder id is the request code, so different reminders keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same id fires again.
        return stackBuilder.getPendingIntent(reminderId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void logShowEvent() {
        // Each type logs one event through each of three calls, two to AnalyticsFacade and one to
        // FirebaseAnalytics. Only the custom branch attaches the routine title as the Workout
        // parameter.
        switch (reminderType) {
            case 2:
                AnalyticsFacade.logEvent("Push_App_Show");
                AnalyticsFacade.logEventWithParams("Push", "App", "Show", null, null, null, null);
                FirebaseAnalytics.getInstance(context).logEvent("Push_App_Show", null);
                break;
            case 3:
                AnalyticsFacade.logEvent("Push_Supplement_Show");
                AnalyticsFacade.logEventWithParams("Push", "Supplement", "Show", null, null, null, null);
                FirebaseAnalytics.getInstance(context).logEvent("Push_Supplement_Show", null);
                break;
            case 5:
                AnalyticsFacade.logEvent("Push_WakeUp_Show");
                AnalyticsFacade.logEventWithParams("Push", "WakeUp", "Show", null, null, null, null);
                FirebaseAnalytics.getInstance(context).logEvent("Push_WakeUp_Show", null);
                break;
            default:
                AnalyticsFacade.logEvent("Push_User_Show", "Workout", routineTitle);
                AnalyticsFacade.logEventWithParams("Push", "User", "Show", null, null, null, null);
                Bundle bundle = new Bundle();
                bundle.putString("Workout", routineTitle);
                FirebaseAnalytics.getInstance(context).logEvent("Push_User_Show", bundle);
                break;
        }
    }

    /**
     * Only the newest workout reminder stays in the shade: an adminicular (night) reminder clears
     * the default and the custom reminders' notifications, wake-up ones do nothing, and all others
     * clear the night reminder's notification.
     */
    private void updateAfterShow() {
        switch (reminderType) {
            case 3:
                resetAdminicularState();
                break;
            case 5:
                break;
            default:
                // The default (2) and custom (4) types both fall through to this branch.
                ReminderScheduler.cancelNightNotification();
                break;
        }
    }

    private void resetAdminicularState() {
        ReminderScheduler.cancelWaterNotification();
        ReminderScheduler.cancelAllNotifications();
    }
}
