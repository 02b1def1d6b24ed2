/*
 * Follows one session from an app activity through its start and its end after the timeout. The
 * start and end reach three listeners: a SessionDispatcher listener, a broadcast receiver for the
 * session intents and a SessionObserver. All three append to one list, so the final check fixes
 * both the events and their order. The main looper is idled by hand in virtual time, so the 10 s
 * timeout passes without real waiting.
 */
package net.vallara.uniform.session;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.telvavo.workoutwoman.weightloss.SettingsActivity;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.session.SessionDispatcher;
import net.vallara.land.session.SessionInfo;
import net.vallara.land.session.SessionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void appActivityStartedAndStoppedGivesOneSessionEndingAfterTheTimeout() {
        Application app = RuntimeEnvironment.getApplication();
        // Shared by all three listeners; an extra, missing or reordered event fails the equality
        // check at the end.
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SessionManager.INTENT_SESSION_START);
        filter.addAction(SessionManager.INTENT_SESSION_END);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id extra would read as 0, so the expected id 1 also proves that the
                // broadcast carries the id.
                events.add(intent.getAction() + " " + intent.getIntExtra(SessionManager.EXTRA_SESSION_ID, 0));
            }
        }, filter);
        SessionDispatcher.getInstance().addListener(new SessionListener() {
            @Override
            public void onSessionStart(SessionInfo sessionInfo) {
                events.add("dispatched start");
            }

            @Override
            public void onSessionEnd(SessionInfo sessionInfo) {
                events.add("dispatched end");
            }
        });
        new SessionObserver(app, new SessionObserver.SessionListener() {
            @Override
            public void onSessionStart(int sessionId) {
                events.add("observed start " + sessionId);
            }

            @Override
            public void onSessionEnd(int sessionId) {
                events.add("observed end " + sessionId);
            }
        }).register(new Handler(Looper.getMainLooper()));

        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Lets start callbacks queued on the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.getInstance().isSessionStarted());
        // MyApplication's own observer: first launch, so the install time is set too.
        assertTrue(AppPrefs.getOpenAppTime() > 0);
        assertTrue(AppPrefs.getInstallTime() > 0);

        // Back within the 10 s timeout: the same session goes on.
        first.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        ActivityController<SettingsActivity> second = Robolectric.buildActivity(SettingsActivity.class).setup();
        second.pause().stop();
        // Timing: the first stop is followed 9 s later by a new start, inside the timeout, so the
        // session goes on. After the second stop 9 s pass and the session is still open. One more
        // second reaches 10 s, and then it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(SessionManager.getInstance().isSessionStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(SessionManager.getInstance().isSessionStarted());
        // Every path reports id 1 and only one start, so the second activity rejoined the first
        // session.
        assertEquals(Arrays.asList("dispatched start", SessionManager.INTENT_SESSION_START + " 1", "observed start 1",
                "dispatched end", SessionManager.INTENT_SESSION_END + " 1", "observed end 1"), events);
        assertEquals(1, SessionStats.getSessionCount());
        // The session end time saved in the framework_session store; the default 0 stands for no
        // value written.
        assertTrue(HyperDataStore.createStore("framework_session").getLong("hs.app.session.last_session_end_time", 0) > 0);
    }
}
