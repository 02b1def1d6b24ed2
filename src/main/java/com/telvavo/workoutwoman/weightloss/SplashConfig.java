/*
 * Holds the splash time, read once at class load from the Application/SplashTime config key, with
 * 3500 as the fallback.
 */
package com.telvavo.workoutwoman.weightloss;

import net.vallara.land.config.ConfigManager;

public class SplashConfig {

    public static final long splashTime = ConfigManager.getInstance().getInt(3500, "Application", "SplashTime");

}
