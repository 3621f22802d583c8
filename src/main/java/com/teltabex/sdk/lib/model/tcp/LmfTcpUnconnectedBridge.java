/*
 * TCP bridge known only by ip and MAC; connecting tests its authentication information through
 * TcpBridgeConnector, creates an LmfTcpBridge on success and reports the outcome to the caller's
 * callback.
 */
package com.teltabex.sdk.lib.model.tcp;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfUnconnectedBridge;
import com.teltabex.sdk.lib.net.VenueConnection;
import com.teltabex.sdk.lib.sdk.tcp.TcpBridgeConnector;

public class LmfTcpUnconnectedBridge extends LmfUnconnectedBridge {

	private String ip = null;
	private String macAddress = null;

	public LmfTcpUnconnectedBridge(String ip, String macAddress) {
		this.ip = ip;
		this.macAddress = macAddress;
	}
	
	@Override
	public void connectBridgeWithAuthenticationInformation(
			final ConnectCallback callback) {
		// Inside the anonymous callback this means the callback, so setData passes the bridge in
		// and returns the callback for inline use.
		TcpBridgeConnector.testAuthenticationInformation(this, new VenueConnection.HttpCallback<Void>() {
			
			private LmfTcpUnconnectedBridge unconnectedBridge = null;
			
			@Override
			public void success(Void result) {
				new LmfTcpBridge(ip, getAuthenticationInformation(), getMacAddress());
				callback.successfull();
			}
			
			@Override
			public void error(VenueConnection.ERROR type) {
				// IO_ERROR maps to IO_EXCEPTION, AUTHENTICATION_FAILED to AUTHENTICATION_REQUIRED,
				// and any other type to UNKNOWN, each reported with this bridge.
				switch(type) {
				case IO_ERROR: callback.error(unconnectedBridge, ConnectError.IO_EXCEPTION);
					break;
				case AUTHENTICATION_FAILED: callback.error(unconnectedBridge, ConnectError.AUTHENTICATION_REQUIRED);
					break;
				default: callback.error(unconnectedBridge, ConnectError.UNKNOWN);
				}
			}
			
			public VenueConnection.HttpCallback<Void> setData(LmfTcpUnconnectedBridge unconnectedBridge) {
				this.unconnectedBridge = unconnectedBridge;
				return this;
			}
		}.setData(this));
	}

	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public LmfBridge.BridgeType getType() {
		return LmfBridge.BridgeType.TCP;
	}

}
