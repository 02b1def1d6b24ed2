// Stand-in for the APEvent partner SDK (not to be had here): a disabled SDK that sends nothing.
package net.vallara.apevent;

import android.app.Application;

public class AcbAPEvent {

    public static void initialize(Application application) {
    }

    public static void setCustomerUserId(String customerUserId) {
    }

    public static void setGdprConsentGranted(boolean granted) {
    }
}
