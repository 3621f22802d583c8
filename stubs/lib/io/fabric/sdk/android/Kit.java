/*
 * Stand-in for Fabric's kit base type (io.fabric.sdk.android.Kit): only the type that
 * Fabric.with(Context, Kit...) takes. No behaviour.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
