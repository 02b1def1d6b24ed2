/*
 * Process-wide singleton in which the registered consent provider answers getConsentState. A
 * listener attached to that provider converts each change to GdprState by name and then calls
 * every GdprStateListener.
 */
package net.vallara.land.gdpr;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.land.consent.AbstractConsentProvider;
import net.vallara.land.consent.ConsentState;
import net.vallara.land.consent.ConsentStateListener;

/**
 * Holds the consent provider the GDPR state is read from and passes each of its changes on to the
 * GdprStateListeners.
 */
public class GdprStateManager {
    private AbstractConsentProvider provider;
    private final List<GdprStateListener> listeners = new CopyOnWriteArrayList<>();

    private GdprStateManager() {
    }

    /**
     * The context is not used; every call returns the same instance.
     */
    public static GdprStateManager getInstance(Context context) {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Makes the provider the source of the state.
     */
    public void addListener(AbstractConsentProvider provider) {
        // A later call replaces the provider that getConsentState reads, but the listener attached
        // to an earlier provider stays, so that provider's changes are still forwarded.
        this.provider = provider;
        provider.addListener(new ConsentStateListener() {
            @Override
            public void onConsentStateChanged(ConsentState previous, ConsentState current) {
                for (GdprStateListener listener : listeners) {
                    // valueOf matches by name, so it works while both enums share all four names;
                    // a null state throws NullPointerException.
                    listener.onGDPRStateChanged(GdprState.valueOf(previous.name()), GdprState.valueOf(current.name()));
                }
            }
        });
    }

    public void addListener(GdprStateListener listener) {
        listeners.add(listener);
    }

    public ConsentState getConsentState() {
        // Read once into a local, so the null check and the call use the same provider.
        AbstractConsentProvider current = provider;
        return current == null ? ConsentState.UNKNOWN : current.getConsentState();
    }

    private static class InstanceHolder {
        private static final GdprStateManager INSTANCE = new GdprStateManager();
    }
}
