package com.telvavo.workoutwoman.weightloss.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvavo.workoutwoman.weightloss.AppDriver;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Five minutes after the session ends every activity is finished. A class of its own: the
 * framework's SessionManager counts the activities of the first application of the process only.
 */
@RunWith(RobolectricTestRunner.class)
public class IdleShutdownTest {

    @Test
    public void sessionEndShutsTheAppAfterIdleTime() {
        AppDriver driver = new AppDriver();
        AppPrefs.setNewUserRegistered(true);
        Activity main = driver.start(new Intent(driver.app, MainActivity.class).putExtra("start_source", 1));
        driver.run(500);
        driver.background();
        driver.run(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(main.isFinishing());
    }
}
