package net.vallara.uniform;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.launch.LaunchInfoRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameworkStartTest {

    @Test
    public void startRunsThroughAndRecordsTheLaunch() {
        Context app = RuntimeEnvironment.getApplication();

        assertSame(app, AppContextHolder.getInstance().getContext());
        assertTrue(new File(app.getFilesDir(), "Migrate6.0Flag").exists());
        assertTrue(new File(app.getFilesDir(), "launchinfoupdateflag").exists());
        assertEquals(1, LaunchInfoRegistry.getInstance().getSource().getCurrentLaunchInfo().launchId);
        SharedPreferences launchInfo = app.getSharedPreferences(app.getPackageName() + "_launch_info", Context.MODE_PRIVATE);
        assertTrue(launchInfo.getString("hs.app.application.last_launch_info", "").contains("\"launchId\":1"));
        // GDPR ran: the user state is stored; the land config reads the framework config now.
        assertTrue(HyperDataStore.createStore("HSGdprConsent").contains("GdprUserState"));
        String rtotUrl = com.tormerio.commons.config.ConfigManager.getInstance().getString("libRtot", "BaseURL");
        assertTrue(rtotUrl.startsWith("http://localhost:"));
        assertEquals(rtotUrl, ConfigManager.getInstance().getString("libRtot", "BaseURL"));
    }
}
