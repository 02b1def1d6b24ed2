package net.vallara.uniform.session;

import android.os.Looper;

import com.tormerio.app.framework.activity.FrameworkActivity;

import net.vallara.uniform.KeyedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class SessionRulesTest {

    @Test
    public void returningWithinTheTimeoutKeepsTheSession() {
        ActivityController<FrameworkActivity> first = Robolectric.buildActivity(FrameworkActivity.class).setup();
        first.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(SessionManager.getInstance().isSessionStarted());

        ActivityController<FrameworkActivity> second = Robolectric.buildActivity(FrameworkActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        second.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(SessionManager.getInstance().isSessionStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(SessionManager.getInstance().isSessionStarted());
        assertEquals(1, SessionStats.getSessionCount());
    }
}
