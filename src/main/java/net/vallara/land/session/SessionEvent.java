package net.vallara.land.session;

/**
 * A session start or end as a SessionEventSource reports it.
 */
public class SessionEvent {
    private final int sessionId;

    public SessionEvent(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
