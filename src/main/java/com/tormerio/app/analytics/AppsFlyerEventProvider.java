/*
 * Receives call requests and passes them to the AppsFlyer SDK, but only when consent is accepted
 * and the SDK class can be loaded. METHOD_LOG_APPFLYER_EVENT unpacks an event id and a
 * Serializable map from the extras, merges the map over a user segment value and tracks it;
 * METHOD_LOG_APPSFLYER_REPORT_TRACK_SESSION reports a session. Every path returns an empty Bundle.
 */
package com.tormerio.app.analytics;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.framework.AppInfoProvider;
import com.tormerio.app.framework.AppManager;
import net.vallara.land.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerEventProvider extends ContentProvider {
    /**
     * These method names and extra keys must match the strings the sender puts in its calls and
     * Bundles.
     */
    private final static String METHOD_LOG_APPFLYER_EVENT = "METHOD_LOG_APPFLYER_EVENT";
    private final static String METHOD_LOG_APPSFLYER_REPORT_TRACK_SESSION = "METHOD_LOG_APPSFLYER_REPORT_TRACK_SESSION";

    private final static String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    private final static String EXTRA_EVENT_VALUE = "EXTRA_EVENT_VALUE";

    // The AppsFlyer SDK is optional; check whether it is on the classpath.
    private static boolean isAppsFlyerAvailable() {
        try {
            AppsFlyerLib.class.getName();
        } catch (NoClassDefFoundError e) {
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle call(String method, String arg, Bundle extras) {
        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance();
        // Calls are dropped before any method is looked at unless the user accepted consent.
        if (!appInfoProvider.isConsentAccepted()) {
            return new Bundle();
        }

        // Without the SDK, every method is ignored and the caller still gets an empty Bundle.
        if (isAppsFlyerAvailable()) {
            // Method names that match no case fall through to the empty result.
            switch (method) {
                case METHOD_LOG_APPFLYER_EVENT:
                    // This case needs non-null extras; a missing value extra yields a null map,
                    // which logAppsFlyerEvent treats as no parameters.
                    String eventId = extras.getString(EXTRA_EVENT_ID);
                    Map<String, Object> eventValue = (Map<String, Object>) extras.getSerializable(EXTRA_EVENT_VALUE);
                    logAppsFlyerEvent(eventId, eventValue);
                    break;
                case METHOD_LOG_APPSFLYER_REPORT_TRACK_SESSION:
                    AppsFlyerLib.getInstance().reportTrackSession(getContext().getApplicationContext());
                    break;
            }
        }
        return new Bundle();
    }

    private void logAppsFlyerEvent(String eventId, Map<String, Object> eventValue) {
        Map<String, Object> values = new HashMap<>();
        // UserSegment is set first, so a caller entry with the same key replaces it.
        values.put("UserSegment", net.vallara.land.config.ConfigManager.getInstance().getStringWithDefault("NormalUser", "SegmentName"));
        if (eventValue != null && eventValue.size() > 0) {
            for (Map.Entry<String, Object> entry: eventValue.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        // Debug-only: finds this process's name by matching its pid among the running processes,
        // so the log shows which process tracked the event; the name stays empty if nothing
        // matches.
        if (Logger.isDebuggable()) {
            String processName = "";
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
            if (processInfos != null) {
                for (ActivityManager.RunningAppProcessInfo proc : processInfos) {
                    if (proc.pid == pid) {
                        processName = proc.processName;
                        break;
                    }
                }
            }
            Log.d("AppsFlyerTest", "logevent process: " + processName);
        }
        // Tracks with the context from AppManager rather than the provider's own context.
        AppsFlyerLib.getInstance().trackEvent(AppManager.getInstance().getContext(), eventId, values);
    }

    /**
     * The table operations do nothing; all work goes through call.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
