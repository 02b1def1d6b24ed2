package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class ConfigTest {

    @Test
    public void configFromAssetsIsRefreshedFromTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AtomicInteger changes = new AtomicInteger();
        NotificationCenter.addObserver(ConfigManager.NOTIFICATION_CONFIG_CHANGED, new NotificationObserver() {
            @Override
            public void onReceive(String name, DataBundle bundle) {
                changes.incrementAndGet();
            }
        });
        // Both asset files, read through the land config as the app reads it.
        net.vallara.land.config.ConfigManager landConfig = net.vallara.land.config.ConfigManager.getInstance();
        assertTrue(landConfig.getString("Application", "Connection", "Domain").startsWith("http://localhost:"));
        assertEquals(0, landConfig.getInt(-1, "libRtot", "RequestPercentage"));

        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changes.get() > 0;
            }
        });

        assertEquals(1000, landConfig.getInt(-1, "libRtot", "RequestPercentage"));
        assertTrue(new File(app.getFilesDir(), "config-r.ya").exists());
    }
}
