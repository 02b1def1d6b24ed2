package com.tormerio.app.testAlert;

/**
 * Test alerts for QA builds. This app defines none, so starting has nothing to set up.
 */
public class TestAlertManager {

    private static final TestAlertManager instance = new TestAlertManager();

    public static TestAlertManager getInstance() {
        return instance;
    }

    public void start() {
    }
}
