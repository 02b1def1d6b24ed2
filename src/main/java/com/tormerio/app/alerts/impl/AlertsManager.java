package com.tormerio.app.alerts.impl;

/**
 * Shows alerts from AlertContracts providers. This app registers no alert provider, so starting
 * has nothing to set up.
 */
public class AlertsManager {

    public static void start() {
    }
}
