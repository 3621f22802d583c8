// Stand-in for the Philips Hue Java SDK: listener of a light call (PHBridge.updateLightState).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHLight;

import java.util.List;

public interface PHLightListener extends PHResultListener {
    void onReceivingLightDetails(PHLight light);

    void onReceivingLights(List<PHBridgeResource> lights);

    void onSearchComplete();
}
