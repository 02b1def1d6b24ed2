package net.vallara.land.launch;

public interface LaunchInfoSource {
    LaunchInfo getCurrentLaunchInfo();

    /**
     * The launch before the current one; on the first launch the current one itself.
     */
    LaunchInfo getLastLaunchInfo();
}
