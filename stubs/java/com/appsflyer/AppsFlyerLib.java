// Stand-in for the AppsFlyer SDK (not served here, and its attribution servers can't be reached):
// it keeps an install id, the customer user id and the tracking state, writes events to the log
// instead of sending them, and answers a started tracking with the conversion failure an SDK
// without its server gives.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;
    private boolean stopped;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
    }

    public void enableUninstallTracking(String senderId) {
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.d(TAG, "uninstall token " + token);
    }

    /**
     * The install id, made once and kept in the app's preferences.
     */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void startTracking(Application application, String devKey) {
        stopped = false;
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInstallConversionFailure("AppsFlyer server not reachable");
                }
            });
        }
    }

    public void stopTracking(boolean isTrackingStopped, Context context) {
        stopped = isTrackingStopped;
    }

    public void setCustomerIdAndTrack(String id, Context context) {
        customerUserId = id;
    }

    public void reportTrackSession(Context context) {
        if (!stopped) {
            Log.d(TAG, "track session");
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!stopped) {
            Log.d(TAG, "trackEvent " + eventName + " " + eventValues + " customerUserId=" + customerUserId);
        }
    }
}
