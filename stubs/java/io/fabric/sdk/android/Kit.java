// Stand-in for the Fabric SDK's Kit, the base of each Fabric kit (Crashlytics).
package io.fabric.sdk.android;

public abstract class Kit {
}
