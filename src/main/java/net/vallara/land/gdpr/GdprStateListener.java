/*
 * Receives each GDPR state change, old state first, then new.
 */
package net.vallara.land.gdpr;

public interface GdprStateListener {
    void onGDPRStateChanged(GdprState oldState, GdprState newState);
}
