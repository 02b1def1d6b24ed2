/*
 * Checks that an activity named in the config's session blacklist starts no session, while an app
 * activity outside it does. A custom application installs a config source holding the blacklist
 * before the app's own onCreate, so sessions already see it when they set up.
 */
package net.vallara.uniform.session;

import android.content.Intent;
import android.os.Looper;

import com.telvavo.workoutwoman.weightloss.MyApplication;
import com.telvavo.workoutwoman.weightloss.SettingsActivity;

import net.vallara.land.config.ConfigManager;
import net.vallara.land.config.ConfigSourceBase;
import net.vallara.uniform.gdpr.GdprConsentReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = SessionBlacklistTest.BlacklistApplication.class)
public class SessionBlacklistTest {

    /**
     * The app, with a config whose session blacklist (System.SessionConfig.Blacklist) names the
     * consent screen when sessions set up.
     */
    public static class BlacklistApplication extends MyApplication {
        @Override
        public void onCreate() {
            // This must come before super.onCreate(), where sessions set up; set afterwards, the
            // blacklist would not be in place when they do.
            ConfigManager.getInstance().setSource(new ConfigSourceBase() {
                @Override
                public Map<String, ?> getConfigMap() {
                    // Nested maps follow the path System.SessionConfig.Blacklist, whose value is a
                    // list holding the consent activity's full class name.
                    return Collections.singletonMap("System", Collections.singletonMap("SessionConfig",
                            Collections.singletonMap("Blacklist", Collections.singletonList(GdprConsentReadActivity.class.getName()))));
                }
            });
            super.onCreate();
        }
    }

    @Test
    public void blacklistedActivityStartsNoSession() {
        Intent consent = new Intent(RuntimeEnvironment.getApplication(), GdprConsentReadActivity.class)
                .putExtra("url", "file:///android_asset/web/privacy_policy.html");
        Robolectric.buildActivity(GdprConsentReadActivity.class, consent).setup();
        // Runs work posted to the main looper, so a session start that was only queued would show
        // up before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionManager.getInstance().isSessionStarted());

        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Asserted without idling: setting up an activity outside the blacklist is expected to
        // mark the session started at once.
        assertTrue(SessionManager.getInstance().isSessionStarted());
    }
}
