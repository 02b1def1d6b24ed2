package net.vallara.uniform.session;

import android.os.Looper;

import com.tormerio.app.framework.activity.FrameworkActivity;

import net.vallara.land.config.ConfigManager;
import net.vallara.land.config.ConfigSourceBase;
import net.vallara.uniform.KeyedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = SessionBlacklistTest.BlacklistApplication.class)
public class SessionBlacklistTest {

    public static class PopupActivity extends FrameworkActivity {
    }

    /**
     * Gives the session blacklist (System.SessionConfig.Blacklist) the config holds when sessions
     * set up.
     */
    public static class BlacklistApplication extends KeyedApplication {
        @Override
        public void onCreate() {
            ConfigManager.getInstance().setSource(new ConfigSourceBase() {
                @Override
                public Map<String, ?> getConfigMap() {
                    return Collections.singletonMap("System", Collections.singletonMap("SessionConfig",
                            Collections.singletonMap("Blacklist", Collections.singletonList(PopupActivity.class.getName()))));
                }
            });
            super.onCreate();
        }
    }

    @Test
    public void blacklistedActivityStartsNoSession() {
        Robolectric.buildActivity(PopupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionManager.getInstance().isSessionStarted());

        Robolectric.buildActivity(FrameworkActivity.class).setup();
        assertTrue(SessionManager.getInstance().isSessionStarted());
    }
}
