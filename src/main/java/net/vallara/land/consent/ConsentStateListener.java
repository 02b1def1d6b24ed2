/*
 * Receives each consent change with the state before and after it.
 */
package net.vallara.land.consent;

public interface ConsentStateListener {
    void onConsentStateChanged(ConsentState previous, ConsentState current);
}
