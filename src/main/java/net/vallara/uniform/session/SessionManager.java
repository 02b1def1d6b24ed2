/*
 * Tracks when the app is in use by counting started and stopped activities, turning the first
 * start into a session start and the last stop into a session end. Lifecycle callbacks registered
 * in init feed onActivityStart2 and onActivityStop2. A count rising from zero begins a session at
 * once, while a count falling to zero ends it either at once or after a configured delay on the
 * main thread. Starting and ending update totals in sessionStorage, log analytics events, send
 * package-scoped broadcasts, notify content URIs and post autopilot calls to a worker thread. init
 * must run first, since the stores, handler and runner stay null until then.
 */
package net.vallara.uniform.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;
import net.vallara.hyperdata.MemoryStore;
import net.vallara.land.session.SessionConfig;
import net.vallara.land.session.SessionConfigListener;
import net.vallara.land.utils.AppVersionInfo;
import net.vallara.land.utils.DelayedRunner;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.appinfo.AppVersionUtils;
import net.vallara.uniform.appinfo.AutopilotBridge;
import net.vallara.uniform.appinfo.MarketUtils;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.tormerio.app.framework.InstallDayReporter;
import com.tormerio.commons.config.ConfigManager;

/**
 * Application session 会话管理器。
 *
 * <p/>
 * 此管理器保存应用的使用统计信息。
 */
public class SessionManager {

    /**
     * Sent only to this app's own package, when the activity count goes from zero to one and when
     * it falls back to zero.
     */
    public static final String INTENT_ENTER_FOREGROUND = "hs.app.session.ENTER_FOREGROUND";
    public static final String INTENT_ENTER_BACKGROUND = "hs.app.session.ENTER_BACKGROUND";

    /**
     * Sent only to this app's package when a session starts or ends while events are enabled; both
     * carry EXTRA_SESSION_ID, which SessionEventReceiver reads back.
     */
    public static final String INTENT_SESSION_START = "hs.app.session.SESSION_START";
    public static final String INTENT_SESSION_END = "hs.app.session.SESSION_END";

    public static final String EXTRA_SESSION_ID = "hs.app.session.SESSION_ID";

    /**
     * Holds the AppVersionInfo string that recordSessionEnd writes at the first session end of
     * this instance.
     */
    private static final String PREF_KEY_LAST_VERSION_INFO =
            "hs.app.session.LAST_VERSION_INFO";
    private static final String KEY_FIRST_SESSION_START_TIME =
            "hs.app.session.first_session_start_time";
    private static final String KEY_LAST_SESSION_END_TIME =
            "hs.app.session.last_session_end_time";
    private static final String KEY_TOTAL_USAGE_SECONDS =
            "hs.app.session.total_usage_seconds";
    private static final String KEY_TOTAL_SESSION_COUNT =
            "hs.app.session.total_session_count";
    /**
     * Kept in prefs rather than sessionStorage, and read back by recordSessionEnd to work out how
     * long the session lasted.
     */
    private static final String KEY_CURRENT_SESSION_START_TIME =
            "hs.app.session.current.start.time";

    /**
     * True between startSession2 and endSession2; each of them checks it, so a second start or end
     * in a row only logs a warning.
     */
    private static final String KEY_SESSION_STARTED =
            "hs.app.session.started";
    /**
     * Set when the last activity stops and a delayed end is scheduled; a new activity start clears
     * it, so the timer that fires later finds it false and leaves the session running.
     */
    private static final String KEY_WAIT_END =
            "hs.app.session.WAIT_END";
    /**
     * Number of started, non-blacklisted activities not yet stopped; onActivityStop2 keeps it from
     * going below zero.
     */
    private static final String KEY_ACTIVITY_COUNTER =
            "hs.app.session.activity.counter";
    /**
     * Read with a default of true; when false, the start and end broadcasts, URI notifications and
     * autopilot calls are all skipped.
     */
    private static final String KEY_EVENT_ENABLE =
            "hs.app.session.event.enable";
    /**
     * Only the keys of this map, which are activity class names, are checked; syncBlacklist stores
     * empty strings as the values.
     */
    public static final String KEY_BLACKLIST_MAP =
            "hs.app.session.blacklist";
    /**
     * True after a session started while events were disabled; cleared when a start is announced
     * and at every session end.
     */
    private static final String KEY_CACHED_EVENT =
            "hs.app.session.cached.event";

    private static final String TAG = "UniformSessionManager";

    /**
     * The instance is created when getInstance first touches this holder, so class initialization
     * makes the creation thread-safe.
     */
    private static class SingletonHolder {
        private static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Context context;
    /**
     * sessionStorage holds the running totals and version info under the store name
     * framework_session, while prefs holds the per-run flags, counter, start time and blacklist.
     */
    private HyperStore sessionStorage;
    private MemoryStore prefs;
    /**
     * Makes recordSessionEnd write the version info only once per SessionManager instance.
     */
    private boolean versionInfoSaved;

    final private Object lock = new Object();
    /**
     * Set on the first init call, so later calls return before registering the callbacks a second
     * time.
     */
    private volatile boolean initialized = false;

    /**
     * workHandler runs the autopilot calls on its own thread; delayedRunner schedules the delayed
     * session end and is replaced on each activity start.
     */
    private Handler workHandler;
    private DelayedRunner delayedRunner;

    private SessionManager() {
    }

    /**
     * Must be called with the application before any activity starts; it creates the stores, the
     * worker thread and the lifecycle callbacks, then merges in the configured blacklist.
     */
    public void init(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        this.context = application;
        sessionStorage = HyperDataStore.createStore("framework_session");
        prefs = HyperDataStore.createMemoryStore();

        HandlerThread sharedHandlerThread = new HandlerThread("Uniform_Session_Thread");
        sharedHandlerThread.start();
        workHandler = new Handler(sharedHandlerThread.getLooper());
        delayedRunner = new DelayedRunner();

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
                String className = activity.getClass().getName();
                // Blacklisted activities are skipped on both start and stop, so they never change
                // the counter and cannot start or end a session by themselves.
                Map map = prefs.getMap(KEY_BLACKLIST_MAP);
                if (map.containsKey(className)) {
                    // Blacklist matches.
                    return;
                }

                onActivityStart2();
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                String className = activity.getClass().getName();
                Map map = prefs.getMap(KEY_BLACKLIST_MAP);
                if (map.containsKey(className)) {
                    // Blacklist matches.
                    return;
                }

                onActivityStop2();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        syncBlacklist();
        SessionConfig.getInstance().addListener(new SessionConfigListener() {
        });
    }

    /**
     * Adds each configured class name missing from the local map, then writes the map back; names
     * already present stay, including ones no longer in the configuration.
     */
    private synchronized void syncBlacklist() {
        // merge the configured blacklist into the locally stored one
        Set<String> remoteBlacklist = SessionConfig.getInstance().getBlacklist();
        Map<String, String> localBlacklist = prefs.getMap(KEY_BLACKLIST_MAP);
        for (String s : remoteBlacklist) {
            if (!localBlacklist.containsKey(s)) {
                localBlacklist.put(s, "");
            }
        }
        prefs.putMap(KEY_BLACKLIST_MAP, localBlacklist);
    }

    /**
     * Called for each non-blacklisted activity start; only the start that lifts the counter from
     * zero sends the foreground broadcast and starts a session.
     */
    public void onActivityStart2() {
        Logger.debug(TAG, "onActivityStart(), start, thread id = " + Thread.currentThread().getId());
        // Replacing the runner and clearing KEY_WAIT_END both stop a pending delayed end: even if
        // an old timer still runs, its flag check fails.
        delayedRunner.cancel();
        delayedRunner = new DelayedRunner();
        if (prefs.getBoolean(KEY_WAIT_END, false)) {
            prefs.putBoolean(KEY_WAIT_END, false);
        }
        int counter = prefs.getInt(KEY_ACTIVITY_COUNTER, 0);
        int newCount = counter + 1;
        prefs.putInt(KEY_ACTIVITY_COUNTER, newCount);
        // Example: with one activity visible the counter goes from 1 to 2 and nothing else
        // happens. After a return from the background it goes from 0 to 1 and a session begins,
        // unless a session is still open because its delayed end was called off, in which case
        // startSession2 only warns.
        if (counter == 0) {
            Logger.debug(TAG, "onActivityStart(), application goes to front, current time: " + SystemClock.elapsedRealtime()
                    + ", thread id = " + Thread.currentThread().getId());
            sendEnterForegroundBroadcast();
            startSession2();
        }

        Logger.debug(TAG, "onActivityStart(), end()"
                + ", activityCounter = " + counter + ", thread id = " + Thread.currentThread().getId());
    }

    /**
     * Called for each non-blacklisted activity stop; the stop that brings the counter to zero
     * sends the background broadcast and ends the session either now or after the timeout.
     */
    public void onActivityStop2() {
        Logger.debug(TAG, "onActivityStop(), start");
        int counterValue = prefs.getInt(KEY_ACTIVITY_COUNTER, 0);
        int updateCounter = counterValue - 1;
        // A stop without a matching start would drive the count negative, so it is logged and held
        // at zero, which still counts as reaching zero below.
        if (updateCounter < 0) {
            Logger.error(TAG, "ERROR: activity count < 0 !!!");
            updateCounter = 0;
        }

        prefs.putInt(KEY_ACTIVITY_COUNTER, updateCounter);
        if (updateCounter == 0) {
            sendEnterBackgroundBroadcast();

            int sessionEndTimeout = ConfigManager.getInstance().getInt(
                    10, new String[]{"System", "SessionEndConfig", "Timeout"});
            // The configured value is treated as seconds, so 10 becomes 10000 ms for the timer.
            sessionEndTimeout *= 1000;
            // A zero or negative timeout ends the session at once, without setting the wait flag.
            if (sessionEndTimeout <= 0) {
                endSession2();
            } else {
                prefs.putBoolean(KEY_WAIT_END, true);
                // The callback runs on the main looper after the timeout and ends the session only
                // if no activity start has cleared KEY_WAIT_END in the meantime.
                delayedRunner.schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (prefs.getBoolean(KEY_WAIT_END, false)) {
                            Logger.debug(TAG, "Trigger Session_end from timer");
                            endSession2();
                        }
                    }
                }, sessionEndTimeout, new Handler(Looper.getMainLooper()));
            }
        }
        Logger.debug(TAG, "onActivityStop(), end, activityCounter = " + updateCounter
                + ", thread id = " + Thread.currentThread().getId());
    }

    public boolean isSessionStarted() {
        return prefs.getBoolean(KEY_SESSION_STARTED, false);
    }

    private void sendEnterForegroundBroadcast() {
        Intent intent = new Intent(INTENT_ENTER_FOREGROUND);
        intent.setPackage(context.getPackageName());
        sendBroadcastSafely(intent);
    }

    private void sendEnterBackgroundBroadcast() {
        Intent intent = new Intent(INTENT_ENTER_BACKGROUND);
        intent.setPackage(context.getPackageName());
        sendBroadcastSafely(intent);
    }

    /**
     * Starts a session unless one is already open. The order matters: recordSessionStart raises
     * the total count and sets the first start time first, so the analytics report sees the new
     * values and the broadcast and URI carry the new count as the session id.
     */
    private void startSession2() {
        if (prefs.getBoolean(KEY_SESSION_STARTED, false)) {
            Logger.warn(TAG, "startSession(), duplicated session START!, thread id = " + Thread.currentThread().getId());
            return;
        }

        prefs.putBoolean(KEY_SESSION_STARTED, true);
        Logger.debug(TAG, "startSession(), start, thread id = " + Thread.currentThread().getId());

        recordSessionStart();
        reportMarketInfo();

        if (prefs.getBoolean(KEY_EVENT_ENABLE, true)) {
            Logger.debug(TAG, "startSession(), notify session start, action: " + INTENT_SESSION_START);
            Intent sessionStartIntent = new Intent(INTENT_SESSION_START);
            sessionStartIntent.setPackage(context.getPackageName());
            // Example: with two sessions recorded before, the count is now 3, so the intent
            // carries 3 and the URI below gets 3 as its last path segment.
            sessionStartIntent.putExtra(EXTRA_SESSION_ID, sessionStorage.getInt(KEY_TOTAL_SESSION_COUNT, 0));
            sendBroadcastSafely(sessionStartIntent);

            Logger.debug(TAG, "startSession(), before notify session start");
            // SessionObserver parses the appended count back out of the last segment of this start
            // URI.
            context.getContentResolver().notifyChange(getSessionStartUri().buildUpon().appendEncodedPath(
                            String.valueOf(sessionStorage.getInt(KEY_TOTAL_SESSION_COUNT, 0))).build(),
                    null);
            Logger.debug(TAG, "startSession(), after notify session start");
            prefs.putBoolean(KEY_CACHED_EVENT, false);

            // AutopilotBridge is called on the worker thread rather than on the thread running the
            // lifecycle callback.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    AutopilotBridge.onManualSessionStart(context);
                }
            });
        } else {
            // With events disabled nothing is announced, and this flag records that the start went
            // unannounced.
            prefs.putBoolean(KEY_CACHED_EVENT, true);
        }

        Logger.debug(TAG, "startSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    /**
     * Runs on every session start: logs the current market and the default locale's country, then
     * the App_Opened summary and the active-day report.
     */
    private void reportMarketInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("CurrentMarket", MarketUtils.getCurrentMarket());
        map.put("Location", Locale.getDefault().getCountry());
        AnalyticsFacade.logEvent("MarketInfo", map);

        reportAppOpened();
        InstallDayReporter.reportActiveDays();
    }

    private void reportAppOpened() {
        Map<String, String> map = new HashMap<>();

        // Counts are grouped into ranges, so 7 sessions report 5-9, 50 report 50-99, and 100 or
        // more report 100+.
        int sessionCount = SessionStats.getSessionCount();
        String sessionBucket;
        if (sessionCount < 5) {
            sessionBucket = "0-4";
        } else if (sessionCount >= 5 && sessionCount < 10) {
            sessionBucket = "5-9";
        } else if (sessionCount >= 10 && sessionCount < 50) {
            sessionBucket = "10-49";
        } else if (sessionCount >= 50 && sessionCount < 100) {
            sessionBucket = "50-99";
        } else {
            sessionBucket = "100+";
        }
        map.put("UsageCount", sessionBucket);
        
        // Total seconds are cast to int and grouped with inclusive upper bounds: exactly 300
        // reports 0-5min, 301 reports 5-10min, and 3601 reports 1hour+.
        int secs = (int) SessionStats.getTotalUsageSeconds();
        String secBucket;
        if (secs <= 5 * 60) {
            secBucket = "0-5min";
        } else if (secs > 5 * 60 && secs <= 10 * 60) {
            secBucket = "5-10min";
        } else if (secs > 10 * 60 && secs <= 30 * 60) {
            secBucket = "10-30min";
        } else if (secs > 30 * 60 && secs <= 60 * 60) {
            secBucket = "30-60min";
        } else {
            secBucket = "1hour+";
        }
        map.put("UsageTime", secBucket);

        map.put("Firmware", Build.VERSION.RELEASE);

        long currentTime = System.currentTimeMillis();
        long firstTime = SessionStats.getFirstSessionStartTime();
        long usageDays;
        // Days are whole 86400000 ms spans since the epoch, so boundaries fall at UTC midnight,
        // and both ends are counted: a first start on epoch day 100 with now on day 102 gives 3.
        // If now is not after the first start, 0 is reported.
        if (currentTime > firstTime) {
            usageDays = (currentTime / 86400000L - firstTime / 86400000L + 1);
        } else {
            usageDays = 0;
        }
        map.put("UsageDays", String.valueOf(usageDays));

        AnalyticsFacade.logEvent("App_Opened", map);

    }

    /**
     * Ends an open session, while a second end in a row only logs a warning. The id sent is the
     * same count as at the start, because only starts increment it.
     */
    private void endSession2() {
        if (!prefs.getBoolean(KEY_SESSION_STARTED, false)) {
            Logger.warn(TAG, "endSession(), duplicated session END!");
            return;
        }

        Logger.debug(TAG, "endSession(), start, thread id = " + Thread.currentThread().getId());
        // Must run while the current start time is still in prefs and before the started flag is
        // cleared.
        recordSessionEnd();
        AnalyticsFacade.logEvent("App_Closed");
        prefs.putBoolean(KEY_SESSION_STARTED, false);

        if (prefs.getBoolean(KEY_EVENT_ENABLE, true)) {
            Logger.debug(TAG, "endSession(), notify session end, event: " + INTENT_SESSION_END);
            Intent sessionEndIntent = new Intent(INTENT_SESSION_END);
            sessionEndIntent.setPackage(context.getPackageName());
            sessionEndIntent.putExtra(EXTRA_SESSION_ID, sessionStorage.getInt(KEY_TOTAL_SESSION_COUNT, 0));
            sendBroadcastSafely(sessionEndIntent);

            Logger.debug(TAG, "endSession(), before notify session end");
            context.getContentResolver().notifyChange(getSessionEndUri().buildUpon().appendEncodedPath(
                            String.valueOf(sessionStorage.getInt(KEY_TOTAL_SESSION_COUNT, 0))).build(),
                    null);
            Logger.debug(TAG, "endSession(), after notify session end");

            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    AutopilotBridge.onManualSessionEnd(context);
                }
            });

        }
        // Cleared whether or not events are enabled.
        prefs.putBoolean(KEY_CACHED_EVENT, false);
        Logger.debug(TAG, "endSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    public long getFirstSessionStartTime() {
        return sessionStorage.getLong(KEY_FIRST_SESSION_START_TIME, 0L);
    }

    public long getCurrentSessionStartTime() {
        return prefs.getLong(KEY_CURRENT_SESSION_START_TIME, 0L);
    }

    public float getTotalUsageSeconds() {
        return sessionStorage.getFloat(KEY_TOTAL_USAGE_SECONDS, 0f);
    }

    public int getSessionCount() {
        return sessionStorage.getInt(KEY_TOTAL_SESSION_COUNT, 0);
    }

    public AppVersionInfo getLastVersionInfo() {
        String s = sessionStorage.getString(PREF_KEY_LAST_VERSION_INFO, null);
        return AppVersionInfo.parse(s);
    }

    /**
     * Stores the start time in prefs, increments the count in sessionStorage that doubles as the
     * session id, and records the first start time only while that value is unset (zero or less).
     */
    private void recordSessionStart() {
        long now = System.currentTimeMillis();
        prefs.putLong(KEY_CURRENT_SESSION_START_TIME, now);

        int sessionId = sessionStorage.getInt(KEY_TOTAL_SESSION_COUNT, 0);
        sessionId++;
        sessionStorage.putInt(KEY_TOTAL_SESSION_COUNT, sessionId);
        Logger.debug(TAG, "loadSessionInfo(), session id = " + sessionId);

        long firstStartAt = sessionStorage.getLong(KEY_FIRST_SESSION_START_TIME, 0L);
        if (firstStartAt <= 0) {
            sessionStorage.putLong(KEY_FIRST_SESSION_START_TIME, now);
        }
    }

    private void recordSessionEnd() {
        long now = System.currentTimeMillis();
        // The difference is divided as a long before the float conversion, so only whole seconds
        // are kept: 2500 ms adds 2.0 to the total.
        float usage = (now - getCurrentSessionStartTime()) / 1000L;
        float total = sessionStorage.getFloat(KEY_TOTAL_USAGE_SECONDS, 0f);
        total += usage;
        sessionStorage.putFloat(KEY_TOTAL_USAGE_SECONDS, total);
        sessionStorage.putLong(KEY_LAST_SESSION_END_TIME, now);
        Logger.debug(TAG,
                "saveSessionInfo(), totalUsageMillis: " + total + ", sessionDuration:" + usage);

        // Version code, version name and OS version are written only at this instance's first
        // session end; later ends leave the stored string as it is.
        if (!versionInfoSaved) {
            AppVersionInfo vInfo = new AppVersionInfo();
            vInfo.appVersionCode = AppVersionUtils.getVersionCode(context);
            vInfo.appVersion = AppVersionUtils.getVersionName(context);
            vInfo.osVersion = AppVersionUtils.getOsVersion();
            sessionStorage.putString(PREF_KEY_LAST_VERSION_INFO, vInfo.toString());
            versionInfoSaved = true;
        }
    }

    /**
     * Any exception from sendBroadcast is printed and dropped, so the session bookkeeping that
     * follows still runs when a broadcast fails.
     */
    private void sendBroadcastSafely(Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The authority is the package name plus .framework_session. Start and end use separate paths,
     * which SessionObserver watches with the session id added as a child segment.
     */
    Uri getSessionStartUri() {
        return Uri.parse("content://" + context.getPackageName() + ".framework_session/start");
    }

    Uri getSessionEndUri() {
        return Uri.parse("content://" + context.getPackageName() + ".framework_session/end");
    }
}
