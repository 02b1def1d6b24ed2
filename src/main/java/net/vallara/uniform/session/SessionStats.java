/*
 * Static read-only shortcuts to the session totals held by the SessionManager singleton; each
 * returns zero until a value is stored.
 */
package net.vallara.uniform.session;

/**
 * Session 统计。
 */
public class SessionStats {

    /**
     * 用户的会话次数。
     *
     * @return 次数。
     */
    public static int getSessionCount() {
        return SessionManager.getInstance().getSessionCount();
    }

    /**
     * 用户的总的使用时间（以秒为单位）。
     *
     * @return 时间。
     */
    public static float getTotalUsageSeconds() {
        // Whole seconds summed over ended sessions, returned as a float.
        return SessionManager.getInstance().getTotalUsageSeconds();
    }

    /**
     * 第一次启动应用时的时间。（毫秒）
     * @return 时间。
     */
    public static long getFirstSessionStartTime() {
        return SessionManager.getInstance().getFirstSessionStartTime();
    }

}
