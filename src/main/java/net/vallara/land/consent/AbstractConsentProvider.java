package net.vallara.land.consent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of the user's consent state; subclasses report each change through
 * notifyConsentStateChanged, which passes it to every listener added here.
 */
public abstract class AbstractConsentProvider {
    private final List<ConsentStateListener> listeners = new CopyOnWriteArrayList<>();

    public abstract ConsentState getConsentState();

    public void addListener(ConsentStateListener listener) {
        listeners.add(listener);
    }

    protected void notifyConsentStateChanged(ConsentState previous, ConsentState current) {
        for (ConsentStateListener listener : listeners) {
            listener.onConsentStateChanged(previous, current);
        }
    }
}
