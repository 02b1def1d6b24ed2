package com.tormerio.commons.utils;

/**
 * Set-up of the remote services before the config loads. This app uses none beyond the remote
 * config, which ConfigManager sets up itself.
 */
public class RemoteSetup {

    public static void init() {
    }
}
