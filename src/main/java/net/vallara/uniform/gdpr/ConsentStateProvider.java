/*
 * Singleton that exposes GdprManager's consent state through AbstractConsentProvider. Its
 * constructor subscribes to GdprManager, so each change GdprManager posts on the main thread is
 * forwarded through notifyConsentStateChanged. getConsentState reads GdprManager live rather than
 * keeping a copy.
 */
package net.vallara.uniform.gdpr;

import net.vallara.land.consent.AbstractConsentProvider;
import net.vallara.land.consent.ConsentState;
import net.vallara.land.consent.ConsentStateListener;

public class ConsentStateProvider extends AbstractConsentProvider {

    public static ConsentStateProvider getInstance() {
        return ConsentStateProvider.ProviderHolder.instance;
    }

    private ConsentStateProvider() {
        GdprManager.getInstance().addListener(new ConsentStateListener() {
            @Override
            public void onConsentStateChanged(ConsentState previous, ConsentState current) {
                ConsentStateProvider.this.notifyConsentStateChanged(previous, current);
            }
        });
    }

    @Override
    public ConsentState getConsentState() {
        return GdprManager.getInstance().getConsentState();
    }

    /**
     * The holder class defers construction until the first getInstance call.
     */
    private static class ProviderHolder {
        private static ConsentStateProvider instance = new ConsentStateProvider();
    }
}
