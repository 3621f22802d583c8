/*
 * White light reached through a TCP bridge, holding its device id, room id and a locally stored
 * light state; its identifier joins the device id and the bridge MAC as deviceId@mac.
 */
package com.teltabex.sdk.lib.model.tcp;

import android.os.Parcel;

import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;

public class LmfTcpLight extends LmfLight {
	
	private LmfTcpBridge bridge;
	private String deviceId; 
	private LmfLightState lightState;
	private int room_id=0;
	
	
	public LmfTcpLight(LmfTcpBridge bridge, String deviceId, boolean on, int brightness, int roomId) {
		this.deviceId = deviceId;
		this.bridge = bridge;
		
		// Brightness percent becomes a gray level with integer division: 50 gives 127, 100 gives
		// 255.
		int tmp=brightness*255/100;
		this.lightState = new LmfLightState(new LmfColor(tmp, tmp, tmp), on);
		this.room_id=roomId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}
	
	@Override
	public LightType getLightType() {
		return LightType.WHITE;
	}

	@Override
	public LmfLightState getLightState() {
		return lightState;
	}

	@Override
	public void setLightState(LmfLightState lightState) {
		this.lightState = lightState; 

	}

	@Override
	public String getBulbIdentifier() {
		return getIdentifier();
	}

	@Override
	public String getBridgeMacAddress() {
		// Both this and getIdentifier read the MAC from the bridge on each call.
		return bridge.getMacAddress();
	}

	@Override
	public String getIdentifier() {
		return deviceId+"@"+bridge.getMacAddress();
	}

	public int getRoomId()
	{
		return room_id;
	}
	
	public static class UpdateStateRequest
	{
	public String deviceId;
	public boolean state;
	}
	
	public static class UpdateLevelRequest
	{
	public String deviceId;
	public int level;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}
