/*
 * Contract for a vendor bridge SDK: subclasses start in init, search in discover, and connect
 * given bridges, reporting each result to a listener.
 */
package com.teltabex.sdk.lib.sdk;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;

import java.util.List;

public abstract class LmfManufacturerSDK {
    public abstract void init();
    public abstract void discover();
    public abstract void connect(List<LmfBridge> bridgeBrufer,LmfManufacturerSDKListener callback);
}
