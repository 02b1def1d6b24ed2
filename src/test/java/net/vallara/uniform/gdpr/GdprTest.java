package net.vallara.uniform.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.consent.ConsentState;
import net.vallara.uniform.KeyedApplication;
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
@Config(application = KeyedApplication.class)
public class GdprTest {

    @Test
    public void userOutsideEeaIsAcceptedAndConsentScreenRecordsTheChoice() {
        assertFalse(GdprHelper.isGranted());
        assertEquals(ConsentState.ACCEPTED, ConsentStateProvider.getInstance().getConsentState());

        Activity declined = openConsentScreen();
        declined.findViewById(UniformResources.ViewIds.button_no).performClick();
        assertTrue(declined.isFinishing());
        assertEquals(2, HyperDataStore.createStore("HSGdprConsent").getInt("GrantedState", 0));

        Activity accepted = openConsentScreen();
        accepted.findViewById(UniformResources.ViewIds.button_continue).performClick();
        assertEquals(1, HyperDataStore.createStore("HSGdprConsent").getInt("GrantedState", 0));
    }

    private static Activity openConsentScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GdprConsentReadActivity.class)
                .putExtra("alertStyle", AlertStyle.AGREE_STYLE.ordinal())
                .putExtra("url", "file:///android_asset/privacy.html");
        Activity activity = Robolectric.buildActivity(GdprConsentReadActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
