/*
 * Receives Flurry session and event requests through call and, when consent is accepted, forwards
 * them to the FlurryTracker for this provider's context. Method names that match nothing are
 * ignored, and every call returns an empty Bundle.
 */
package com.tormerio.app.analytics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tormerio.app.analytics.google.FlurryTracker;
import com.tormerio.app.framework.AppInfoProvider;

import java.util.Map;

public class FlurryProvider extends ContentProvider {
    /**
     * These keys must match the ones in the Bundle the sender builds.
     */
    private final static String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    private final static String EXTRA_EVENT_VALUE = "EXTRA_EVENT_VALUE";

    private static final String METHOD_START = "METHOD_START";
    private static final String METHOD_STOP = "METHOD_STOP";
    private static final String METHOD_LOG_EVENT = "METHOD_LOG_EVENT";

    @Override
    @SuppressWarnings("unchecked")
    public Bundle call(String method, String arg, Bundle extras) {
        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance();
        // Calls are ignored, including METHOD_STOP, unless the user accepted consent.
        if (!appInfoProvider.isConsentAccepted()) {
            return new Bundle();
        }

        // Each check calls equals on the constant, so a null method name matches none of them.
        if (METHOD_START.equals(method)) {
            FlurryTracker.getInstance(getContext()).startSession();

        } else if (METHOD_STOP.equals(method)) {
            FlurryTracker.getInstance(getContext()).stopSession();

        } else if (METHOD_LOG_EVENT.equals(method)) {
            // METHOD_LOG_EVENT needs non-null extras; the value is cast unchecked to a String map,
            // so senders must store one under EXTRA_EVENT_VALUE.
            String eventId = extras.getString(EXTRA_EVENT_ID);
            Map<String, String> eventValue = (Map<String, String>) extras.getSerializable(EXTRA_EVENT_VALUE);
            FlurryTracker.getInstance(getContext()).logEvent(eventId, eventValue);
        }

        return new Bundle();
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
