package com.telvavo.workoutwoman.weightloss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

import org.robolectric.RuntimeEnvironment;

/**
 * What the framework does at start-up for the data layer (UniformManager installs the context
 * supplier, so ConfigManager reads assets/config.json), and a wait on the main looper where the
 * requests' callbacks land.
 */
public class DataTestSupport {

    public static void init() {
        AppContextHolder.getInstance().setProvider(RuntimeEnvironment::getApplication);
        Logger.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper until the condition holds, at most 15 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
