/*
 * Fans session starts and ends out to listeners: a SessionEventSource is attached to the single
 * dispatcher, and its notify calls reach dispatchSessionStart or dispatchSessionEnd, which call
 * every registered SessionListener in the order added.
 */
package net.vallara.land.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the session starts and ends of every added SessionEventSource to every SessionListener,
 * on the thread the source reports them.
 */
public class SessionDispatcher {
    /**
     * Copy-on-write so a listener can be added while a dispatch iterates; that loop keeps the list
     * as it was.
     */
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

    private SessionDispatcher() {
    }

    public static SessionDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void addListener(SessionEventSource source) {
        source.attach(this);
    }

    void dispatchSessionStart(SessionInfo sessionInfo) {
        for (SessionListener listener : listeners) {
            listener.onSessionStart(sessionInfo);
        }
    }

    void dispatchSessionEnd(SessionInfo sessionInfo) {
        for (SessionListener listener : listeners) {
            listener.onSessionEnd(sessionInfo);
        }
    }

    private static class InstanceHolder {
        private static final SessionDispatcher INSTANCE = new SessionDispatcher();
    }
}
