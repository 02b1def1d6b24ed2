/*
 * Checks what the application start leaves behind under Robolectric: the context holder, the
 * migration and launch flag files, launch id 1 in the launch store, a config value shared by both
 * ConfigManagers, and a started keep-alive service. Two GDPR tests follow. With German locale
 * qualifiers isGranted is true and the consent screen's buttons switch the state between declined
 * and accepted; with the default qualifiers isGranted is false and the state stays accepted.
 */
package net.vallara.uniform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tormerio.device.permanent.PermanentService;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.consent.ConsentState;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.launch.LaunchInfoRegistry;
import net.vallara.uniform.appinfo.AppVersionUtils;
import net.vallara.uniform.gdpr.AlertStyle;
import net.vallara.uniform.gdpr.ConsentStateProvider;
import net.vallara.uniform.gdpr.GdprConsentReadActivity;
import net.vallara.uniform.gdpr.GdprHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MyApplication's start through the framework (UniformApplication -> UniformManager), and the
 * GDPR state it sets up with the consent screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkStartTest {

    @Test
    public void startRunsThroughAndRecordsTheLaunch() {
        Application app = RuntimeEnvironment.getApplication();

        // assertSame requires the holder to keep the application object itself, not another
        // context.
        assertSame(app, AppContextHolder.getInstance().getContext());
        assertTrue(new File(app.getFilesDir(), "Migrate6.0Flag").exists());
        assertTrue(new File(app.getFilesDir(), "launchinfoupdateflag").exists());
        // Launch id 1 marks the first launch in the fresh app data of each test.
        assertEquals(1, LaunchInfoRegistry.getInstance().getSource().getCurrentLaunchInfo().launchId);
        // Version names are compared by value, also from major version 3 on.
        assertTrue(AppVersionUtils.parseVersion("3.0.0") > AppVersionUtils.parseVersion("2.9.9"));
        // Launch info is kept in shared preferences named after the package with "_launch_info"
        // appended.
        SharedPreferences launchInfo = app.getSharedPreferences(app.getPackageName() + "_launch_info", Context.MODE_PRIVATE);
        // The stored value is JSON text, so the launch id is matched as a fragment.
        assertTrue(launchInfo.getString("hs.app.application.last_launch_info", "").contains("\"launchId\":1"));
        // The land config reads the framework config now.
        String rtotUrl = com.tormerio.commons.config.ConfigManager.getInstance().getString("libRtot", "BaseURL");
        assertTrue(rtotUrl.startsWith("http://localhost:"));
        // Both ConfigManagers must return the same string for the same keys.
        assertEquals(rtotUrl, ConfigManager.getInstance().getString("libRtot", "BaseURL"));
        // The keep-alive service, declared in the manifest, is started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PermanentService.class.getName(), service.getComponent().getClassName());
        // Resolving the intent shows that the manifest declares the service.
        assertNotNull(app.getPackageManager().resolveService(service, 0));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void eeaUserIsDetectedAndTheConsentScreenRecordsTheChoice() {
        // With the region set to DE by the qualifiers, isGranted is true, while the default region
        // in the last test gives false.
        assertTrue(GdprHelper.isGranted());
        // MyApplication grants consent at start.
        assertEquals(ConsentState.ACCEPTED, ConsentStateProvider.getInstance().getConsentState());

        openConsentScreen().findViewById(UniformResources.ViewIds.button_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentState.DECLINED, ConsentStateProvider.getInstance().getConsentState());
        // GrantedState 2 stands for declined here and 1 for accepted below.
        assertEquals(2, HyperDataStore.createStore("HSGdprConsent").getInt("GrantedState", 0));

        // A second screen is built to record the opposite choice.
        Activity screen = openConsentScreen();
        screen.findViewById(UniformResources.ViewIds.button_continue).performClick();
        // Continue both records acceptance and finishes the screen.
        assertTrue(screen.isFinishing());
        assertEquals(ConsentState.ACCEPTED, ConsentStateProvider.getInstance().getConsentState());
        assertEquals(1, HyperDataStore.createStore("HSGdprConsent").getInt("GrantedState", 0));
    }

    @Test
    public void userOutsideEeaIsNoGdprUser() {
        assertFalse(GdprHelper.isGranted());
        assertEquals(ConsentState.ACCEPTED, ConsentStateProvider.getInstance().getConsentState());
    }

    private static Activity openConsentScreen() {
        // alertStyle is passed as the enum's ordinal, and the url points to a page bundled in the
        // assets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GdprConsentReadActivity.class)
                .putExtra("alertStyle", AlertStyle.AGREE_STYLE.ordinal())
                .putExtra("url", "file:///android_asset/web/privacy_policy.html");
        Activity activity = Robolectric.buildActivity(GdprConsentReadActivity.class, intent).setup().get();
        // Running the main looper lets tasks posted during setup finish before any button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
