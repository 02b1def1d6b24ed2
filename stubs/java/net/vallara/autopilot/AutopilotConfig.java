// Stand-in for the Autopilot SDK's config entry (not to be had here): a disabled SDK that
// fetches no remote config and sends nothing.
package net.vallara.autopilot;

import android.content.Context;

public class AutopilotConfig {

    public static void setCustomerUserId(Context context, String customerUserId) {
    }

    public static void setIsGdprConsentGranted(Context context, boolean granted) {
    }
}
