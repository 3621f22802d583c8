/*
 * Adapts the Hue SDK to the LmfManufacturerSDK contract through a singleton that also receives the
 * SDK's events. init registers the listener and starts a bridge search; connect stores a copy of
 * the caller's bridges and callback. Connecting needs both steps: whichever of connect and
 * onAccessPointsFound runs second calls realConnect. Both methods are synchronized, and they share
 * connectCalled, discoveryFinished and foundPhAccessPoints. The listener methods match SDK objects
 * to the stored bridges by username, MAC or IP and forward the results to the callback.
 */
package com.teltabex.sdk.lib.sdk.ph;

import android.os.Build;
import android.util.Log;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.phHue.LmfHueBridge;
import com.teltabex.sdk.lib.sdk.LmfManufacturerSDK;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.hue.sdk.exception.PHHueException;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import app.logging.Log2;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LmfPHHueSDK extends LmfManufacturerSDK implements PHSDKListener {
	private static LmfPHHueSDK instance = null;
	List<PHAccessPoint> foundPhAccessPoints;
	private List<LmfBridge> bufferBridges=new ArrayList<>();
	private LmfManufacturerSDKListener callback=null;
	private boolean connectCalled=false;
	private boolean discoveryFinished=false;
	/**
	 * Created on first call; later calls return the same object, so connect state is shared by all
	 * callers.
	 */
	public static LmfPHHueSDK getInstance(){
		if(instance==null)
			instance=new LmfPHHueSDK();
		return instance;
	}

	@Override
	public void init() {
		PHHueSDK phHueSDK = PHHueSDK.getInstance();
		phHueSDK.getNotificationManager().registerSDKListener(this);
		String model=Build.MODEL;
		phHueSDK.setDeviceName(model);
		String appname = "Lumify";
		phHueSDK.setAppName(appname);
		this.discover(phHueSDK);
	}

	public void discover(PHHueSDK sdk){
		PHBridgeSearchManager sm = (PHBridgeSearchManager) sdk.getSDKService(PHHueSDK.SEARCH_BRIDGE);
		// Search results arrive later through onAccessPointsFound.
		sm.search(true, true, true);
	}

	@Override
	public synchronized void connect(List<LmfBridge> bufferBridges,LmfManufacturerSDKListener callback) {
		// The list is copied, but the bridge objects are shared: their connected flag and IP
		// address are updated in place.
		this.bufferBridges=new ArrayList<>(bufferBridges);
    this.callback=callback;
		connectCalled=true;
		Log.e("CONNECTION",String.valueOf(bufferBridges.size()));
		Log.e("CONNECTION","DiscoveryFinished = "+discoveryFinished);
		// If the search has already finished, IPs are refreshed from the stored access points and
		// connecting starts now; otherwise onAccessPointsFound starts it. Calling connect again
		// after discovery reconnects every bridge.
		if(discoveryFinished){
			changeIpsIfNecessary(foundPhAccessPoints);
      realConnect();
		}

	}

	/**
	 * Returns the first SDK bridge whose configured MAC matches according to
	 * LmfUtils.checkMacAdress, or null when none matches.
	 */
	private PHBridge getById(String macAdress){
		PHHueSDK phHueSDK = PHHueSDK.getInstance();
		for(PHBridge b:phHueSDK.getAllBridges()){
			if(LmfUtils.checkMacAdress(b.getResourceCache().getBridgeConfiguration().getMacAddress(), macAdress))
				return b;
		}
		return null;
	}

	@Override
	public void onBridgeConnected(PHBridge bridge, String s) {
		PHHueSDK phHueSDK = PHHueSDK.getInstance();
		phHueSDK.enableHeartbeat(bridge, 10000L);
		for(LmfBridge br:bufferBridges) {
      if(!br.getAuthenticationInformation().toLowerCase().equalsIgnoreCase(s.toLowerCase())){
        continue;
      }
      br.setIsConnected(true);
			((LmfHueBridge) br).setBridge(bridge);
			if(callback!=null)
				callback.onBridgeConnected(br);
			break;
		}
	}

	@Override
	public void onAuthenticationRequired(PHAccessPoint phAccessPoint) {
		Log.e("huesdk","onAuthenticationRequired");
		String macAdress;
    // A missing access point or MAC is reported as an error with a null bridge, but an empty MAC
    // returns without any callback.
    if(phAccessPoint==null || phAccessPoint.getMacAddress()==null){
      Log2.error("onAuthenticationRequired br not found");
      if(callback!=null){
        callback.onBridgeConnectionError(null);
      }
      return;
    }
    Log2.error("onAuthenticationRequired callback not null");
    macAdress=phAccessPoint.getMacAddress();
    if(macAdress.isEmpty()){
      return;
    }
    boolean found=false;
    // Stored bridges with a null or empty MAC are skipped. The first MAC match, ignoring case, is
    // reported with its bridge; if none matches, a null-bridge error is sent instead.
    for(Iterator<LmfBridge> i=bufferBridges.iterator(); i.hasNext();){
      LmfBridge br=i.next();
      if(((LmfHueBridge)br).getMacAddress()==null)
        continue;
      if(((LmfHueBridge)br).getMacAddress().isEmpty())
        continue;
      if(macAdress.equalsIgnoreCase(((LmfHueBridge)br).getMacAddress())){
        found=true;
        if(callback!=null)
          callback.onBridgeConnectionError(br);
        Log2.error("onAuthenticationRequired br found");
        break;
      }
    }
    if(!found){
      Log2.error("onAuthenticationRequired br not found");
      if (callback != null)
        callback.onBridgeConnectionError(null);
    }
  }

	@Override
	public synchronized void onAccessPointsFound(List<PHAccessPoint> phAccessPoints) {
		// IPs are refreshed before the flag is set, so realConnect probes the newly found
		// addresses. A later search result triggers realConnect again whenever connect has been
		// called.
		changeIpsIfNecessary(phAccessPoints);
		discoveryFinished=true;
		foundPhAccessPoints=phAccessPoints;
		if(connectCalled){
			this.realConnect();
		}

	}

	private void changeIpsIfNecessary(List<PHAccessPoint> phAccessPoints){
		// A null or empty result leaves the stored addresses unchanged.
		if(phAccessPoints==null || phAccessPoints.size()==0)
			return;
		for(PHAccessPoint p:phAccessPoints) {
			for(LmfBridge br:bufferBridges) {
				LmfHueBridge bridge=(LmfHueBridge)br;
				// For each stored bridge whose access point has the same MAC, ignoring case, the
				// found IP is copied over the stored one.
				if(!p.getMacAddress().equalsIgnoreCase(bridge.getPhAccessPoint().getMacAddress()))
					continue;
				if(p.getIpAddress()!=bridge.getPhAccessPoint().getIpAddress())
					bridge.getPhAccessPoint().setIpAddress(p.getIpAddress());
			}
		}
	}

	@Override
	public void onCacheUpdated(List<Integer> list, PHBridge phBridge) {
		
	}

	@Override
	public void onConnectionResumed(PHBridge phBridge) {
		try {
			for (LmfBridge br:bufferBridges) {
				// Marks the first stored bridge whose MAC matches the resumed bridge's configured
				// MAC as connected; any exception is logged, not rethrown.
				if (br!=null && br.getMacAddress() != null && br.getMacAddress().equalsIgnoreCase(phBridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase())) {
					br.setIsConnected(true);
					break;
				}
			}
		}
		catch(Exception ex){
			Log.e("huesdk","onConnectionResumed failed",ex);
		}
	}

	@Override
	public void onConnectionLost(PHAccessPoint phAccessPoint) {
		try {
			// Lost connections are matched by IP rather than MAC; bridges with no access point or
			// IP are skipped.
			for (LmfBridge br : bufferBridges) {
				LmfHueBridge bridge = (LmfHueBridge)br;
				if (bridge.getPhAccessPoint() == null || bridge.getPhAccessPoint().getIpAddress() == null)
					continue;
				if (bridge.getPhAccessPoint().getIpAddress().equalsIgnoreCase(phAccessPoint.getIpAddress())) {
					br.setIsConnected(false);
					break;
				}
			}
		}
		catch(Exception ex){
			Log.e("huesdk","onConnectionLost failed",ex);
		}
	}

	@Override
	public void onError(int code, String s) {
		Log.e("onError"," code="+code);
		Log.e("onError"," string="+s);
		boolean authError=false;
		// Only these four codes produce a callback, always with a null bridge; other codes are
		// only logged.
		switch(code){
			case 27:
			case 45:
			case 46:
			case 1157:
				authError=true;
				break;
			default:
				authError=false;
		}
		if(authError){
			if(callback!=null)
				callback.onBridgeConnectionError(null);
		}
	}

	@Override
	public void onParsingErrors(List<PHHueParsingError> list) {
		Log.e("huesdk","onParsingErrors");
	}

	@Override
	public void discover() {

	}

  private void realConnect(){
    for(LmfBridge br:bufferBridges) {
      LmfHueBridge hueBridge=(LmfHueBridge) br;
      // Starts one thread per bridge, so callbacks from this path run on background threads, not
      // the main thread.
      new Thread(){
        public void run(){
          try {
            // A 2-second TCP probe to port 80. An unreachable bridge throws here and is reported
            // through the outer catch before the SDK is used. The socket is closed whether or not
            // the probe connects.
            SocketAddress socketAddress = new InetSocketAddress(hueBridge.getPhAccessPoint().getIpAddress(), 80);
            Socket socket = new Socket();
            int timeoutMs = 2000;   // 2 seconds
            try {
              socket.connect(socketAddress, timeoutMs);
            } finally {
              socket.close();
            }
            PHAccessPoint lastAccessPoint=hueBridge.getPhAccessPoint();
            // If the SDK already holds a connection, the matching SDK bridge is reused. If none is
            // found, onError(46) runs, and because 46 is in its list it sends a null-bridge error.
            if(PHHueSDK.getInstance().isAccessPointConnected(lastAccessPoint)){
              PHBridge b=getById(lastAccessPoint.getMacAddress());
              if(b!=null)
                onBridgeConnected(b,lastAccessPoint.getUsername());
              else
                onError(46,"BRIDGE NOT AVAILALBLE");
            }else {
              // Otherwise the SDK connects itself and reports back through onBridgeConnected or
              // onAuthenticationRequired; only an immediate PHHueException is handled here.
              try {
                PHHueSDK.getInstance().connect(lastAccessPoint);
              } catch (PHHueException e) {
                hueBridge.setIsConnected(false);
                if(callback!=null) {
                  callback.onBridgeConnectionError(hueBridge);
                }
              }
            }
          }catch (Exception ex){
            // Any other failure, including the probe, marks this bridge disconnected and reports
            // it to the callback.
            hueBridge.setIsConnected(false);
            if(callback!=null) {
              callback.onBridgeConnectionError(hueBridge);
            }
          }

        }
      }.start();

    }
  }
}
