/*
 * The user's consent state as consent providers report it.
 */
package net.vallara.land.consent;

public enum ConsentState {
    UNKNOWN, TO_BE_CONFIRMED, ACCEPTED, DECLINED
}
