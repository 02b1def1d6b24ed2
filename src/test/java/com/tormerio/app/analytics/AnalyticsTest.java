package com.tormerio.app.analytics;

import net.vallara.uniform.KeyedApplication;
import net.vallara.uniform.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class AnalyticsTest {

    @Test
    public void eventsReachTheirProviders() throws Exception {
        RecordingProviders.register(RuntimeEnvironment.getApplication());

        AnalyticsFacade.logEvent("Workout_Begin", "type", "abs");
        AnalyticsTracker.logEventToAppsFlyer("lib_workout_begin");
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RecordingProviders.calls.contains("flurry METHOD_LOG_EVENT Workout_Begin")
                        && RecordingProviders.calls.contains("appsflyer lib_workout_begin");
            }
        });
    }
}
