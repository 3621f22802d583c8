/*
 * Callback that receives either the list of bridges a connection pass produced or a single failure
 * signal.
 */
package com.teltabex.sdk.lib.sdk.listeners;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;

import java.util.List;

public interface LmfConnectionManagerListener {
  public void onConnectionDone(List<LmfBridge> bridges);
  public void onConnectionFailed();
}
