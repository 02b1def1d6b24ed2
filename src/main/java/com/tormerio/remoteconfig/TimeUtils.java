package com.tormerio.remoteconfig;

public class TimeUtils {

    /**
     * A time given in seconds since the epoch (below 10^11, i.e. before the year 5138 in seconds)
     * is turned into milliseconds; a time already in milliseconds is returned as it is.
     */
    public static long normalizeMillis(long time) {
        return time < 100000000000L ? time * 1000 : time;
    }
}
