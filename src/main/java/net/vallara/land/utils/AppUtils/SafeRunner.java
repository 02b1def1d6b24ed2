/*
 * Runs a task and absorbs its failures. A missing class only logs noClassMsg. A missing method or
 * any other throwable is rethrown, wrapped, only when Logger reports a debuggable build; otherwise
 * it is dropped.
 */
package net.vallara.land.utils.AppUtils;

import net.vallara.land.utils.Logger;

public class SafeRunner {
    public static void runSafely(Runnable runnable, String noClassMsg, String noMethodMsg) {
        try {
            runnable.run();
        } catch (NoClassDefFoundError loderError) {
            Logger.warnDefault(noClassMsg);
        } catch (NoSuchMethodError methodError) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(noMethodMsg, methodError);
            }
        } catch (Throwable e) {
            if (Logger.isDebuggable()) {
                throw new RuntimeException(e);
            }
        }
    }
}
