package com.tormerio.remoteconfig;

import android.content.Context;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;
import net.vallara.uniform.KeyedApplication;
import net.vallara.uniform.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class RemoteConfigUpdaterTest {

    @Test
    public void unchangedRemoteConfigIsNotDownloadedAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String url = com.tormerio.commons.config.ConfigManager.getInstance().getString("libCommons", "RemoteConfig", "URL");
        File local = new File(app.getFilesDir(), "conditional.json");
        RemoteConfigUpdater updater = new RemoteConfigUpdater(app, "conditional", url, local.getPath());
        final AtomicInteger updates = new AtomicInteger();
        updater.setUpdateListener(new RemoteConfigUpdater.UpdateListener() {
            @Override
            public void onUpdated(RemoteConfigUpdater updater) {
                updates.incrementAndGet();
            }
        });
        final HyperStore cache = HyperDataStore.createStore("net.vallara.common.utils.AcbRemoteConfigUpdater_conditional");

        updater.start();
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates.get() == 1;
            }
        });
        // As if the update interval had passed: the next fetch asks whether the file changed.
        cache.putLong("lastUpdateTime", 0);
        updater.start();
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getLong("lastUpdateTime", 0) > 0;
            }
        });

        assertEquals(1, updates.get());
    }
}
