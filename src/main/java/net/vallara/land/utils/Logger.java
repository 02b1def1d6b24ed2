/*
 * Writes to the Android log only when logging is enabled. By default that means the app is
 * debuggable, judged from the FLAG_DEBUGGABLE bit of the context passed to setContext. Debuggable
 * builds can force logging on or off through setEnabled. Until setContext runs, isDebuggable
 * returns false, so nothing is logged and checks gated on it, such as PreferenceHelper's usage
 * check, stay off.
 */
package net.vallara.land.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Logger {
    private static DebugState state = DebugState.NOT_SET;
    private static boolean debuggable;
    /**
     * Set only once the flag has been read from a non-null context, after which the cached
     * debuggable value is returned.
     */
    private static boolean debugChecked;

    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void verbose(String tag, String msg) {
        printLog(Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        printLog(Log.DEBUG, tag, msg);
    }

    public static void warn(String tag, String msg) {
        printLog(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        printLog(Log.ERROR, tag, msg);
    }

    private static final String DEFAULT_TAG = "DefaultTag";

    public static void debugDefault(String msg) {
        printLog(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void infoDefault(String msg) {
        printLog(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void warnDefault(String msg) {
        printLog(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void errorDefault(String msg) {
        printLog(Log.ERROR, DEFAULT_TAG, msg);
    }

    /**
     * NOT_SET defers to the debuggable flag; ENABLED or DISABLED overrides it.
     */
    public static boolean isEnabled() {
        if (state == DebugState.NOT_SET) {
            return isDebuggable();
        }

        return state == DebugState.ENABLED;
    }

    // Only debuggable builds may override the logging state
    public static void setEnabled(boolean enabled) {
	    // In a non-debuggable build, or before a context is set, the call is ignored and state
	    // stays NOT_SET.
	    if (isDebuggable())
	        state = enabled ? DebugState.ENABLED : DebugState.DISABLED;
    }

    private static void printLog(int logLevel, String tag, String msg) {
        if (!isEnabled())
            return;

        Log.println(logLevel, tag, msg);
    }

    public static boolean isDebuggable() {
        // A null context returns false without caching anything, so the real flag is read once a
        // context arrives.
        if (appContext == null)
            return false;

        if (debugChecked)
            return debuggable;

        debuggable = (0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        debugChecked = true;
        return debuggable;
    }

    private enum DebugState {
        NOT_SET, ENABLED, DISABLED
    }
}
