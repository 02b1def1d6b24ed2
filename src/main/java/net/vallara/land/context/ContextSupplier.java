package net.vallara.land.context;

import android.content.Context;

/**
 * Supplies the application context to AppContextHolder.
 */
public interface ContextSupplier {
    Context getContext();
}
