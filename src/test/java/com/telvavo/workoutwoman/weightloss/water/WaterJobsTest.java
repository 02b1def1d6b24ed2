/*
 * Exercises the water feature through its activities, dialogs and alarm, with Robolectric shadows
 * for the main looper, dialogs, alarm manager and keyguard. Settings go through WaterPrefs and
 * drinks land in DrinkingRecordDbManager, which the tests read back for today. Most steps click a
 * view and then idle the main looper, so that posted work runs before the asserts. The alarm tests
 * find the scheduled alarm whose PendingIntent targets WaterNotificationReceiver, fire it by hand,
 * and inspect the activity started on the application.
 */
package com.telvavo.workoutwoman.weightloss.water;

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
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvavo.workoutwoman.weightloss.FreshProcess;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.DrinkingRecordDbManager;
import com.telvavo.workoutwoman.weightloss.model.WaterEntry;
import com.telvavo.workoutwoman.weightloss.water.reminder.WaterReminderActivity;
import com.telvavo.workoutwoman.weightloss.water.reminder.WaterUnlockReminderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Water jobs: drinking from the water screen, today's records, bottle, settings, and the water
 * alarm opening the pop-up; then the window and interval rules behind the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterJobsTest {

    /**
     * The context used for intents, system services, broadcasts and started-activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    @Test
    public void drinkWaterFromTheWaterScreen() {
        // Millilitres, so the bottle and the amounts below read in ml.
        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_ML);
        // Started as the Discover tab's water card starts it.
        WaterActivity activity = Robolectric.buildActivity(WaterActivity.class, new Intent(app, WaterActivity.class)).setup().get();
        // Idles the looper so the first-visit prompt posted during startup is shown.
        idle();
        // First visit: the reminder prompt; OK turns water reminders on and schedules the alarm.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertTrue(WaterPrefs.isReminderEnabled());
        // Non-null means a PendingIntent for the water receiver is scheduled.
        assertNotNull(waterAlarm());

        activity.findViewById(R.id.view_drink_water).performClick();
        // Three seconds of looper time let the drink's delayed work and the wave update finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Default bottle (index 1) holds 100 ml: one record, today's total and the wave follow.
        List<WaterEntry> records = DrinkingRecordDbManager.getInstance().queryDrinkingRecords(new Date());
        assertEquals(1, records.size());
        assertEquals(100, records.get(0).getAmount());
        assertEquals(100, WaterPrefs.getCurrentWater());
        assertEquals(100f, ((WaveView) activity.findViewById(R.id.view_wave)).getCurrentWater(), 0.01f);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With reminders off again, closing the prompt closes it and leaves the screen.
        WaterPrefs.setReminderEnabled(false);
        WaterActivity again = Robolectric.buildActivity(WaterActivity.class, new Intent(app, WaterActivity.class)).setup().get();
        idle();
        // The new activity's prompt, shown because reminders are off again.
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.close).performClick();
        assertTrue(again.isFinishing());
        assertFalse(prompt.isShowing());
    }

    /** The water pop-up's drink adds one record; a rotation afterwards adds none. */
    @Test
    public void drinkFromThePopUpSurvivesRotation() {
        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_ML);
        ActivityController<WaterActivity> water = Robolectric.buildActivity(WaterActivity.class,
                new Intent(app, WaterActivity.class).putExtra("start_source", 20)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, stored().size());
        // Recreate rebuilds the activity from saved state; the count staying at 1 shows the
        // rebuild records no second drink.
        water.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, stored().size());
    }

    @Test
    public void todaysRecordsEditedInOuncesAndDeletedInMillilitres() {
        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_OUNCE);
        WaterPrefs.addWaterRecord(); // 4 oz bottle, stored as 118 ml

        Activity records = Robolectric.buildActivity(WaterRecordActivity.class).setup().get();
        chooseMenuItem(records, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The stored 118 ml shows as 4 in ounces.
        assertEquals("4", ((EditText) edit.findViewById(R.id.edittext_mount_of_water)).getText().toString());
        ((EditText) edit.findViewById(R.id.edittext_mount_of_water)).setText("10");
        // The time row opens the time picker; the picked time is stored on the record's own day.
        Calendar time = Calendar.getInstance();
        // One hour ahead, wrapping 23 to 0, so the picked time differs from the current one.
        int hour = (time.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        edit.findViewById(R.id.textview_value_water_time).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The time picker is a new dialog, shown on top of the edit dialog.
        assertTrue(picker != edit && picker.isShowing());
        pickTime(picker, hour, 7);
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(296, stored().get(0).getAmount()); // 10 oz in ml
        time.setTimeInMillis(stored().get(0).getTimestamp());
        // Compared as minutes of the day, so a wrapped hour of 0 still matches; for example, 14:07
        // gives 847.
        assertEquals(hour * 60 + 7, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
        // Today's total reads in the current unit, so it shows 10 rather than 296.
        assertEquals(10, WaterPrefs.getCurrentWater());

        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_ML);
        records = Robolectric.buildActivity(WaterRecordActivity.class).setup().get();
        // Spaces are stripped so the check does not rely on how the quantity is spaced.
        assertEquals("296ml", text(rows(records).getChildAt(0), R.id.record_item_quantity).replace(" ", ""));
        chooseMenuItem(records, 1);
        // Deleting the only record empties today's list and sets the total back to 0.
        assertEquals(0, stored().size());
        assertEquals(0, WaterPrefs.getCurrentWater());
    }

    @Test
    public void chooseBottle() {
        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_ML);
        Activity bottles = Robolectric.buildActivity(WaterBottleActivity.class).setup().get();
        RecyclerView list = bottles.findViewById(R.id.recycler_view);
        // Row 5 is the 500 ml bottle; idling lets the choice be applied.
        list.getChildAt(5).performClick();
        idle();
        assertEquals(500, WaterPrefs.getBottleCapacity());
        // The tapped row shows as selected.
        assertTrue(list.getChildAt(5).isSelected());
    }

    @Test
    public void settingsGoalUnitReminderWindowAndInterval() {
        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_ML);
        Activity settings = Robolectric.buildActivity(WaterSettingActivity.class).setup().get();

        // Goal: the scale runs 1000..6000 ml in steps of 50; dragging the cursor to the start
        // picks the smallest goal.
        settings.findViewById(R.id.view_water_goal).performClick();
        Dialog goal = ShadowDialog.getLatestDialog();
        idle();
        // A drag of -10000 px goes far past the track's start, so the cursor stops at the smallest
        // goal.
        dragCursor((ViewGroup) goal.findViewById(R.id.dialog_scale), -10000);
        goal.findViewById(R.id.ok_btn).performClick();
        assertEquals(1000, WaterPrefs.getGoalWater());

        // Unit: the picker's first entry is ounces.
        settings.findViewById(R.id.view_water_unit).performClick();
        Dialog unit = ShadowDialog.getLatestDialog();
        ((NumberPicker) unit.findViewById(R.id.number_picker_dialog)).setValue(0);
        unit.findViewById(R.id.ok_btn).performClick();
        assertEquals(WaterPrefs.UNIT_TYPE_OUNCE, WaterPrefs.getUnitType());
        // Switching to ounces converts the 1000 ml goal to 34 oz.
        assertEquals(34, WaterPrefs.getGoalWater());

        // Reminder on: the alarm is set and the window rows are enabled.
        settings.findViewById(R.id.view_water_enable_reminder).performClick();
        assertTrue(WaterPrefs.isReminderEnabled());
        // Turning reminders on enables the window rows.
        assertTrue(settings.findViewById(R.id.view_water_start_time).isEnabled());
        assertNotNull(waterAlarm());

        settings.findViewById(R.id.view_water_start_time).performClick();
        // pickTime confirms the dialog, so the start is stored at once as minutes of the day: 9 ×
        // 60 + 30 = 570.
        pickTime(ShadowDialog.getLatestDialog(), 9, 30);
        assertEquals(9 * 60 + 30, WaterPrefs.getReminderStartTime());
        settings.findViewById(R.id.view_water_end_time).performClick();
        pickTime(ShadowDialog.getLatestDialog(), 20, 0);
        assertEquals(20 * 60, WaterPrefs.getReminderEndTime());
        // The row text follows the new end time.
        assertEquals("20:00", ((TextView) settings.findViewById(R.id.textview_water_end_time)).getText().toString());

        settings.findViewById(R.id.view_water_reminder_interval).performClick();
        Dialog interval = ShadowDialog.getLatestDialog();
        idle();
        ViewGroup scale = interval.findViewById(R.id.dialog_scale);
        // Dragging to the far end raises the interval above 60 minutes.
        dragCursor(scale, 10000);
        // Reset moves the cursor back to 60 minutes; the track is drawn again as it goes.
        idle();
        // Clearing the flag first means that wasInvalidated below can only come from the reset.
        shadowOf(scale).clearWasInvalidated();
        interval.findViewById(R.id.dialog_reset).performClick();
        idle();
        assertTrue(shadowOf(scale).wasInvalidated());
        dragCursor(scale, 10000);
        interval.findViewById(R.id.ok_btn).performClick();
        int minutes = WaterPrefs.getReminderInterval();
        assertTrue(minutes > 60);
        // The alarm repeats at the stored interval in milliseconds; for example, 90 minutes gives
        // 5400000.
        assertEquals(minutes * 60000L, waterAlarm().interval);

        // Reminder off: the alarm is cancelled.
        settings.findViewById(R.id.view_water_enable_reminder).performClick();
        assertFalse(WaterPrefs.isReminderEnabled());
        assertFalse(settings.findViewById(R.id.view_water_start_time).isEnabled());
        // Turning reminders off disables the window rows and leaves no water alarm scheduled.
        assertNull(waterAlarm());
    }

    @Test
    public void waterAlarmOpensPopUpInsideWindowOnlyAndWaitsForUnlock() {
        int now = minuteOfDay();
        // The window runs from an hour before now to an hour after, clamped to minutes 0..1439, so
        // the alarm fires inside it.
        WaterPrefs.setReminderStartTime(Math.max(0, now - 60));
        WaterPrefs.setReminderEndTime(Math.min(24 * 60 - 1, now + 60));
        WaterPrefs.setReminderEnabled(true);

        // Screen on and unlocked: the pop-up opens at once; its drink button opens the water
        // screen with source 20.
        fireWaterAlarm();
        // The pop-up is started on the application, so its intent is read from the app's queue.
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(WaterReminderActivity.class.getName(), popUp.getComponent().getClassName());
        Activity reminder = Robolectric.buildActivity(WaterReminderActivity.class, popUp).setup().get();
        reminder.findViewById(R.id.water_reminder_drink).performClick();
        Intent water = shadowOf(reminder).getNextStartedActivity();
        assertEquals(WaterActivity.class.getName(), water.getComponent().getClassName());
        assertEquals(20, water.getIntExtra("start_source", -1));
        assertTrue(reminder.isFinishing());
        // Runs another pop-up built from the same intent through pause, stop and destroy.
        Robolectric.buildActivity(WaterReminderActivity.class, popUp).setup().pause().stop().destroy();
        // Clearing the queue keeps the locked case's null check from seeing earlier intents.
        shadowOf(app).clearNextStartedActivities();

        // Locked: nothing until the user unlocks, then the unlock pop-up.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        fireWaterAlarm();
        // While the screen is locked, firing starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        // USER_PRESENT is the broadcast sent on unlock; idling delivers it, after which the unlock
        // pop-up is expected.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(WaterUnlockReminderActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void waterAlarmOutsideWindowDoesNothing() {
        int now = minuteOfDay();
        // Past minute 100 the window ended 30 minutes ago; earlier in the day it starts 30 minutes
        // from now, so either way now lies outside it.
        if (now > 100) {
            WaterPrefs.setReminderStartTime(0);
            WaterPrefs.setReminderEndTime(now - 30);
        } else {
            WaterPrefs.setReminderStartTime(now + 30);
            WaterPrefs.setReminderEndTime(24 * 60 - 1);
        }
        WaterPrefs.setReminderEnabled(true);
        fireWaterAlarm();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nextReminderFollowsWindowAndInterval() {
        int now = minuteOfDay();
        long nowMillis = System.currentTimeMillis();
        WaterPrefs.setReminderInterval(60);
        WaterPrefs.setReminderEndTime(24 * 60 - 1);
        // Each branch runs only when the current minute lets its window fit inside today.
        if (now >= 70) {
            // Inside the window: the next step of the interval counted from the start.
            WaterPrefs.setReminderStartTime(now - 70);
            long next = WaterPrefs.getNextReminderMillis();
            // With the start 70 minutes back and a 60 minute interval, the next reminder lies a
            // whole number of hours after the start; for example, start 08:00 and now 09:10 give
            // 10:00.
            assertEquals(0, (next - WaterPrefs.getReminderStartMillis()) % 3600000L);
            // The one minute of slack below now allows for the seconds dropped when now became a
            // minute of the day.
            assertTrue(next >= nowMillis - 60000 && next <= nowMillis + 3600000L);
        }
        if (now < 24 * 60 - 30) {
            // Before the window: its start.
            WaterPrefs.setReminderStartTime(now + 20);
            assertEquals(WaterPrefs.getReminderStartMillis(), WaterPrefs.getNextReminderMillis());
        }
        if (now > 30) {
            // After the window: tomorrow's start.
            WaterPrefs.setReminderStartTime(0);
            WaterPrefs.setReminderEndTime(now - 20);
            // Once today's window has ended, the next reminder is the same start one day later.
            assertEquals(WaterPrefs.getReminderStartMillis() + AlarmManager.INTERVAL_DAY, WaterPrefs.getNextReminderMillis());
        }
    }

    // ---- helpers ----

    private static void idle() {
        // Runs all work due on the main looper, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm waterAlarm() {
        // Returns the first scheduled alarm whose saved intent targets a class ending in
        // WaterNotificationReceiver, or null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("WaterNotificationReceiver")) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Delivers the water alarm's broadcast as AlarmManager would when it goes off.
     */
    private void fireWaterAlarm() {
        try {
            // Sends the PendingIntent's broadcast; any failure, including a missing alarm, becomes
            // an assertion error.
            waterAlarm().operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idles so the receiver's work runs before the caller asserts.
        idle();
    }

    private static int minuteOfDay() {
        Calendar c = Calendar.getInstance();
        // For example, 13:45 gives 825.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static List<WaterEntry> stored() {
        // Today's drinking records, as stored.
        return DrinkingRecordDbManager.getInstance().queryDrinkingRecords(new Date());
    }

    private static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.water_record_recyclerview);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the first row's menu and taps an item of the pop-over (0 edit, 1 delete).
     */
    private static void chooseMenuItem(Activity activity, int which) {
        rows(activity).getChildAt(0).findViewById(R.id.record_item_menu).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The pop-over is added as the last child of the content view, and its first child is the
        // item list.
        ViewGroup floatWindow = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        RecyclerView items = (RecyclerView) floatWindow.getChildAt(0);
        // Measured and laid out by hand so that the item views exist before the click.
        items.measure(0, 0);
        items.layout(0, 0, 500, 500);
        items.getChildAt(which).performClick();
        idle();
    }

    private static void pickTime(Dialog dialog, int hour, int minute) {
        TimePicker picker = dialog.findViewById(R.id.time_picker_dialog);
        // Both values are set and then confirmed with the dialog's OK.
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.ok_btn).performClick();
    }

    /**
     * Drags the scale's cursor (its first child) by dx, past either end of the track.
     */
    private static void dragCursor(ViewGroup scale, float dx) {
        // The cursor is the scale's first child, and it receives the events directly.
        View cursor = scale.getChildAt(0);
        // Down at x 0, then move and up at dx, 10 ms apart.
        cursor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        cursor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, dx, 0, 0));
        cursor.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, dx, 0, 0));
    }
}
