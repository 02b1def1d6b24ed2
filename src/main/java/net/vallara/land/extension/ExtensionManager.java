/*
 * Lazily created singleton, built by its holder class on the first getInstance, that keeps one
 * extension object.
 */
package net.vallara.land.extension;

/**
 * Holds the extension object the host sets at start-up.
 */
public class ExtensionManager {
    private Object extension;

    private ExtensionManager() {
    }

    public static ExtensionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each call replaces the previous extension.
     */
    public void setExtension(Object extension) {
        this.extension = extension;
    }

    private static class InstanceHolder {
        private static final ExtensionManager INSTANCE = new ExtensionManager();
    }
}
