// Stand-in for the Autopilot SDK's session entry (not to be had here): a disabled SDK that
// records no sessions.
package net.vallara.autopilot;

import android.content.Context;

public class AutopilotSession {

    public static void enableManualSession(Context context) {
    }

    public static void onManualSessionStart(Context context) {
    }

    public static void onManualSessionEnd(Context context) {
    }
}
