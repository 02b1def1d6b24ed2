package net.vallara.land.consent;

import android.content.Context;

import net.vallara.land.gdpr.GdprStateManager;

/**
 * Reads the consent state from the provider registered with GdprStateManager; UNKNOWN while none
 * is registered.
 */
public class ConsentManager {
    private final Context context;

    private ConsentManager(Context context) {
        this.context = context;
    }

    public static ConsentManager getInstance(Context context) {
        return new ConsentManager(context);
    }

    public ConsentState getConsentState() {
        return GdprStateManager.getInstance(context).getConsentState();
    }
}
