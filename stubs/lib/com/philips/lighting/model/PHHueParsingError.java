// Stand-in for the Philips Hue Java SDK: a reply the SDK could not parse, passed to PHSDKListener.onParsingErrors.
package com.philips.lighting.model;

public class PHHueParsingError {
}
