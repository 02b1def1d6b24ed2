/*
 * Fixed integer IDs grouped as GdprIds and ViewIds. As static final int constants they are inlined
 * into callers at compile time, so changing one requires recompiling its callers.
 */
package net.vallara.uniform;

public final class UniformResources {
    public static final class GdprIds {
        public static final int gdpr_consent_alert                  = 2131427429;
        public static final int gdpr_consent_read_activity          = 2131427430;
    }

    public static final class ViewIds {
        public static final int button_continue = 2131296314;
        public static final int button_no = 2131296315;
        public static final int tv_message = 2131296926;
        public static final int webView = 2131296993;
    }
}
