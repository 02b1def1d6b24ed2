package net.vallara.uniform.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.consent.ConsentState;
import net.vallara.uniform.UniformResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void eeaUserIsDetectedAndTheConsentScreenRecordsTheChoice() {
        assertTrue(GdprHelper.isGranted());
        // MyApplication grants consent at start.
        assertEquals(ConsentState.ACCEPTED, ConsentStateProvider.getInstance().getConsentState());

        openConsentScreen().findViewById(UniformResources.ViewIds.button_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentState.DECLINED, ConsentStateProvider.getInstance().getConsentState());
        assertEquals(2, HyperDataStore.createStore("HSGdprConsent").getInt("GrantedState", 0));

        Activity screen = openConsentScreen();
        screen.findViewById(UniformResources.ViewIds.button_continue).performClick();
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GdprConsentReadActivity.class)
                .putExtra("alertStyle", AlertStyle.AGREE_STYLE.ordinal())
                .putExtra("url", "file:///android_asset/web/privacy_policy.html");
        Activity activity = Robolectric.buildActivity(GdprConsentReadActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
