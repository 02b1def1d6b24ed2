package net.vallara.uniform.context;

import android.content.Context;

import net.vallara.land.context.ContextSupplier;
import net.vallara.uniform.UniformManager;

/**
 * Provide context of this application.
 */
public class ContextProvider implements ContextSupplier {
    /**
     * Get context of this application.
     *
     * @return Context of this application.
     */
    @Override
    public Context getContext() {
        // Resolved on every call rather than cached, so it reflects whatever context
        // UniformManager holds at that moment.
        return UniformManager.getInstance().getContext();
    }
}
