// Stand-in for the Philips Hue Java SDK: listener of PHBridge.updateBridgeConfigurations.
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeConfiguration;

public interface PHBridgeConfigurationListener extends PHResultListener {
    void onReceivingConfiguration(PHBridgeConfiguration configuration);
}
