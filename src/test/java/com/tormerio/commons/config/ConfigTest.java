/*
 * Checks the config lifecycle that starts with the app. The land config first returns the asset
 * values; then a server fetch writes config-r.ya, replaces RequestPercentage and fires one change
 * notification. After the cached update time is reset to 0, a second fetch runs, and because the
 * server's file is unchanged the notification count stays at one.
 */
package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;
import net.vallara.uniform.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void configFromAssetsIsRefreshedFromTheServerAndNotDownloadedAgainWhileUnchanged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AtomicInteger changes = new AtomicInteger();
        // Change notifications are counted because the final assertion relies on there being
        // exactly one.
        NotificationCenter.addObserver(ConfigManager.NOTIFICATION_CONFIG_CHANGED, new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                changes.incrementAndGet();
            }
        });
        // Both asset files, read through the land config as the app reads it.
        net.vallara.land.config.ConfigManager landConfig = net.vallara.land.config.ConfigManager.getInstance();
        assertTrue(landConfig.getString("Application", "Connection", "Domain").startsWith("http://localhost:"));
        // -1 would be returned for a missing key, so 0 shows the asset value was read.
        assertEquals(0, landConfig.getInt(-1, "libRtot", "RequestPercentage"));

        // The first fetch is started by the app itself; the test only waits for its change
        // notification.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changes.get() > 0;
            }
        });
        // The server's config replaces the asset's 0 with 1000.
        assertEquals(1000, landConfig.getInt(-1, "libRtot", "RequestPercentage"));
        assertTrue(new File(app.getFilesDir(), "config-r.ya").exists());

        // As if the update interval had passed: the next fetch asks whether the file changed.
        final HyperStore cache = HyperDataStore.createStore("net.vallara.common.utils.AcbRemoteConfigUpdater_config-r.ya");
        // A last update time of 0 makes the update interval look elapsed, so fetch sends its
        // request instead of skipping it.
        cache.putLong("lastUpdateTime", 0);
        ConfigManager.getInstance().fetch();
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fetch writes a new lastUpdateTime when it completes, so a value above 0
                // marks the end of the second fetch.
                return cache.getLong("lastUpdateTime", 0) > 0;
            }
        });
        // Still one: the unchanged file produced no second change notification.
        assertEquals(1, changes.get());
    }
}
