/*
 * Callbacks a consent screen fires when the user accepts or declines.
 */
package net.vallara.uniform.gdpr;

public interface ConsentListener {
    void onConsentAccepted();
    void onConsentDeclined();
}
