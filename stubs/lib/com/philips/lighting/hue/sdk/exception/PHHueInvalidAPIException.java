// Stand-in for the Philips Hue Java SDK: a call the bridge can't take (e.g. a missing identifier).
package com.philips.lighting.hue.sdk.exception;

public class PHHueInvalidAPIException extends PHHueException {
    public PHHueInvalidAPIException(String message) {
        super(message);
    }
}
