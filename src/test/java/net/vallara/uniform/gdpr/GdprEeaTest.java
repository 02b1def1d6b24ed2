package net.vallara.uniform.gdpr;

import android.os.Looper;

import net.vallara.land.consent.ConsentState;
import net.vallara.uniform.KeyedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class, qualifiers = "de-rDE")
public class GdprEeaTest {

    @Test
    public void userInEeaMustConfirmConsent() {
        assertTrue(GdprHelper.isGranted());
        assertEquals(ConsentState.TO_BE_CONFIRMED, ConsentStateProvider.getInstance().getConsentState());

        GdprHelper.setGranted(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentState.DECLINED, ConsentStateProvider.getInstance().getConsentState());
    }
}
