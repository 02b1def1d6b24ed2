package net.vallara.land.gdpr;

/**
 * The GDPR state as GdprStateListeners see it; one value per ConsentState, under the same name.
 */
public enum GdprState {
    UNKNOWN, TO_BE_CONFIRMED, ACCEPTED, DECLINED
}
