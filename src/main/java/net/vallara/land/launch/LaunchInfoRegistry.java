/*
 * Keeps a single process-wide LaunchInfoSource; the nested holder creates the one instance when
 * getInstance first runs.
 */
package net.vallara.land.launch;

/**
 * Holds the LaunchInfoSource the host registers at start-up.
 */
public class LaunchInfoRegistry {
    private LaunchInfoSource source;

    private LaunchInfoRegistry() {
    }

    public static LaunchInfoRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void register(LaunchInfoSource source) {
        this.source = source;
    }

    public LaunchInfoSource getSource() {
        // Null until register is called; a later register replaces the earlier source.
        return source;
    }

    private static class InstanceHolder {
        private static final LaunchInfoRegistry INSTANCE = new LaunchInfoRegistry();
    }
}
