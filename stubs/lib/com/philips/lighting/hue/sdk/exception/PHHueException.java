// Stand-in for the Philips Hue Java SDK: failure of an SDK call (unchecked, as callers call without a try too).
package com.philips.lighting.hue.sdk.exception;

public class PHHueException extends RuntimeException {
    public PHHueException(String message) {
        super(message);
    }
}
