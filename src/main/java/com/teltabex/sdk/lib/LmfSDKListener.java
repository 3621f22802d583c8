/*
 * Callbacks through which LmfSDK reports profile connection outcomes, often from background worker
 * threads.
 */
package com.teltabex.sdk.lib;

import com.teltabex.sdk.lib.managers.LmfProfileManager;

public interface LmfSDKListener {
	void onProfileConnected();
	void onProfileInvalid(LmfProfileManager.ProfileInvalidReason reason);
	void onBridgeConnectionFailed();
	void showMoodsScreenWithConnectionUI();
}
