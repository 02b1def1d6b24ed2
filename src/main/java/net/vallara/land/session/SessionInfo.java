package net.vallara.land.session;

/**
 * The session a SessionListener is told about.
 */
public class SessionInfo {
    private final int sessionId;

    public SessionInfo(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
