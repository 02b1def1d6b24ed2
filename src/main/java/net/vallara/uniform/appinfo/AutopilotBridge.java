/*
 * Forwards manual-session events, the customer user ID and the GDPR consent flag to the Autopilot
 * library. When the library links it is called directly; otherwise the code falls back to a
 * ContentResolver call on a provider URI built from the package name. Every public method first
 * probes for the library and returns silently when its classes are missing. A linkage error from
 * the direct call drops through to the provider call. Any other throwable is rethrown wrapped in
 * RuntimeException when Logger.isDebuggable() is true, and otherwise also falls through. Only the
 * GDPR setter guards its provider calls, and it also writes the flag through a second, preference
 * provider.
 */
package net.vallara.uniform.appinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.AutopilotConfig;
import net.vallara.autopilot.AutopilotSession;
import net.vallara.land.utils.Logger;

public class AutopilotBridge {

    private static final String tag = "a";

    /**
     * Touching the class literal makes the runtime resolve AutopilotConfig. If that fails, the
     * resulting Error is logged and false is returned, so callers skip both the direct call and
     * the provider fallback.
     */
    private static boolean isAutopilotAvailable() {
        try {
            AutopilotConfig.class.getName();
            return true;
        } catch (Error er) {
            Logger.debug(tag, er.getMessage());
            return false;
        }
    }

    private static Uri getProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName()
                + ".net.vallara.autopilot.AutopilotProvider");
    }

    public static void enableManualSession(Context context) {
        if (!isAutopilotAvailable()) {
            return;
        }

        try {
            AutopilotSession.enableManualSession(context);
            return;
        } catch (NoClassDefFoundError | NoSuchMethodError er) {
            Logger.debug(tag, er.getMessage());
        } catch (Throwable t) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(t);
            }
        }

        // Fall back to the Autopilot provider.
        ContentCaller.callProvider(context, getProviderUri(context), "CALL_MANUAL_SESSION_ENABLE", null, null);
    }

    public static void onManualSessionStart(Context context) {
        if (!isAutopilotAvailable()) {
            return;
        }

        try {
            AutopilotSession.onManualSessionStart(context);
            return;
        } catch (NoClassDefFoundError | NoSuchMethodError er) {
            Logger.debug(tag, er.getMessage());
        } catch (Throwable t) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(t);
            }
        }

        // Fall back to the Autopilot provider.
        ContentCaller.callProvider(context, getProviderUri(context), "CALL_MANUAL_SESSION_START", null, null);
    }

    public static void onManualSessionEnd(Context context) {
        if (!isAutopilotAvailable()) {
            return;
        }

        try {
            AutopilotSession.onManualSessionEnd(context);
            return;
        } catch (NoClassDefFoundError | NoSuchMethodError er) {
            Logger.debug(tag, er.getMessage());
        } catch (Throwable t) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(t);
            }
        }

        // Fall back to the Autopilot provider.
        ContentCaller.callProvider(context, getProviderUri(context), "CALL_MANUAL_SESSION_END", null, null);
    }

    public static void setCustomerUserId(Context context, String userId) {
        if (!isAutopilotAvailable()) {
            return;
        }

        try {
            AutopilotConfig.setCustomerUserId(context, userId);
            return;
        } catch (NoClassDefFoundError | NoSuchMethodError er) {
            Logger.debug(tag, er.getMessage());
        } catch (Throwable t) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(t);
            }
        }

        // Fall back to the Autopilot provider.
        Bundle in = new Bundle();
        // The ID travels under this extras key. The provider call itself is not guarded, so
        // exceptions other than those ContentCaller catches reach the caller.
        in.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", userId);
        ContentCaller.callProvider(context, getProviderUri(context), "CALL_SET_CUSTOMER_USERID", null, in);
    }

    public static void setIsGdprConsentGranted(Context context, boolean isGdprConsentGranted) {
        if (!isAutopilotAvailable()) {
            return;
        }

        try {
            AutopilotConfig.setIsGdprConsentGranted(context, isGdprConsentGranted);
            return;
        } catch (NoClassDefFoundError | NoSuchMethodError er) {
            Logger.debug(tag, er.getMessage());
        } catch (Throwable t) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(t);
            }
        }

        // Each provider write sits in its own try, so a failure in the first still lets the
        // preference write run, and neither failure reaches the caller.
        try {
            // Fall back to the Autopilot provider; failures are ignored.
            Bundle in = new Bundle();
            in.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", isGdprConsentGranted);
            ContentCaller.callProvider(context, getProviderUri(context), "CALL_SET_GDPR", null, in);
        } catch (Throwable ignore) {
        }

        try {
            // Also write the value through the preference provider; failures are ignored.
            Bundle autoPilotBundle = new Bundle();
            // The preference provider takes the target file, key and boolean value as extras and
            // is invoked with METHOD_PUT_BOOLEAN on its own package-derived URI.
            autoPilotBundle.putString("EXTRA_FILE_NAME", "PREFS_AUTO_PILOT");
            autoPilotBundle.putString("EXTRA_KEY", "prefs_key_is_gdpr_consent_granted");
            autoPilotBundle.putBoolean("EXTRA_VALUE", isGdprConsentGranted);
            ContentCaller.callProvider(context, Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.PreferenceProvider"), "METHOD_PUT_BOOLEAN", null, autoPilotBundle);
        } catch (Throwable ignore) {
        }
    }
}
