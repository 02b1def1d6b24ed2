/*
 * Turns the registered LaunchInfoSource's current and last LaunchInfo into Version objects,
 * building a new Version on each call.
 */
package net.vallara.land.version;

import net.vallara.land.launch.LaunchInfo;
import net.vallara.land.launch.LaunchInfoRegistry;
import net.vallara.land.launch.LaunchInfoSource;

/**
 * The app version of this launch and of the launch before it, read from the registered launch
 * info; flag is 1 on the first launch after install.
 */
public class VersionManager {

    public static class Version {
        /**
         * Stays -1 when there is no launch info: no source is registered or the source returned
         * null.
         */
        public int versionCode = -1;
        public String versionName;
        public int flag;
    }

    private VersionManager() {
    }

    public static VersionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Version getCurrentVersion() {
        // The source is looked up on each call, so one registered after start-up is picked up.
        LaunchInfoSource source = LaunchInfoRegistry.getInstance().getSource();
        return toVersion(source == null ? null : source.getCurrentLaunchInfo());
    }

    public Version getLastVersion() {
        LaunchInfoSource source = LaunchInfoRegistry.getInstance().getSource();
        // On the first launch the source returns the current launch here, so both getters then
        // give the same version with flag 1.
        return toVersion(source == null ? null : source.getLastLaunchInfo());
    }

    private static Version toVersion(LaunchInfo info) {
        Version version = new Version();
        if (info != null) {
            version.versionCode = info.appVersionCode;
            version.versionName = info.appVersion;
            // launchId is the launch's running number, so launchId 1 gives flag 1 and launchId 2
            // gives 0.
            version.flag = info.launchId == 1 ? 1 : 0;
        }
        return version;
    }

    private static class InstanceHolder {
        private static final VersionManager INSTANCE = new VersionManager();
    }
}
