/*
 * Checks under Robolectric, with the real application started, that analytics events leave the app
 * through the framework's content providers. The first test confirms that the start hit was logged
 * and that the manifest maps both provider authorities to the framework classes. It then swaps in
 * recording providers, taps a settings row and waits until both the click event and an AppsFlyer
 * conversion event reach Flurry. The second test writes a remote config allow-list, reloads the
 * config and checks which of four events reach the AppsFlyer provider.
 */
package com.tormerio.app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.SettingsActivity;
import com.tormerio.commons.config.ConfigManager;

import net.vallara.uniform.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void appEventReachesTheFlurryProvider() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's start, with the shipped config's analytics keys, sends its launch hit.
        boolean startHit = false;
        // Every log line under the tag is scanned, and |= keeps the flag true once any line
        // carries both the tracking id and the start category, so the order of lines does not
        // matter.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            startHit |= item.msg.contains("tid=UA-PLACEHOLDER-1") && item.msg.contains("&ec=ApplicationStart");
        }
        assertTrue(startHit);
        PackageManager packages = app.getPackageManager();
        // The authority is resolved through the manifest, not through the recording classes, so
        // this check has to come before register installs them.
        assertEquals(FlurryProvider.class.getName(),
                packages.resolveContentProvider(app.getPackageName() + ".framework_flurry", 0).name);
        assertEquals(AppsFlyerEventProvider.class.getName(),
                packages.resolveContentProvider(app.getPackageName() + ".framework_appsFlyerEvent", 0).name);
        // From here on, events land in RecordingProviders.calls, which register has just emptied.
        RecordingProviders.register(app);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tapping this row is expected to log Settings_Calender through the Flurry provider.
        settings.findViewById(R.id.layout_calender).performClick();
        // The events are recorded only after the click returns, so the test polls the recorded
        // calls instead of checking them at once.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first activity also started AppsFlyer, whose conversion answer is an event.
                return RecordingProviders.calls.contains("flurry METHOD_LOG_EVENT Settings_Calender")
                        && RecordingProviders.calls.contains("flurry METHOD_LOG_EVENT Appsflyer_onInstallConversionFailure");
            }
        });
    }

    @Test
    public void onlyLibEventsAndTheFirstEightListedEventsReachAppsFlyer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RecordingProviders.register(app);
        // A downloaded remote config with the allow-list, loaded again.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "config-r.ya"))) {
            // Nine names are listed, and the test name says only the first eight count, so e9
            // falls outside the allow-list.
            writer.write("{\"libCommons\":{\"Analytics\":{\"FlyerEvents\":[\"e1\",\"e2\",\"e3\",\"e4\",\"e5\",\"e6\",\"e7\",\"e8\",\"e9\"]}}}");
        }
        // Loading the written file again puts the allow-list in force before any event is logged.
        ConfigManager.getInstance().init(app, "config-r.ya");

        // Traced through the list: e9 is ninth and dropped, other is unlisted and dropped, e2
        // passes, and lib_last passes as a lib event.
        for (String event : new String[]{"e9", "other", "e2", "lib_last"}) {
            AnalyticsTracker.logEventToAppsFlyer(event);
        }
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // lib_last is logged last, so once it is recorded the earlier events have had
                // their turn.
                return RecordingProviders.calls.contains("appsflyer lib_last");
            }
        });

        // Exact list equality also proves that nothing else reached the provider and that the
        // order was kept.
        assertEquals(Arrays.asList("appsflyer e2", "appsflyer lib_last"), RecordingProviders.calls);
    }
}
