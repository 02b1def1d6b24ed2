package com.tormerio.app.analytics;

import android.content.Context;

import com.tormerio.commons.config.ConfigManager;

import net.vallara.uniform.KeyedApplication;
import net.vallara.uniform.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class AppsFlyerAllowListTest {

    @Test
    public void onlyLibEventsAndTheFirstEightListedEventsAreSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RecordingProviders.register(app);
        // A downloaded remote config with the allow-list, loaded again.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "config-r.ya"))) {
            writer.write("{\"libCommons\":{\"Analytics\":{\"FlyerEvents\":[\"e1\",\"e2\",\"e3\",\"e4\",\"e5\",\"e6\",\"e7\",\"e8\",\"e9\"]}}}");
        }
        ConfigManager.getInstance().init(app, "config-r.ya");

        for (String event : new String[]{"e9", "other", "e2", "lib_last"}) {
            AnalyticsTracker.logEventToAppsFlyer(event);
        }
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RecordingProviders.calls.contains("appsflyer lib_last");
            }
        });

        assertEquals(Arrays.asList("appsflyer e2", "appsflyer lib_last"), RecordingProviders.calls);
    }
}
