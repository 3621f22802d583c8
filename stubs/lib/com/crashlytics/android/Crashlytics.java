/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics): a plain
 * no-op kit, created once and handed to Fabric.with at start-up. Nothing is reported.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
