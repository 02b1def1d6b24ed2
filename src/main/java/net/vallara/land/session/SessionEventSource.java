package net.vallara.land.session;

/**
 * Base of the objects that learn of session starts and ends; once added to SessionDispatcher,
 * what a subclass notifies reaches every SessionListener.
 */
public abstract class SessionEventSource {
    private SessionDispatcher dispatcher;

    void attach(SessionDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected void notifySessionStart(SessionEvent event) {
        if (dispatcher != null) {
            dispatcher.dispatchSessionStart(new SessionInfo(event.getSessionId()));
        }
    }

    protected void notifySessionEnd(SessionEvent event) {
        if (dispatcher != null) {
            dispatcher.dispatchSessionEnd(new SessionInfo(event.getSessionId()));
        }
    }
}
