/*
 * Per-bridge callback for connect results; LmfPHHueSDK passes null to the error method when it
 * cannot identify the bridge.
 */
package com.teltabex.sdk.lib.sdk.listeners;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;

public interface LmfManufacturerSDKListener {
    public void onBridgeConnected(LmfBridge bridge);
    public void onBridgeConnectionError(LmfBridge bridge);
}
