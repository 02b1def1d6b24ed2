/*
 * Receives the SessionInfo built from each reported SessionEvent's id.
 */
package net.vallara.land.session;

public interface SessionListener {
    void onSessionStart(SessionInfo sessionInfo);

    void onSessionEnd(SessionInfo sessionInfo);
}
