// Stand-in for the H5 game partner SDK (not to be had here): a disabled SDK that offers no games
// and sends nothing.
package net.vallara.h5game;

import android.content.Context;

public class AcbH5GameManager {

    public static void initialize(Context context) {
    }

    public static void setCustomerUserID(String customerUserId) {
    }

    public static void setGDPRConsentGranted(boolean granted) {
    }
}
