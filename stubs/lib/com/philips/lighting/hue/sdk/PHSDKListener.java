// Stand-in for the Philips Hue Java SDK: the callbacks PHHueSDK gives every registered listener.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

public interface PHSDKListener {
    void onBridgeConnected(PHBridge bridge, String username);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onCacheUpdated(List<Integer> cacheTypes, PHBridge bridge);

    void onConnectionResumed(PHBridge bridge);

    void onConnectionLost(PHAccessPoint accessPoint);

    void onError(int code, String message);

    void onParsingErrors(List<PHHueParsingError> errors);
}
