// Stand-in for the APTrident partner SDK (not to be had here): a disabled SDK that sends nothing.
package net.vallara.trident;

import android.app.Application;
import android.content.Context;

public class AcbAPTrident {

    public AcbAPTrident(Context context) {
    }

    public static void initialize(Application application) {
    }

    public static void setCustomerUserId(String customerUserId) {
    }

    public static void setGdprConsentGranted(boolean granted) {
    }
}
