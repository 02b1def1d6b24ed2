/*
 * Exercises reminders through their list screen, their alarms and the scheduler's calls, reading
 * results from Robolectric's alarm and notification shadows. setUp resets process-wide singletons
 * and waits until plans and routines have loaded, since reminder titles are workout ids from
 * TrainingRepository. The screen test edits one reminder through dialogs found with ShadowDialog,
 * checking each step against the stored reminder and its alarm. Alarm tests fire the stored
 * PendingIntent or broadcast the receiver intent, then idle the main looper so the receiver runs
 * and posts its notification.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.telvavo.workoutwoman.weightloss.DataTestSupport;
import com.telvavo.workoutwoman.weightloss.FreshProcess;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.ReminderDbManager;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.food.MealActivity;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Workout reminders: the list screen with its alarms, the reminder alarm's notifications of each
 * kind, the recipe alarms; then the repeat and default/night/wake-up rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears singletons, the alarm manager and the counter kept from earlier tests, so each
        // test starts with empty databases and a new AlarmManager.
        FreshProcess.reset();
        // Plans and routines from the server, as the Plan and Routine tabs load them.
        AtomicBoolean plans = new AtomicBoolean();
        AtomicBoolean routines = new AtomicBoolean();
        // Clearing the cache makes both loads go to the server rather than reusing data kept from
        // an earlier test.
        TrainingRepository.getInstance().clearCache();
        TrainingRepository.getInstance().loadTrainingPlans((ok, data) -> plans.set(ok));
        TrainingRepository.getInstance().loadRoutines((ok, data) -> routines.set(ok));
        DataTestSupport.waitFor(() -> plans.get() && routines.get());
    }

    @Test
    public void remindersListedAddedEditedToggledAndDeleted() {
        // Opened as Settings opens it.
        Activity screen = Robolectric.buildActivity(ReminderActivity.class, new Intent(app, ReminderActivity.class)).setup().get();
        // The empty-list layout shows first because no reminder exists yet.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_no_reminder).getVisibility());

        screen.findViewById(R.id.view_float_add).performClick();
        pickTime(7, 15);
        Reminder added = ReminderScheduler.getAllReminders().get(0);
        // A new reminder's mask is 127, all seven low bits set, one bit per day of the week.
        assertEquals(127, added.getRepeatMask());
        // The new reminder is titled with one of the loaded workout ids.
        assertTrue(TrainingRepository.getInstance().getWorkoutIds().contains(added.getTitle()));
        assertNotNull(alarmFor(added.getId()));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_no_reminder).getVisibility());

        View row = row(screen);
        row.findViewById(R.id.reminder_item_time).performClick();
        pickTime(21, 40);
        // Only the hour is compared, since nextTriggerMillis may fall today or tomorrow depending
        // on the current time.
        assertEquals(21, CommonUtils.getHourOfDay(stored().nextTriggerMillis()));

        row.findViewById(R.id.reminder_workout_layout).performClick();
        Dialog workouts = ShadowDialog.getLatestDialog();
        RadioGroup options = workouts.findViewById(R.id.radio_group);
        // Picks the last radio option, which the assertion below matches to the last loaded
        // workout id.
        options.getChildAt(options.getChildCount() - 1).performClick();
        workouts.findViewById(R.id.ok_btn).performClick();
        List<String> ids = TrainingRepository.getInstance().getWorkoutIds();
        assertEquals(ids.get(ids.size() - 1), stored().getTitle());

        row.findViewById(R.id.reminder_repeat_mon).performClick();
        // The Monday button clears bit 1, as Calendar.MONDAY is 2 and bit (day - 1) holds each
        // day: 127 & ~2 = 125.
        assertEquals(127 & ~2, stored().getRepeatMask());

        row.findViewById(R.id.reminder_switch).performClick();
        assertFalse(stored().isEnabled());
        // Turning the switch off cancels the alarm; turning it on again below schedules it once
        // more.
        assertNull(alarmFor(added.getId()));
        row.findViewById(R.id.reminder_switch).performClick();
        assertNotNull(alarmFor(added.getId()));

        row.findViewById(R.id.reminder_delete_layout).performClick();
        // Deletion needs the confirming dialog's OK; afterwards the list, the alarm and the empty
        // layout all match.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(ReminderScheduler.getAllReminders().isEmpty());
        assertNull(alarmFor(added.getId()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_no_reminder).getVisibility());
    }

    @Test
    public void userReminderAlarmPostsNotificationOpeningItsWorkout() throws Exception {
        // An enabled reminder for w5 at 8:00 that repeats every day.
        Reminder reminder = new Reminder("w5", CommonUtils.dateAtTime(8, 0).getTime(), 127, true);
        ReminderScheduler.setReminderEnabled(reminder, true);
        // Firing the stored PendingIntent stands in for the alarm going off; idle then runs the
        // receiver.
        alarmFor(reminder.getId()).operation.send();
        idle();

        // User reminder notifications are posted under the hash of the workout id.
        Notification notification = notifications().getNotification("w5".hashCode());
        assertEquals("Morning Wake-Up", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The content PendingIntent can hold several intents, and the last one is the activity
        // that opens on top.
        Intent workout = opened[opened.length - 1];
        assertEquals("w5", workout.getStringExtra("id"));
        assertEquals(10, workout.getIntExtra("start_source", -1));
        // Shown once: the count that picks the second text went up.
        assertEquals(1, ReminderDbManager.getInstance().getReminderById(reminder.getId()).getPriority());
    }

    @Test
    public void defaultNightAndWakeUpAlarmsPostTheirNotifications() {
        // Default (the alarm's intent carries no id): opens the app.
        send(new Intent(app, com.telvavo.workoutwoman.weightloss.notification.ReminderNotificationReceiver.class));
        // With no id extra the receiver takes the default path, posting under 4097 as checked
        // here.
        Notification byDefault = notifications().getNotification(4097);
        assertEquals(app.getString(R.string.reminder_default_title), byDefault.extras.getString(Notification.EXTRA_TITLE));

        // Night: the app was not opened today; it clears the default one.
        AppPrefs.setOpenAppTime(System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        send(reminderIntent(4098));
        assertEquals(app.getString(R.string.reminder_adminicular_title),
                notifications().getNotification(4098).extras.getString(Notification.EXTRA_TITLE));
        // Posting the night notification also removed the default one.
        assertNull(notifications().getNotification(4097));

        // Wake-up: last workout three days ago; opens the first routine with source 11.
        TrainingDbManager.getInstance().insertTrainingRecord(new Task("w1", 1,
                System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY, 0, 1, 1, true));
        send(reminderIntent(4099));
        Notification wakeUp = notifications().getNotification(4099);
        assertNotNull(wakeUp);
        Intent[] opened = shadowOf(wakeUp.contentIntent).getSavedIntents();
        // The wake-up notification opens w5 with start_source 11, while a user reminder used 10.
        assertEquals("w5", opened[opened.length - 1].getStringExtra("id"));
        assertEquals(11, opened[opened.length - 1].getIntExtra("start_source", -1));
    }

    @Test
    public void breakfastAndLunchAlarmsPostRecipeNotificationOpeningTheMeal() throws Exception {
        // Recipe alarms are scheduled here only after joining food is set.
        AppPrefs.setJoinedFood(true);
        AlarmScheduler.scheduleRecipeNotifications(app);
        // Request code 300 is checked below to carry recipe_type 0 and 400 to carry 1.
        for (int requestCode : new int[]{300, 400}) {
            ShadowAlarmManager.ScheduledAlarm alarm = recipeAlarm(requestCode);
            alarm.operation.send();
            // Both meals post under the same recipe_push id, so the wait is on that id appearing.
            DataTestSupport.waitFor(() -> notifications().getNotification("recipe_push".hashCode()) != null);
            Intent[] opened = shadowOf(notifications().getNotification("recipe_push".hashCode()).contentIntent).getSavedIntents();
            Intent meal = opened[opened.length - 1];
            assertEquals(MealActivity.class.getName(), meal.getComponent().getClassName());
            assertNotNull(meal.getParcelableExtra("intent_key_meal"));
            assertEquals(requestCode == 300 ? 0 : 1, meal.getIntExtra("recipe_type", -1));
            // The next day's alarm of the same meal is set again.
            assertTrue(recipeAlarm(requestCode).triggerAtTime > System.currentTimeMillis());
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    @Test
    public void repeatMaskAndNextTrigger() {
        // DAY_OF_WEEK runs 1 to 7 from Sunday, so bit (today - 1) is today's bit; on a Monday it
        // is 1 << 1 = 2.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Reminder todayOnly = new Reminder("w5", System.currentTimeMillis(), 1 << (today - 1), true);
        Reminder otherDays = new Reminder("w5", System.currentTimeMillis(), 127 & ~(1 << (today - 1)), true);
        assertTrue(ReminderScheduler.isRepeatingToday(todayOnly));
        assertFalse(ReminderScheduler.isRepeatingToday(otherDays));
        // A mask of 0 repeats on no day.
        assertFalse(new Reminder("w5", 0, 0, true).isRepeating());

        // A time already past today moves to tomorrow; a time still ahead stays today.
        long past = System.currentTimeMillis() - 60000 - 3 * AlarmManager.INTERVAL_DAY;
        long next = new Reminder("w5", past, 127, true).nextTriggerMillis();
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void defaultNightAndWakeUpConditions() {
        // Default reminder: on while there are no enabled user reminders and water reminders are off.
        ReminderScheduler.refreshDefaultReminders();
        assertTrue(ReminderScheduler.isDefaultReminderEnabled());
        Reminder user = new Reminder("w5", System.currentTimeMillis(), 127, true);
        ReminderScheduler.setReminderEnabled(user, true);
        // Enabling one user reminder turns the default off, and deleting it turns the default on
        // again.
        assertFalse(ReminderScheduler.isDefaultReminderEnabled());
        ReminderScheduler.deleteReminder(user);
        assertTrue(ReminderScheduler.isDefaultReminderEnabled());
        com.telvavo.workoutwoman.weightloss.water.WaterPrefs.setReminderEnabled(true);
        // Water reminders switching on also turns the default off.
        assertFalse(ReminderScheduler.isDefaultReminderEnabled());
        // Water reminders block only the default one: a reschedule sets the night alarm again.
        ReminderScheduler.cancelAll();
        // cancelAll removes the night alarm, and rescheduleAll sets it again even with water
        // reminders on.
        assertNull(alarmFor(4098));
        ReminderScheduler.rescheduleAll();
        assertNotNull(alarmFor(4098));

        // Night: not after the app was opened today, nor when a late reminder repeats today.
        AppPrefs.setOpenAppTime(System.currentTimeMillis());
        assertFalse(ReminderScheduler.isNightReminderDue());
        AppPrefs.setOpenAppTime(System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        assertTrue(ReminderScheduler.isNightReminderDue());
        // A disabled reminder at 22:00 that repeats every day is still enough to stop the night
        // reminder.
        ReminderDbManager.getInstance().saveReminder(new Reminder("w5", CommonUtils.dateAtTime(22, 0).getTime(), 127, false));
        assertFalse(ReminderScheduler.isNightReminderDue());

        // Wake-up: due two whole days after the latest workout, not after one.
        TrainingDbManager.getInstance().insertTrainingRecord(new Task("w1", 1,
                System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY - 3600000, 0, 1, 1, true));
        assertTrue(ReminderScheduler.isWaterReminderDue());
        TrainingDbManager.getInstance().insertTrainingRecord(new Task("w1", 1,
                System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 3600000, 0, 1, 1, true));
        assertFalse(ReminderScheduler.isWaterReminderDue());
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task already due on the paused main looper without moving the clock, which is
        // when broadcasts and posted work are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches alarms bound for ReminderNotificationReceiver whose PendingIntent request code
     * equals the reminder id, and returns null when none is scheduled, which the tests use to see
     * a cancelled alarm.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(int reminderId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("ReminderNotificationReceiver")
                    && shadowOf(alarm.operation).getRequestCode() == reminderId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Same search for RecipeNotificationReceiver alarms, keyed by the meal's request code.
     */
    private ShadowAlarmManager.ScheduledAlarm recipeAlarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("RecipeNotificationReceiver")
                    && shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    private Intent reminderIntent(int id) {
        // The id extra picks which kind of reminder the receiver handles; without it the default
        // path runs.
        return new Intent(app, com.telvavo.workoutwoman.weightloss.notification.ReminderNotificationReceiver.class)
                .putExtra("reminderId_id", id);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Reminder stored() {
        // Each caller has a single reminder in the list, so index 0 is the one under test.
        return ReminderScheduler.getAllReminders().get(0);
    }

    private static View row(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // RecyclerView adds child views only when laid out; a 1000 by 3000 layout gives the first
        // row room to be created and returned.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(0);
    }

    /**
     * Sets the time on the latest dialog's picker and presses OK, then idles so the save and
     * reschedule finish before the next check.
     */
    private static void pickTime(int hour, int minute) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker_dialog);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();
    }
}
