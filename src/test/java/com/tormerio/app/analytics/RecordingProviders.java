/*
 * Provides test doubles for the two framework analytics providers. Each subclass appends a
 * "provider event" line to the shared calls list and then delegates to the real provider, and
 * register creates both under the authorities the manifest uses.
 */
package com.tormerio.app.analytics;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework's two analytics providers, registered under their authorities as the manifest
 * registers them, each noting the calls it answers.
 */
class RecordingProviders {

    /**
     * CopyOnWriteArrayList lets provider calls add entries while a test's polling reads the list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    public static class Flurry extends FlurryProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // With null extras only the method name is recorded, followed by a trailing space.
            calls.add("flurry " + method + " " + (extras == null ? "" : extras.getString("EXTRA_EVENT_ID")));
            return super.call(method, arg, extras);
        }
    }

    public static class AppsFlyer extends AppsFlyerEventProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only the event id is recorded, giving entries such as "appsflyer e2".
            calls.add("appsflyer " + extras.getString("EXTRA_EVENT_ID"));
            return super.call(method, arg, extras);
        }
    }

    static void register(Context context) {
        // Clearing first means each test sees only the calls made after it registers.
        calls.clear();
        Robolectric.buildContentProvider(Flurry.class).create(context.getPackageName() + ".framework_flurry");
        Robolectric.buildContentProvider(AppsFlyer.class).create(context.getPackageName() + ".framework_appsFlyerEvent");
    }
}
