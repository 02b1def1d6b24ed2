/*
 * Copies the consent state held by ConsentManager into each SDK that UniformConfig enables, one
 * private method per SDK, each reading the state afresh. The ad sync always sends a pair of codes,
 * while the other four forward only ACCEPTED or DECLINED and return without a call for any other
 * state. Four of the five SDK calls go through SafeRunner.runSafely with messages for a missing
 * library; the hyperdata sync calls AutopilotBridge directly.
 */
package net.vallara.uniform.gdpr;

import android.content.Context;

import net.vallara.AcbAds;
import net.vallara.apevent.AcbAPEvent;
import net.vallara.h5game.AcbH5GameManager;
import net.vallara.land.consent.ConsentManager;
import net.vallara.land.consent.ConsentState;
import net.vallara.land.utils.AppUtils.SafeRunner;
import net.vallara.land.utils.Logger;
import net.vallara.trident.AcbAPTrident;
import net.vallara.uniform.UniformConfig;
import net.vallara.uniform.appinfo.AutopilotBridge;

public class ConsentSynchronizer {

    /**
     * Each enabled feature is synced independently in a fixed order, and a disabled feature leaves
     * its SDK untouched; the ad sync runs when push is enabled.
     */
    public static void syncConsent (final UniformConfig config, final Context context) {
        if (config.isCustomerIdEnabled()) {
            syncHyperdataConsent(context);
        }

        if (config.isH5GameEnabled()) {
            syncH5GameConsent(context);
        }

        if (config.isApEventEnabled()) {
            syncApEventConsent(context);
        }

        if (config.isTridentEnabled()) {
            syncTridentConsent(context);
        }

        if (config.isPushEnabled()) {
            syncAdsConsent(context);
        }
    }

    /**
     * Builds two codes from the state: UNKNOWN gives gdprUser 6, otherwise 4 for a GDPR user and 5
     * for anyone else; gdprGranted is 1 for ACCEPTED, 2 for DECLINED and 3 for the rest. E.g. a
     * GDPR user who declined sends (4, 2), and a GDPR user in TO_BE_CONFIRMED sends (4, 3).
     */
    private static void syncAdsConsent (Context context) {
        final int gdprUser;
        final int gdprGranted;
        ConsentState consent = ConsentManager.getInstance(context).getConsentState();
        if (consent == ConsentState.UNKNOWN) {
            gdprUser = 6;
        } else if (GdprHelper.isGranted()) {
            gdprUser = 4;
        } else {
            gdprUser = 5;
        }
        if (consent == ConsentState.ACCEPTED) {
            gdprGranted = 1;
        } else if (consent == ConsentState.DECLINED) {
            gdprGranted = 2;
        } else {
            gdprGranted = 3;
        }
        // Both codes are final locals so the Runnable can capture them.
        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbAds.getInstance().setGdprInfo(gdprUser, gdprGranted);
                Logger.debug("HSGDPR", "AcbAds setGdprInfo->gdprUser=" + gdprUser + ", gdprGranted=" + gdprGranted);
            }
        }, "AcbAds not found", "AcbAds should be upgraded to support GDPR");
    }

    /**
     * UNKNOWN and TO_BE_CONFIRMED return before the bridge call, so only a definite choice is
     * forwarded.
     */
    private static void syncHyperdataConsent(Context context) {
        final boolean consentGranted;
        ConsentState consent = ConsentManager.getInstance(context).getConsentState();

        if (consent == ConsentState.ACCEPTED) {
            consentGranted = true;
        } else if (consent == ConsentState.DECLINED) {
            consentGranted = false;
        } else {
            return;
        }

        AutopilotBridge.setIsGdprConsentGranted(context, consentGranted);
    }

    private static void syncApEventConsent (Context context) {
        final boolean granted;
        ConsentState consent = ConsentManager.getInstance(context).getConsentState();

        if (consent == ConsentState.ACCEPTED) {
            granted = true;
        } else if (consent == ConsentState.DECLINED) {
            granted = false;
        } else {
            return;
        }

        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbAPEvent.setGdprConsentGranted(granted);
                Logger.debug("HSGDPR", "APEvent setGdprConsentGranted " + granted);
            }
        }, "libAPEvent not found", "");

    }

    /**
     * Same filtering as the other boolean syncs; context is final because the Runnable constructs
     * an AcbAPTrident with it before setting the flag.
     */
    private static void syncTridentConsent (final Context context) {
        final boolean granted;
        ConsentState consent = ConsentManager.getInstance(context).getConsentState();

        if (consent == ConsentState.ACCEPTED) {
            granted = true;
        } else if (consent == ConsentState.DECLINED) {
            granted = false;
        } else {
            return;
        }

        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                new AcbAPTrident(context);
                AcbAPTrident.setGdprConsentGranted(granted);
                Logger.debug("HSGDPR", "APEvent setGdprConsentGranted " + granted);
            }
        }, "libAPTrident not found", "");
    }

    private static void syncH5GameConsent (Context context) {
        final boolean granted;
        ConsentState consent = ConsentManager.getInstance(context).getConsentState();

        if (consent == ConsentState.ACCEPTED) {
            granted = true;
        } else if (consent == ConsentState.DECLINED) {
            granted = false;
        } else {
            return;
        }

        SafeRunner.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbH5GameManager.setGDPRConsentGranted(granted);
                Logger.debug("HSGDPR", "AcbH5Game setGdprConsentGranted " + granted);
            }
        }, "libAcbH5Game not found", "");
    }
}
