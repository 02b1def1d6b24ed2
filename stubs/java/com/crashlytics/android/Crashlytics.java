// Stand-in for the Crashlytics kit of Fabric (not served here): no crash reports are collected
// or sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
