/*
 * Holds one process-wide count in a static AtomicInteger that callers raise and lower; decrement
 * does nothing at zero or below, and isActive reports whether the count is positive.
 */
package com.telvavo.workoutwoman.weightloss.common;

import java.util.concurrent.atomic.AtomicInteger;

public class ActiveCounter {
    private static AtomicInteger counter = new AtomicInteger(0);

    public static int get() {
        return counter.get();
    }

    public static void increment() {
        counter.getAndIncrement();
    }

    public static void decrement() {
        if (counter.get() <= 0) {
            return;
        }
        counter.getAndDecrement();
    }

    public static boolean isActive() {
        return get() > 0;
    }


}
