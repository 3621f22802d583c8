/*
 * Declares a Handler subclass with no fields or methods of its own, so it behaves exactly like
 * android.os.Handler.
 */
package com.teltabex.sdk.lib.model.phHue;

import android.os.Handler;

public class HueHandler extends Handler {
}
