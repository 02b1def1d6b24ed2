/*
 * Forwards analytics events to in-app content providers, but only while the user has accepted
 * consent. The three logEvent overloads all end in the map form, which posts a Bundle for the
 * Flurry provider URI to one background HandlerThread, so events leave the caller's thread and are
 * handled in the order they were posted. logEventToAppsFlyer first checks the id against an
 * allow-list in config, snapshots its parameters, then posts per-parameter events for the
 * AppsFlyer provider URI on the same thread. Session start and stop and the Google Analytics path
 * run synchronously on the caller's thread.
 */
package com.tormerio.app.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tormerio.app.analytics.google.GoogleAnalyticsTracker;
import com.tormerio.app.framework.AppInfoProvider;
import com.tormerio.app.framework.AppManager;
import net.vallara.land.utils.AppInfo;
import com.tormerio.commons.config.ConfigManager;
import net.vallara.uniform.appinfo.ContentCaller;
import net.vallara.land.utils.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Shared by every posted task; with a single thread behind it, posted events run one at a time
     * in posting order.
     */
    private final static Handler handler;

    static {
        // Started once when the class loads and never quit here, so its looper lives as long as
        // the process.
        HandlerThread thread = new HandlerThread("framework.Analytics", 0);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Users who accepted consent start a Flurry session and other users stop one, each only in the
     * main process.
     */
    public static void trackSession() {
        Context context = AppManager.getInstance().getContext();
        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance();
        if (appInfoProvider.isConsentAccepted()) {
            if (AppInfo.isMainProcess(context)) {
                startSession();
            }
        } else {
            if (AppInfo.isMainProcess(context)) {
                stopSession();
            }
        }
    }

    /**
     * Checks consent before calling the provider; the call runs synchronously on the caller's
     * thread.
     */
    public static void startSession() {
        if (!isEnabled()) {
            return;
        }
        ContentCaller.callProvider(AppManager.getInstance().getContext(), AnalyticsTracker.getFlurryUri(AppManager.getInstance().getContext()), "METHOD_START", null, null);
    }

    public static void stopSession() {
        ContentCaller.callProvider(AppManager.getInstance().getContext(), AnalyticsTracker.getFlurryUri(AppManager.getInstance().getContext()), "METHOD_STOP", null, null);
    }

    public static void logEvent(String eventName) {
        if (!isEnabled()) {
            return;
        }

        // Goes through the map overload with an empty HashMap, so the event still carries a
        // Serializable value.
        logEvent(eventName, new HashMap<String, String>());
    }

    public static void logEvent(String eventName, String... keyValues) {
        if (!isEnabled()) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        if (keyValues != null) {
            int length = keyValues.length;
            // A trailing key with no value is dropped: ("country", "CHN", "daily") gives length 2
            // and the map {country=CHN}.
            if (length % 2 != 0) {
                length--;
            }
            for (int i = 0; i < length; ++i) {
                // The pre-increment reads the value and also moves i past it, so each loop turn
                // consumes one key-value pair; a repeated key keeps its last value.
                map.put(keyValues[i], keyValues[++i]);
            }
        }

        logEvent(eventName, map);
    }

    public static void logEvent(final String eventName, final Map<String, String> eventValue) {
        if (!isEnabled()) {
            return;
        }

        // The Bundle is built and sent on the handler thread; eventValue is captured by reference,
        // so changes the caller makes before the task runs are seen by it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_EVENT_ID", eventName);
                // The provider reads the value back with getSerializable, so only Serializable
                // maps are sent; any other map is dropped, and in debuggable builds the failing
                // assertion throws on the handler thread.
                if (eventValue instanceof Serializable) {
                    bundle.putSerializable("EXTRA_EVENT_VALUE", (Serializable) eventValue);
                    ContentCaller.callProvider(AppManager.getInstance().getContext(), AnalyticsTracker.getFlurryUri(AppManager.getInstance().getContext()), "METHOD_LOG_EVENT", null, bundle);
                } else {
                    if (Logger.isDebuggable()) {
                        Assert.assertTrue("Arg 2 eventValue map must be instanceof Serializable. (Event: " + eventName + ")", false);
                    }
                }
            }
        });
    }

    public static void logEventWithParams(final String category, final String action, final String label, final String eventName,
                                          final Long value, final Map<Integer, String> stringValues, final Map<Integer, Float> floatValues) {
        if (!isEnabled()) {
            return;
        }

        // Sent directly on the caller's thread, not through the handler.
        GoogleAnalyticsTracker.getInstance().sendEvent(eventName, category, action, label, value, stringValues, floatValues);
    }

    public static void logEventToAppsFlyer(String eventId) {
        logEventToAppsFlyer(eventId, null);
    }

    public static void logEventToAppsFlyer(final String eventId, Map<String, Object> eventValue) {
        if (!isEnabled()) {
            return;
        }

        // Ids starting with lib_ skip the allow-list; eventId must be non-null here because
        // startsWith is called on it.
        if (!eventId.startsWith("lib_")) {
            List<String> list = ConfigManager.getInstance().getList("libCommons", "Analytics", "FlyerEvents");
            boolean invalid = false;
            if (list == null || list.isEmpty()) {
                invalid = true;
                if (Logger.isDebuggable()) {
                    String message = "Please add config 'libCommons.Analytics.FlyerEvents' before call logEventToAppsFlyer('" + eventId + "').";
                    Logger.debug("AppsFlyerEvent", message);
                    Assert.assertTrue(message, false);
                }
            } else {
                // count ends as the id's index in the list, or as list.size() when the id is
                // absent.
                int count = 0;
                for (String str: list) {
                    if (TextUtils.equals(eventId, str)) {
                        break;
                    }
                    count++;
                }

                // Only the first eight entries are usable: in a ten-item list, an id at index 8
                // gives count 8 and is rejected, and a missing id gives count 10 and is rejected
                // as unlisted.
                if (count >= list.size()) {
                    invalid = true;
                    if (Logger.isDebuggable()) {
                        Logger.debug("AppsFlyerEvent", "logEventToAppsFlyer('" + eventId + "') failed. Please add '" + eventId + "' to config 'libCommons.Analytics.FlyerEvents'.");
                    }
                } else if (count >= 8) {
                    invalid = true;
                    if (Logger.isDebuggable()) {
                        Logger.debug("AppsFlyerEvent", "logEventToAppsFlyer('" + eventId + "') failed. Max size of config 'libCommons.Analytics.FlyerEvents' is 8.");
                    }
                }
            }

            if (invalid) {
                return;
            }
        }

        // Snapshot taken on the caller's thread, so later changes to the caller's map do not reach
        // the posted task; a null map becomes an empty one.
        final Map<String, Object> copy = new HashMap<>();
        if (eventValue != null) {
            copy.putAll(eventValue);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(eventId)) {
                    Logger.debugDefault("event name is empty!");
                    return;
                }

                if (copy != null && !copy.isEmpty()) {
                    // Each parameter becomes its own event named eventId_key_value, yet every
                    // event carries the whole map: id buy with {level=3, mode=""} sends
                    // buy_level_3 and buy_mode, each with both entries.
                    for (Map.Entry<String, Object> entry: copy.entrySet()) {
                        String name = eventId;
                        if (!TextUtils.isEmpty(entry.getKey())) {
                            name += "_" + entry.getKey();
                        }
                        Object value = entry.getValue();
                        if (value != null && !TextUtils.isEmpty(value.toString())) {
                            name += "_" + entry.getValue();
                        }

                        Logger.debugDefault("event name = " + name);
                        Logger.debug("AppsFlyerPublisher", name + ": " + new JSONObject(copy));
                        sendAppsFlyerEvent(name, copy);
                    }
                } else {
                    Logger.debugDefault("event name = " + eventId);
                    Logger.debug("AppsFlyerPublisher", eventId);
                    // With no parameters, one event is sent with a null value.
                    sendAppsFlyerEvent(eventId, null);
                }
            }
        });
    }

    private static void sendAppsFlyerEvent(String eventId, Map<String, Object> eventValue) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_EVENT_ID", eventId);
        // A null map is stored as a null extra, which the receiving side reads back as null.
        bundle.putSerializable("EXTRA_EVENT_VALUE", (Serializable) eventValue);
        ContentCaller.callProvider(AppManager.getInstance().getContext(), AnalyticsTracker.getAppsFlyerUri(AppManager.getInstance().getContext()), "METHOD_LOG_APPFLYER_EVENT", null, bundle);

        Logger.debug("AppsFlyerEvent", "logEventToAppsFlyer('" + eventId + "') success, eventValue=" + eventValue);
    }

    /**
     * The authority is the package name plus a fixed suffix, so the URI reaches whichever provider
     * is registered under that authority.
     */
    private static Uri getAppsFlyerUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".framework_appsFlyerEvent");
    }

    private static Uri getFlurryUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".framework_flurry");
    }

    /**
     * Tracking is enabled only once consent is accepted, the same gate the providers apply.
     */
    private static boolean isEnabled() {
        return AppInfoProvider.getInstance().isConsentAccepted();
    }
}
