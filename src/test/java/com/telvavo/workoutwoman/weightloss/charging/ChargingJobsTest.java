package com.telvavo.workoutwoman.weightloss.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.FreshProcess;
import com.telvavo.workoutwoman.weightloss.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.vallara.land.preference.PreferenceHelper;

/**
 * The charging report: plugging the charger in opens it when its conditions hold, its buttons,
 * turning it off; then the conditions (lock, screen on while charging, interval, one at a time).
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    @Test
    public void plugInShowsReportWithItsButtonsAndTurnOff() {
        plug(Intent.ACTION_POWER_CONNECTED);
        ActivityController<CableReportNoAdActivity> report = openReport();
        CableReportNoAdActivity screen = report.get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_title)).getText().length() > 0);

        // OK opens the app (and the water screen for the drink scene) and closes the report.
        screen.findViewById(R.id.tv_ok).performClick();
        StringBuilder started = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.append(i.getComponent().getShortClassName()).append(' ');
        }
        assertTrue(started.toString(), started.toString().contains(".MainActivity"));
        assertTrue(screen.isFinishing());
        report.pause().stop().destroy();

        // Menu -> turn off -> the dialog's negative action turns the feature off.
        ActivityController<CableReportNoAdActivity> second = Robolectric.buildActivity(CableReportNoAdActivity.class).setup();
        second.get().findViewById(R.id.iv_menu).performClick();
        assertEquals(View.VISIBLE, second.get().findViewById(R.id.tv_turn_off).getVisibility());
        second.get().findViewById(R.id.tv_turn_off).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChargingManager.getInstance().isEnabled());
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();

        shadowOf(app).clearNextStartedActivities();
        // Past the interval, a plug-in would show again were the feature on.
        PreferenceHelper.getInstance().putLong("last_show_time", 0L);
        plug(Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reportConditions() {
        // Locked at plug-in: nothing; the screen turning on while charging waits for the unlock.
        locked(true);
        plug(Intent.ACTION_POWER_CONNECTED);
        plug(Intent.ACTION_SCREEN_ON);
        assertNull(shadowOf(app).getNextStartedActivity());
        locked(false);
        plug(Intent.ACTION_USER_PRESENT);
        ActivityController<CableReportNoAdActivity> report = openReport();

        // While the report is open no second one starts.
        plug(Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
        report.pause().stop().destroy();

        // Within the interval (4 hours by default) after a report: nothing.
        plug(Intent.ACTION_POWER_CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    private void plug(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void locked(boolean locked) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    private ActivityController<CableReportNoAdActivity> openReport() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CableReportNoAdActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CableReportNoAdActivity.class, started).setup();
    }
}
