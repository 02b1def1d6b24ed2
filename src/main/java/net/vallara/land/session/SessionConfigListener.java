package net.vallara.land.session;

/**
 * Registered with SessionConfig by the session manager.
 */
public interface SessionConfigListener {
}
