/*
 * Stand-in for the Fabric analytics bootstrap (io.fabric.sdk.android.Fabric): a plain no-op.
 * The app calls only Fabric.with(Context, Kit...) at start-up; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Accepts the kits and does nothing: there is no analytics back end. */
    public static void with(Context context, Kit... kits) {
    }
}
