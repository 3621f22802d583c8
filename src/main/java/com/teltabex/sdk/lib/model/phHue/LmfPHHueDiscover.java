/*
 * Finds Hue bridges on the network through the Hue SDK, keeps them in one shared concurrent set of
 * HueBridgeEntry objects matched by MAC address, and reports changes to a single
 * DiscoveryListener. discover() starts an SDK search, or first runs a reset that polls each
 * selected bridge until its link button is off and deletes its whitelist token.
 * onAccessPointsFound merges the results and restarts PingBridgeThread, which every 5 seconds
 * pings linked bridges and tries to register with unlinked ones. Light operations send REST
 * requests through TrustAllHttpTask as a method, URL and body array. A new-light search posts to
 * /lights, then PingBridgeForNewLightsThread polls /lights/new until the scan ends and finally
 * reads /lights. Callers must go through getInstance() and call discover() before SDK callbacks
 * arrive, because those callbacks use the stored listener.
 */
package com.teltabex.sdk.lib.model.phHue;

import android.os.Build;

import com.google.gson.Gson;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import app.logging.Log2;

import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.network.TrustAllHttpTask;
import jalvevan.teltabex.com.lumifihotel.network.TrustAllHttpTask.ResponseCallback;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the SDK notification manager in init, so every bridge callback below reaches
 * this object until kill or deleteAccessPointsLinkedUsernames unregisters it.
 */
public class LmfPHHueDiscover implements PHSDKListener {

    /**
     * SDK singleton set in init; it stays null on an object not built through getInstance.
     */
    PHHueSDK sdk;
    /**
     * Created lazily by getInstance and set back to null by kill and
     * deleteAccessPointsLinkedUsernames, so the next getInstance builds and registers a new
     * object.
     */
    static LmfPHHueDiscover instance;
    /**
     * Set true by discover and back to false by onAccessPointsFound, or by onError with code 1157;
     * ongoingDiscovery returns it.
     */
    boolean discovering = false;
    /**
     * Set by discover when the ping thread was running and an entry was both enabled and selected;
     * refreshBridgeLinkButtonStatus clears it once no entry is still updating, and then starts
     * discovery.
     */
    volatile boolean resetting = false;
    PingBridgeThread pingThread;
    /**
     * Set only by discover; the SDK callbacks and PingBridgeThread call it without a null check,
     * so discover has to run before any of them fire.
     */
    DiscoveryListener listener;
    /**
     * Replaced only when searchNewLightsForBridge gets a non-null listener, so a null argument
     * reuses the previous listener.
     */
    volatile LightsDiscoveryListener lightsDiscoveryListener;
    /**
     * Concurrent set, so PingBridgeThread and its per-bridge threads can iterate it while SDK
     * callbacks add and remove entries. Listeners receive this live set, not a copy.
     */
    volatile Set<HueBridgeEntry> foundPhAccessPoints = Collections.newSetFromMap(new ConcurrentHashMap<HueBridgeEntry, Boolean>());
    /**
     * Keyed by bridge MAC address and read by PingBridgeThread.getLightsForBridge when merging new
     * lights; a MAC with no entry yields null.
     */
    volatile Map<String, ArrayList<String>> newLightsIdsForBridge = new HashMap<>();


    /**
     * discoveryFinished follows every SDK search result, onNoBridgesFound follows error code 1157,
     * and onBridgesUpdate follows any change in an entry's reachability, link state or light list.
     */
    public interface DiscoveryListener {

        public void discoveryFinished(Set<HueBridgeEntry> foundAccessPoints);

        public void onNoBridgesFound();

        public void onBridgesUpdate(Set<HueBridgeEntry> foundAccessPoints);

    }

    /**
     * The first call creates the object and runs init, which registers it with the SDK; later
     * calls return the same object until kill clears it.
     */
    public static LmfPHHueDiscover getInstance() {

        if (instance == null) {

            instance = new LmfPHHueDiscover();
            instance.init();

        }

        return instance;

    }

    /**
     * Registers for SDK callbacks and reports the device model and a fixed app name to the SDK
     * before any search is started.
     */
    void init() {

        sdk = PHHueSDK.getInstance();
        sdk.getNotificationManager().registerSDKListener(this);
        sdk.setDeviceName(Build.MODEL);
        sdk.setAppName("BrightDesk");

    }

    /**
     * Stores the listener and either searches at once or resets selected bridges first. For
     * example, with two entries where one is enabled and selected and the ping thread is alive,
     * the thread is killed, resetting becomes true, and resetAccessPoints runs instead of
     * startDiscovery.
     */
    public void discover(DiscoveryListener pListener) {

        Log2.error("discover");
        listener = pListener;
        discovering = true;

        // The ping thread exists only after an earlier onAccessPointsFound, so on the first call
        // nothing is killed and the reset check is skipped.
        if (pingThread != null && pingThread.isAlive()) {
            pingThread.kill();

            //reset access points

            boolean needReset = false;

            if (foundPhAccessPoints != null && foundPhAccessPoints.size() > 0) {
                // Stops at the first entry that is both enabled and selected; one such entry is
                // enough to require a reset.
                All:
                for (HueBridgeEntry pointData : foundPhAccessPoints) {

                    if (pointData.enabled && pointData.selected) {

                        needReset = true;

                        break All;

                    }

                }

                if (needReset) {
                    resetting = true;
                }

            }
        }

       // resetting is a field, so if an earlier reset has not finished yet it is still true here,
       // and this call starts another round of link-button polls.
       if(!resetting){

           startDiscovery();

       }else{

           resetAccessPoints();

       }

    }

    /**
     * Empties the set so that onAccessPointsFound starts from scratch and takes its fresh set as
     * the live set; results then arrive in onAccessPointsFound or onError.
     */
    private void startDiscovery(){

        if (foundPhAccessPoints != null && foundPhAccessPoints.size() > 0) {
            foundPhAccessPoints.clear();
        }

        PHBridgeSearchManager sm = (PHBridgeSearchManager) sdk.getSDKService(PHHueSDK.SEARCH_BRIDGE);
        sm.search(true, true, true);

    }

    public void onBridgeConnected(PHBridge bridge, String s) {

        Log2.error("onBridgeConnected");

    }

    public void onAuthenticationRequired(PHAccessPoint accessPoint) {

        Log2.error("onAuthenticationRequired,ap mac=" + accessPoint.getMacAddress());

    }

    /**
     * Merges an SDK result into the live set by MAC address, case-insensitive. Example: old {A,
     * B}, new {B, C} gives {B, C}. A is dropped, B keeps its entry object with flags and token but
     * takes the new access point, and C is added as a new entry. With a null or empty list the set
     * and the ping thread are left alone, but discovering is still cleared and discoveryFinished
     * is still called.
     */
    public void onAccessPointsFound(List<PHAccessPoint> accessPointList) {

        Log2.error("onAccessPointsFound");

        if (accessPointList != null && accessPointList.size() > 0) {

            // Built as a concurrent set so that, when nothing was known yet, it can become the
            // live set directly.
            Set<HueBridgeEntry> found = Collections.newSetFromMap(new ConcurrentHashMap<HueBridgeEntry, Boolean>());

            for (PHAccessPoint acc : accessPointList) {

                found.add(new HueBridgeEntry(acc));

            }

            if (foundPhAccessPoints != null && foundPhAccessPoints.size() > 0) {

                //DELETE OLD ACCESS POINTS
                Set<HueBridgeEntry> deleted = new HashSet<>();

                // First pass: for each known entry, look for the same MAC address in the new
                // result.
                All:
                for (HueBridgeEntry oldAcc : foundPhAccessPoints) {

                    boolean del = true;

                    Old:
                    for (HueBridgeEntry newAcc : found) {

                        if (oldAcc.accessPoint.getMacAddress().equalsIgnoreCase(newAcc.accessPoint.getMacAddress())) {

                            // The existing entry keeps its enabled, selected and token state and
                            // only takes the fresh access point, which carries the current IP
                            // address.
                            oldAcc.accessPoint = newAcc.accessPoint;

                            del = false;

                            break Old;

                        }

                    }

                    if (del) {

                        deleted.add(oldAcc);
                    }

                }

                if (deleted != null && deleted.size() > 0) {

                    foundPhAccessPoints.removeAll(deleted);

                }

                //NEW ACCESS POINTS

                Set<HueBridgeEntry> newAccessPoints = new HashSet<>();

                // Second pass: a result is new when its MAC address matches none of the entries
                // that survived the first pass.
                All:
                for (HueBridgeEntry newAcc : found) {

                    boolean isNew = true;

                    Old:
                    for (HueBridgeEntry oldAcc : foundPhAccessPoints) {

                        if (oldAcc.accessPoint.getMacAddress().equalsIgnoreCase(newAcc.accessPoint.getMacAddress())) {

                            isNew = false;

                            break Old;

                        }

                    }

                    if (isNew) {

                        newAccessPoints.add(newAcc);

                    }

                }

                if (newAccessPoints != null && newAccessPoints.size() > 0) {

                    foundPhAccessPoints.addAll(newAccessPoints);

                }


            } else {

                // Nothing was known, so the new set, with its freshly built entries, becomes the
                // live set as a whole.
                foundPhAccessPoints = found;

            }

            // Restarts the ping thread so it runs over the updated set and registers under a new
            // devicetype name built from the current time.
            if (pingThread != null && pingThread.isAlive()) {

                pingThread.kill();

            }

            pingThread = new PingBridgeThread();

            pingThread.start();
        }

        discovering = false;
        listener.discoveryFinished(foundPhAccessPoints);

    }

    /**
     * Only code 1157 ends discovery and reports onNoBridgesFound; any other code is only logged,
     * and discovering stays true.
     */
    public void onError(int code, String s) {

        Log2.error("onError, code=%d, string =%s", code, s);

        if (code == 1157) {

            discovering = false;
            listener.onNoBridgesFound();

        }

    }

    /**
     * Marks the entry whose MAC address matches the bridge configuration as enabled. Any
     * exception, such as a missing resource cache or configuration, is swallowed, and then no
     * update is sent.
     */
    public void onConnectionResumed(PHBridge bridge) {

        try {

            boolean needRefresh = false;

            if (foundPhAccessPoints != null && foundPhAccessPoints.size() > 0) {


                for (HueBridgeEntry newAcc : foundPhAccessPoints) {


                    if (newAcc.accessPoint.getMacAddress().equalsIgnoreCase(bridge.getResourceCache().getBridgeConfiguration().getMacAddress())) {

                        if (!newAcc.enabled) {

                            newAcc.enabled = true;

                        }

                        // Set even when the entry was already enabled, so every resumed connection
                        // of a known bridge triggers onBridgesUpdate.
                        needRefresh = true;


                        Log2.error("onConnectionResumed,refresh bridges, ap mac=" + newAcc.accessPoint.getMacAddress() );

                    }

                }

            }

            if (needRefresh) {

                listener.onBridgesUpdate(foundPhAccessPoints);

            }


        } catch (Exception e) {


        }

    }

    /**
     * Disables every entry whose MAC address matches the lost access point, then notifies once. A
     * MAC address not in the set changes nothing and sends no update.
     */
    public void onConnectionLost(PHAccessPoint accessPoint) {

       boolean needRefresh = false;

        Log2.error("access point connection lost!");

        Log2.error("lost=" + accessPoint.getMacAddress());

        if (foundPhAccessPoints != null && foundPhAccessPoints.size() > 0) {

            for (HueBridgeEntry newAcc : foundPhAccessPoints) {


                if (newAcc.accessPoint.getMacAddress().equalsIgnoreCase(accessPoint.getMacAddress())) {

                    newAcc.enabled = false;

                     needRefresh = true;

                    Log2.error("access point connection lost,refresh bridges!");

                }

            }}

        if (needRefresh) {

            listener.onBridgesUpdate(foundPhAccessPoints);

        }

    }
    public void onCacheUpdated(List<Integer> integers, PHBridge bridge) {

    }

    public void onParsingErrors(List<PHHueParsingError> list) {

        Log2.error("onParsingErrors");

    }

    public boolean ongoingDiscovery() {

        return discovering;

    }

    /**
     * Returns a new list, so later adds and removes in the live set don't show in it; the entry
     * objects themselves are shared.
     */
    public List<HueBridgeEntry> getDiscoveredAccessPoints() {

        List<HueBridgeEntry> discoveredBridges = new ArrayList<>(foundPhAccessPoints);


        return discoveredBridges;

    }


    /**
     * Starts an independent link-button poll for each selected entry. discover sets resetting only
     * after it has seen a selected entry, so at least one poll normally starts here.
     */
    private void resetAccessPoints() {

        for (HueBridgeEntry pointData : foundPhAccessPoints) {

            if (!pointData.selected) {

                continue;
            }

            refreshBridgeLinkButtonStatus(pointData);

        }

    }

    /**
     * Stops pinging, asks each selected bridge to delete its own whitelist token, then unregisters
     * and drops the singleton. The DELETE requests finish asynchronously, possibly after the
     * instance is gone, and each clears the entry's token when it answers.
     */
    public void deleteAccessPointsLinkedUsernames() {

        if (pingThread != null && pingThread.isAlive()) {

            pingThread.kill();

        }

        Log2.error("deleteAccessPointsLinkedUsernames");

        if (foundPhAccessPoints != null && foundPhAccessPoints.size() > 0) {

            for (final HueBridgeEntry phAccessPointData : foundPhAccessPoints) {

                if (!phAccessPointData.selected) {

                    continue;

                }

                deleteBridgeUsername(phAccessPointData.accessPoint, phAccessPointData.apiToken, new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int code) {
                        Log2.error("bridge delete token response="  + response);

                        if(response.contains("success")){


                        }

                        // The token is cleared on any response, whether or not it contains
                        // "success"; a transport error in onError leaves it in place.
                        phAccessPointData.apiToken = "";

                    }

                    @Override
                    public void onError(String error) {


                    }
                });
            }
        }

        sdk.getNotificationManager().unregisterSDKListener(this);

        instance = null;
        pingThread = null;

        Log2.error("deleteAccessPointsLinkedUsernames, instance nullified");
    }

    void deleteBridgeUsername(PHAccessPoint accessPoint, String accessToken, final ResponseCallback callback){

        String initialURL = ("http://" + accessPoint.getIpAddress() + "/api/" + accessToken + "/config/whitelist/" + accessToken);

        // TrustAllHttpTask takes method, URL and body in that order, with null meaning no body;
        // every request in this file builds the same three-element array.
        String[] parameters = new String[3];
        parameters[0] = "DELETE";
        parameters[1] = initialURL;
        parameters[2] = null;


        TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {

                callback.onResponse(response, code);

            }

            @Override
            public void onError(String error) {

                callback.onError(error);

            }

        });
        bridge.execute(parameters);

    }

    /**
     * Reads the bridge config and checks "linkbutton". If it is false, the bridge is done:
     * updating is cleared, the token is deleted, and discovery starts once no bridge is still
     * updating. If it is anything else, the same request is repeated after 3 seconds, so each
     * selected bridge keeps its own chain of polls until the button reads false or the request
     * fails.
     */
    void refreshBridgeLinkButtonStatus(final HueBridgeEntry phAccessPointData) {

        String initialURL = ("http://" + phAccessPointData.accessPoint.getIpAddress() + "/api/" + phAccessPointData.apiToken + "/config");

        String[] parameters = new String[3];
        parameters[0] = "GET";
        parameters[1] = initialURL;
        parameters[2] = null;

        TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {

                Log2.error("refresh status");

                Log2.error("refresh status response=" + response);

                // Starts as "false", so a response that isn't JSON, or has no "linkbutton" key,
                // ends polling for this bridge just as a released button would.
                String linkButtonStatus = "false";


                try {

                    JSONObject resp = new JSONObject(response);

                    linkButtonStatus = resp.getString("linkbutton");

                    Log2.error("refresh status not error=" + linkButtonStatus);

                } catch (JSONException e) {


                    Log2.error("refresh status exception:" + e.toString());
                }

                if (linkButtonStatus.equalsIgnoreCase("false")) {

                    // Cleared before linkedBridgesExist runs, so this bridge no longer counts as
                    // pending.
                    phAccessPointData.updating = false;

                    // The token is copied before the delete goes out, because the delete callback
                    // blanks the field.
                    String _token = phAccessPointData.apiToken;

                    deleteBridgeUsername(phAccessPointData.accessPoint, _token, new ResponseCallback() {
                        @Override
                        public void onResponse(String response, int code) {
                            Log2.error("bridge delete token response=" + response);

                            if (response.contains("success")) {
                            }

                            phAccessPointData.apiToken = "";

                        }

                        @Override
                        public void onError(String error) {

                        }
                    });

                    // Only the last bridge to finish starts discovery. Example: with two selected
                    // bridges, the first to finish still sees the other as updating and does
                    // nothing more, and the second then clears resetting and calls startDiscovery.
                    if (!linkedBridgesExist()) {

                        Log2.error("reset complete! starting discovery");
                        resetting = false;
                        startDiscovery();

                    }

                } else {

                    Log2.error("still linked! repeating");

                    try {

                        // 3-second pause between polls while the bridge still reports its link
                        // button as not false.
                        Thread.sleep(3000);

                        Log2.error("still linked! repeating after sleeping");

                        refreshBridgeLinkButtonStatus(phAccessPointData);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onError(String error) {

                // A failed config request counts as finished for this bridge, so one unreachable
                // bridge cannot hold back discovery.
                phAccessPointData.updating = false;

                if (!linkedBridgesExist()) {

                    Log2.error("reset complete! starting discovery");
                    resetting = false;
                    startDiscovery();

                }

            }

        });
        bridge.execute(parameters);

    }


    /**
     * True when any entry still has updating set. PingBridgeThread sets that flag on a successful
     * registration, and the reset path clears it per bridge.
     */
    private boolean linkedBridgesExist() {

        boolean linkedBridgesExist = false;

        Stuff:
        for (HueBridgeEntry phAccessPointData : foundPhAccessPoints) {

            if (phAccessPointData.updating) {

                linkedBridgesExist = true;

                break Stuff;

            }

        }

        return linkedBridgesExist;

    }



    /**
     * Sends PUT /lights/<id>/state with {"on": on}; the result is only logged and nothing is
     * returned to the caller.
     */
    public void changeLightState(String ip,String token,String lightUID,boolean on){

        String initialURL = ("http://" + ip + "/api/" + token + "/lights/" + lightUID + "/state");

        String[] parameters = new String[3];
        parameters[0] = "PUT";
        parameters[1] = initialURL;
        JSONObject body = new JSONObject();
        try {

            body.accumulate("on", on);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(body != null){

            parameters[2] = body.toString();

        }


        TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {

                Log2.error("change light state response:" + response);

            }

            @Override
            public void onError(String error) {

                Log2.error("change light state error:" + error);

            }

        });
        bridge.execute(parameters);


    }

    /**
     * Switches a light on with the HSB values of white scaled into the bridge's ranges: hue
     * against 0xffff and saturation against 0xfe. Brightness is scaled against 0xfe-1 and then 1
     * is added, so a scaled value of 0 is sent as 1. The fixed ct value is sent in the same body,
     * and as with changeLightState the result is only logged.
     */
    public void changeLightStateOnFull(String ip,String token,String lightUID) {



        LmfColor white = new LmfColor(255,255,255);

        float[] hsb = white.toHSB();


        String initialURL = ("http://" + ip + "/api/" + token + "/lights/" + lightUID + "/state");

        String[] parameters = new String[3];
        parameters[0] = "PUT";
        parameters[1] = initialURL;
        JSONObject body = new JSONObject();

        try {

            body.accumulate("on", true);

            body.accumulate("hue", LmfUtils.floatToInt(hsb[0], 0xffff));

            body.accumulate("sat", LmfUtils.floatToInt(hsb[1], 0xfe));

            body.accumulate("bri",LmfUtils.floatToInt(hsb[2], 0xfe-1) + 1);

            body.accumulate("ct", 155);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (body != null) {

            parameters[2] = body.toString();

        }


        TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {

                Log2.error("change light state response:" + response);

            }

            @Override
            public void onError(String error) {

                Log2.error("change light state error:" + error);

            }

        });
        bridge.execute(parameters);


    }


    /**
     * Stops the ping thread, unregisters from the SDK and drops the singleton; unlike
     * deleteAccessPointsLinkedUsernames, it leaves the tokens on the bridges.
     */
    public void kill(){

        Log2.error("big kill");

        if (pingThread != null && pingThread.isAlive()) {

            pingThread.kill();

        }

        sdk.getNotificationManager().unregisterSDKListener(this);

        instance = null;

        pingThread = null;

    }


    /**
     * onFinishDiscovery gets the same BridgeInfo that was searched, after its light list was
     * replaced or merged; onError gets a response body, a transport error or a fixed message.
     */
    public interface LightsDiscoveryListener {

        public void onFinishDiscovery(final BridgeInfo pointData);

        public void onError(String error);

    }

    /**
     * Sends POST /api/<token>/lights to start a light scan, optionally limited to the given serial
     * numbers. If the bridge answers with success, a PingBridgeForNewLightsThread polls for the
     * scan result; any other answer, an empty response or a transport error goes straight to the
     * listener's onError.
     */
    public void searchNewLightsForBridge(final BridgeInfo phAccessPoint, String token, JSONArray serialNumbers, final LightsDiscoveryListener listener, final boolean refreshIfNoNewFound) {

        if(listener != null) {

            lightsDiscoveryListener = listener;

        }

        Log2.error("search for new lights!");

        String initialURL = ("http://" + phAccessPoint.getBridge().getIp() + "/api/"+ token +"/lights");

        String[] parameters = new String[3];
        parameters[0] = "POST";
        parameters[1] = initialURL;

        // Without serial numbers the POST has no body.
        if (serialNumbers == null) {

            parameters[2] = null;


        } else {

            JSONObject body = null;

            try {

                body = new JSONObject();

                // The serial array is put under "deviceid".
                body.accumulate("deviceid", serialNumbers);

            } catch (JSONException e) {

                e.printStackTrace();
            }

            if(body != null){

                parameters[2] = body.toString();

                Log2.error("search new lights, serials body="+parameters[2]);

            }else{

                parameters[2] = body.toString();

            }

        }


        // Clears the newFound flag on the lights already known, so flags from an earlier search
        // don't carry over into this one.
        if (phAccessPoint.getLights() != null && phAccessPoint.getLights().size() > 0) {

            for (int s = 0; s < phAccessPoint.getLights().size(); s++) {

                phAccessPoint.getLights().get(s).setNewFound(false);

            }

        }


        // The callbacks read the lightsDiscoveryListener field when the response arrives, so a
        // later search that sets a different listener also redirects this search's result.
        TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {

                if (response != null && !response.isEmpty()) {

                    try {

                        Log2.error(response);

                    } catch (Exception e) {

                        Log2.error("bridge error=" + e.toString());

                    }

                    // Any response containing "success" starts the poll thread, which is handed
                    // the listener field as it stands at that moment.
                    if (response.contains("success")) {

                        Log2.error("search for new lights,success,started search!");

                        PingBridgeForNewLightsThread ping = new PingBridgeForNewLightsThread(phAccessPoint, lightsDiscoveryListener, refreshIfNoNewFound);

                        ping.start();

                    }else{

                        lightsDiscoveryListener.onError(response);

                    }

                }else{

                    lightsDiscoveryListener.onError("No response from bridge!");
                }

            }

            @Override
            public void onError(String error) {

                Log2.error("bridge error=" + error);

                lightsDiscoveryListener.onError(error);

            }

        });
        bridge.execute(parameters);

    }

    /**
     * Polls GET /lights/new every 5 seconds until stop is set. It sleeps before the first poll,
     * and each poll is asynchronous, so a new request can go out before the previous one has
     * answered. The first terminal answer sets stop, which makes later responses and the loop end.
     * Being static, it has its own newLightsIdsForBridge map, separate from the outer one.
     */
    static class PingBridgeForNewLightsThread extends Thread{


        BridgeInfo pointData;
        String username;
        LightsDiscoveryListener listener;
        volatile boolean stop = false;
        boolean refreshLightsIfNoNewLightsFound;


        /**
         * Written when a scan reports new light IDs and read back by this thread's
         * getLightsForBridge, under the bridge MAC address.
         */
        volatile Map<String, ArrayList<String>> newLightsIdsForBridge = new HashMap<>();

        PingBridgeForNewLightsThread(BridgeInfo pointData, LightsDiscoveryListener listener, boolean refreshLightsIfNoNewLightsFound) {

            Log2.error("bridge ping for lights started");

            this.pointData = pointData;

            // Polling and the final /lights read use the token stored in the BridgeInfo, not the
            // token argument of the search request.
            username = this.pointData.getToken();

            this.listener = listener;

            this.refreshLightsIfNoNewLightsFound = refreshLightsIfNoNewLightsFound;

        }

        /**
         * Interruption of the sleep is only printed; the loop continues until stop is set.
         */
        public void run(){

            while (!stop) {

                try {

                    Thread.sleep(5000);

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }

                getSearchNewLightsStatusForBridge(pointData, username);

            }

        }

        /**
         * Sends one status request. A "lastscan" of "active" leaves stop false so the loop polls
         * again. Any other value ends the search and hands over to getLightsForBridge or
         * onFinishDiscovery. A missing or empty "lastscan", a non-JSON body, an empty body or a
         * transport error sets stop and reports onError.
         */
        private void getSearchNewLightsStatusForBridge(final BridgeInfo phAccessPoint, String token) {

            if (stop) {

                return;

            }

            Log2.error("getSearchNewLightsStatusForBridge!");


            String initialURL = ("http://" + phAccessPoint.getBridge().getIp() + "/api/"+ token +"/lights/new");

            String[] parameters = new String[3];
            parameters[0] = "GET";
            parameters[1] = initialURL;
            parameters[2] = null;

            TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
                @Override
                public void onResponse(String response, int code) {

                    // A response arriving after an earlier poll has already finished the search is
                    // ignored.
                    if (stop) {

                        return;

                    }

                    if (response != null && !response.isEmpty()) {

                        JSONObject jsResponse = null;

                        try {


                            jsResponse = new JSONObject(response);

                        } catch (JSONException e) { }

                        if (jsResponse != null) {

                            String activeStatus = null;

                            try {

                                // A JSON object without "lastscan", such as an error body, stops
                                // the poll with a generic error.
                                activeStatus = jsResponse.getString("lastscan");

                            } catch (JSONException e) {

                                stop = true;
                                listener.onError("Bridge error!");
                                return;

                            }

                            Log2.error("getSearchNewLightsStatusForBridge, lastscan=" + activeStatus);

                            if (activeStatus != null && !activeStatus.isEmpty()) {

                                // Only "active" keeps the scan going; any other non-empty value is
                                // treated as the end of the scan.
                                switch (activeStatus) {

                                    case "active":
                                        break;

                                    default:

                                        stop = true;

                                        //PARSE FOUND LIGHTS
                                        ArrayList<String> newLightsIds = new ArrayList<>();

                                        // The object holds "lastscan" plus one key per newly found
                                        // light. Example: {"7": {...}, "lastscan": "..."} has
                                        // length 2 and yields the ID list ["7"].
                                        if (jsResponse.length() > 1) {

                                            Log2.error("seems new lights were found");

                                            Iterator<String> iter = jsResponse.keys();

                                            while (iter.hasNext()) {

                                                String key = iter.next();

                                                if (!key.equalsIgnoreCase("lastscan")) {

                                                    newLightsIds.add(key);

                                                }


                                            }

                                            if (newLightsIds.size() > 0) {


                                                // Stored under the bridge MAC address so that
                                                // getLightsForBridge can pass these IDs to
                                                // updateFoundLights.
                                                newLightsIdsForBridge.put(phAccessPoint.getBridge().getMac(), newLightsIds);

                                                getLightsForBridge(phAccessPoint, username, true);

                                            } else {

                                                // With no new IDs, the flag decides between
                                                // re-reading the whole light list and finishing with
                                                // the list unchanged.
                                                if (refreshLightsIfNoNewLightsFound) {

                                                    getLightsForBridge(phAccessPoint, username, false);


                                                } else {

                                                    listener.onFinishDiscovery(phAccessPoint);

                                                }

                                            }

                                        } else {

                                            Log2.error("seems no new lights were found");

                                            if (refreshLightsIfNoNewLightsFound) {

                                                getLightsForBridge(phAccessPoint, username, false);


                                            } else {

                                                listener.onFinishDiscovery(phAccessPoint);

                                            }

                                        }
                                        Log2.error("getSearchNewLightsStatusForBridge,default end");
                                        break;
                                }

                            } else {

                                stop=true;
                                listener.onError("Bridge error!");

                            }

                        } else {

                            stop=true;

                            listener.onError("No response from bridge!");


                        }

                    }else{

                        stop=true;

                        listener.onError("No response from bridge!");


                    }

                }

                @Override
                public void onError(String error) {

                    if(stop){

                        return;

                    }

                    Log2.error("bridge error=" + error);

                    stop=true;

                    listener.onError(error);

                }

            });
            bridge.execute(parameters);

        }

        /**
         * Reads GET /lights synchronously and turns each top-level key, the light ID, into a
         * PHLight. Gson fills the fields from the JSON, then type and identifier are set and a
         * PHLightState is built from the "state" object. The lights are then merged with the new
         * IDs or replace the whole list, and the listener gets onFinishDiscovery or onError.
         */
        public void getLightsForBridge(final BridgeInfo phAccessPoint,String token, final boolean addNewFound){

            Log2.error("getLightsForBridge,addnewfound="+addNewFound);


            String initialURL = ("http://" + phAccessPoint.getBridge().getIp() + "/api/"+ token +"/lights");

            String[] parameters = new String[3];
            parameters[0] = "GET";
            parameters[1] = initialURL;
            parameters[2] = null;

            Log2.error("url="+initialURL);

            TrustAllHttpTask bridge = new TrustAllHttpTask();

            String response = null;

            try {


                // get() blocks this thread until the task completes; an interruption or a failed
                // task leaves response null, which ends in onError with "Bridge error!".
                response = bridge.execute(parameters).get();


            } catch (InterruptedException e) {

                e.printStackTrace();

            } catch (ExecutionException e) {

                e.printStackTrace();

            }

            if (response != null && !response.isEmpty()) {

                try {

                    JSONObject obj = new JSONObject(response);

                    Gson gson = new Gson();


                    Iterator<String> iter = obj.keys();

                    ArrayList<LmfHueProfComLight> foundLights = new ArrayList<>();

                    while (iter.hasNext()) {

                        //LIGHT UID
                        String next = iter.next();

                        Log2.error("next value" + next);

                        JSONObject lightStuff = obj.getJSONObject(next);
                        JSONObject tempLight = new JSONObject(lightStuff.toString());

                        Log2.error("light object value" + tempLight.toString());

                        // Gson maps the JSON keys that match PHLight fields; the type and the ID,
                        // which is the key rather than a field, are set by hand afterwards.
                        PHLight l = gson.fromJson(tempLight.toString(), PHLight.class);

                        l.setLightType(tempLight.getString("type"));

                        l.setIdentifier(next);

                        PHLightState tempState = new PHLightState();

                        // Each state field is read in its own try, so a light whose state lacks a
                        // key, such as "hue" or "ct", keeps the PHLightState default for that
                        // field while the other fields are still set.
                        try {

                            tempState.setReachable(tempLight.getJSONObject("state").getBoolean("reachable"));

                        } catch (Exception e) {


                        }

                        try {

                            tempState.setColorMode(PHLight.PHLightColorMode.fromString(tempLight.getJSONObject("state").getString("colormode")));


                        } catch (Exception e) {


                        }
                        try {

                            tempState.setOn(tempLight.getJSONObject("state").getBoolean("on"));


                        } catch (Exception e) {


                        }

                        try {

                            tempState.setBrightness(tempLight.getJSONObject("state").getInt("bri"));


                        } catch (Exception e) {


                        }

                        try {

                            tempState.setCt(tempLight.getJSONObject("state").getInt("ct"));


                        } catch (Exception e) {


                        }

                        try {

                            tempState.setHue(tempLight.getJSONObject("state").getInt("hue"));


                        } catch (Exception e) {


                        }


                        try {

                            tempState.setSaturation(tempLight.getJSONObject("state").getInt("sat"));


                        } catch (Exception e) {


                        }

                        Log2.error("lightstateis null=" + (tempState == null));

                        l.setLastKnownLightState(tempState);


                        Log2.error("phlight aft:" + l.toString());

                        // Each light is tagged with the MAC address of the bridge it came from.
                        LmfHueProfComLight _light = new LmfHueProfComLight(phAccessPoint.getBridge().getMac(), l);

                        Log2.error("hue template light is null=" + (_light == null));
                        Log2.error("hue template light reachable=" + _light.light.getLastKnownLightState().isReachable());

                        foundLights.add(_light);

                        Log2.error("------------------------------------------------------------------------------");

                    }

                    // With addNewFound set, the new list is merged with the IDs stored by the
                    // status poll; otherwise it replaces the bridge's light list.
                    if (addNewFound) {

                        phAccessPoint.updateFoundLights(foundLights, newLightsIdsForBridge.get(phAccessPoint.getBridge().getMac()));


                    } else {

                        phAccessPoint.setLights(foundLights);

                    }

                    listener.onFinishDiscovery(phAccessPoint);


                } catch (Exception e) {

                    // An exception on any light, such as a missing "type", aborts the whole list:
                    // nothing is stored and the exception text goes to onError.
                    listener.onError(e.toString());

                    Log2.error("bridge error=" + e.toString());

                }

            } else {

                listener.onError("Bridge error!");

            }

            Log2.error("getLightsForBridge, ended");


        }

    }

    public void setDoPingNewLights(boolean doPingNewLights) {


    }

    /**
     * Sends a synchronous DELETE /lights/<id> with the token stored in the BridgeInfo and blocks
     * the caller until it answers. It returns "success" only when the response contains that word;
     * an empty answer, an interruption or a failed task all give "failed".
     */
    public String deleteBridgeLight(BridgeInfo phAccessPoint, String lightUID){

        String res = "failed";

        String initialURL = ("http://" + phAccessPoint.getBridge().getIp() + "/api/"+ phAccessPoint.getToken() +"/lights/"+ lightUID);

        String[] parameters = new String[3];
        parameters[0] = "DELETE";
        parameters[1] = initialURL;
        parameters[2] = null;


        TrustAllHttpTask bridge = new TrustAllHttpTask();

        String response = null;

        try {


            response = bridge.execute(parameters).get();


        } catch (InterruptedException e) {

            e.printStackTrace();

        } catch (ExecutionException e) {

            e.printStackTrace();

        }

        if (response != null && !response.isEmpty()) {

            if (response.contains("success")) {

                res = "success";

            }
        }

        return  res;
    }

    /**
     * Same as searchNewLightsForBridge, with the token taken from the BridgeInfo.
     */
    public void searchNewLightsForBridgeWithMacManual(BridgeInfo phAccessPoint, JSONArray serialNumbers, final LightsDiscoveryListener listener, final boolean refreshIfNoNewFound) {

        searchNewLightsForBridge(phAccessPoint, phAccessPoint.getToken(), serialNumbers, listener, refreshIfNoNewFound);

    }


    /**
     * Inner class sharing the outer set and listener. Every 5 seconds it walks the set: each
     * selected entry gets a reachability ping on its own thread, and each unselected entry gets a
     * POST /api registration attempt. A successful registration stores the returned token, marks
     * the entry linked and selected, and loads its lights. kill() ends the loop and makes pending
     * callbacks return early.
     */
    class PingBridgeThread extends Thread {

        /**
         * Becomes "lum" followed by the start time in milliseconds, for example "lum12345", and
         * stays fixed for this thread's lifetime, so each restart registers under a different
         * devicetype.
         */
        String randomNameToSendBridge = "lum";
        /**
         * Volatile because kill() sets it from another thread, while the loop and the HTTP
         * callbacks read it.
         */
        public volatile boolean doPing = true;

        PingBridgeThread() {

            randomNameToSendBridge = randomNameToSendBridge.concat(String.valueOf(Calendar.getInstance().getTimeInMillis()));

            Log2.error("bridge ping started");

        }

        @Override
        public void run() {

            // A thread killed before it starts exits without pinging.
            if(!doPing){

                return;

            }

            Log2.error("ping before  while!!!!,size-" + foundPhAccessPoints.size());

            while (doPing) {

                for (final HueBridgeEntry phAccessPoint : foundPhAccessPoints) {

                    if(phAccessPoint.selected){

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Each ping runs on its own thread so a slow host does not delay
                                // the loop over the other bridges.
                                final boolean reachable = CommonUtils.pingHost(phAccessPoint.accessPoint.getIpAddress(), 300 + 50);

                                Log2.error("pushed, reachable=" + reachable + ", old reachable=" + phAccessPoint.enabled);


                                // The listener is notified only on a change, so bridges that stay
                                // up or stay down produce no updates.
                                if (phAccessPoint.enabled != reachable) {

                                    phAccessPoint.enabled = reachable;

                                    Log2.error("pushed, different");

                                    listener.onBridgesUpdate(foundPhAccessPoints);

                                }

                            }
                        }).start();

                    }else{

                        // not linked yet: try to register with the bridge
                        String[] parameters = new String[3];
                        parameters[0] = "POST";
                        parameters[1] = "http://" + phAccessPoint.accessPoint.getIpAddress() + "/api";


                        // and send body json with our "unique" username as devicetype

                        JSONObject body = new JSONObject();

                        try {


                            body.accumulate("devicetype", randomNameToSendBridge);


                        } catch (JSONException err) {

                            Log2.error("devicetype error" + err.toString());


                        }


                        parameters[2] = body.toString();


                        // finished building request string

                        TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
                            @Override
                            public void onResponse(String response, int code) {


                                if (!doPing) {

                                    return;

                                }

                                // A successful answer looks like [{"success":{"username":"T"}}]. T
                                // becomes the entry's token, and the entry is marked enabled,
                                // selected, linked and updating, so later rounds ping it instead
                                // of registering again.
                                if (response != null && response.contains("success")) {

                                    try {

                                        JSONArray responseArray = new JSONArray(response);

                                        JSONObject jsob = responseArray.getJSONObject(0).getJSONObject("success");


                                        Log2.error("bridge response jsob=" + jsob.toString());

                                        String token = jsob.getString("username");

                                        phAccessPoint.enabled = true;
                                        phAccessPoint.apiToken = token;

                                        phAccessPoint.selected = true;
                                        phAccessPoint.linked = true;
                                        phAccessPoint.updating = true;

                                        listener.onBridgesUpdate(foundPhAccessPoints);

                                        // Called with addNewFound false, so it returns at once and
                                        // the callback thread does not wait for the light list.
                                        getLightsForBridge(phAccessPoint, token, false);

                                    } catch (Exception err) {

                                        err.printStackTrace();

                                        Log2.error("bridge error=" + err.toString());

                                    }

                                } else {


                                    // A non-success answer still shows the bridge is there; the
                                    // ping here can only turn an entry on, never off.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {


                                            final boolean reachable = CommonUtils.pingHost(phAccessPoint.accessPoint.getIpAddress(), 300 + 50);

                                            if (reachable) {

                                                phAccessPoint.enabled = true;

                                                listener.onBridgesUpdate(foundPhAccessPoints);

                                            }
                                        }
                                    }).start();


                                }
                            }

                            @Override
                            public void onError(String error) {


                                // A transport error can only turn the entry off, and only when the
                                // ping also fails.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {


                                        final boolean reachable = CommonUtils.pingHost(phAccessPoint.accessPoint.getIpAddress(), 300 + 50);

                                        if (!reachable) {

                                            phAccessPoint.enabled = false;

                                            listener.onBridgesUpdate(foundPhAccessPoints);

                                        }
                                    }
                                }).start();


                            }

                        });
                        bridge.execute(parameters);

                    }

                }

                // 5-second pause between rounds; the interrupt from kill() ends it early, and the
                // loop then sees doPing false.
                try {

                    Thread.sleep(5000);

                } catch (InterruptedException ex) {

                    Log2.error(ex.toString());


                }

            }

        }

        public String getRandomNameToSendBridge() {

            return randomNameToSendBridge;

        }

        /**
         * Asynchronous version of the light read for a HueBridgeEntry. Parsing matches the static
         * thread's getLightsForBridge. With addNewFound false, the light list is replaced and the
         * listener is notified. With it true, the list is merged through updateLights without any
         * notification, and the caller waits until the callback has run.
         */
        public void getLightsForBridge(final HueBridgeEntry phAccessPoint,String token, final boolean addNewFound){
            Log2.error("getLightsForBridge,addnewfound="+addNewFound);

            String initialURL = ("http://" + phAccessPoint.accessPoint.getIpAddress() + "/api/"+ token +"/lights");

            String[] parameters = new String[3];
            parameters[0] = "GET";
            parameters[1] = initialURL;
            parameters[2] = null;

            Log2.error("url="+initialURL);

            // One-element array so the anonymous callback can set a flag the enclosing method
            // reads, since captured locals must be effectively final.
            final boolean[] hasFinished = {false};

            TrustAllHttpTask bridge = new TrustAllHttpTask(new ResponseCallback() {
                @Override
                public void onResponse(String response, int code) {

                    Log2.error("getLightsForBridge,onresponse="+addNewFound);

                    if(response!=null) {

                        Log2.error("bridge response=" + response);

                    }

                    // After kill() the response is dropped, but the flag is still set so a waiting
                    // caller is released.
                    if(!doPing){
                        hasFinished[0] =true;
                        Log2.error("getLightsForBridge,!doping, returning");
                        return;
                    }

                    if(response!=null&&!response.isEmpty()){

                        try {

                            JSONObject obj = new JSONObject(response);

                            Gson gson = new Gson();


                            Iterator<String> iter = obj.keys();

                            ArrayList<LmfHueProfComLight> foundLights = new ArrayList<>();

                            while (iter.hasNext()) {

                                //LIGHT UID
                                String next = iter.next();

                                Log2.error("next value"+next);

                                JSONObject lightStuff = obj.getJSONObject(next);
                                JSONObject tempLight = new JSONObject(lightStuff.toString());

                                Log2.error("light object value"+tempLight.toString());

                                PHLight l = gson.fromJson(tempLight.toString(), PHLight.class);

                                l.setLightType(tempLight.getString("type"));

                                l.setIdentifier(next);

                                PHLightState tempState = new PHLightState();

                                try {

                                    tempState.setReachable(tempLight.getJSONObject("state").getBoolean("reachable"));

                                } catch (Exception e) {


                                }

                                try {

                                    tempState.setColorMode(PHLight.PHLightColorMode.fromString(tempLight.getJSONObject("state").getString("colormode")));


                                } catch (Exception e) {


                                }
                                try {

                                    tempState.setOn(tempLight.getJSONObject("state").getBoolean("on"));


                                } catch (Exception e) {


                                }

                                try {

                                    tempState.setBrightness(tempLight.getJSONObject("state").getInt("bri"));


                                } catch (Exception e) {


                                }

                                try {

                                    tempState.setCt(tempLight.getJSONObject("state").getInt("ct"));


                                } catch (Exception e) {


                                }

                                try {

                                    tempState.setHue(tempLight.getJSONObject("state").getInt("hue"));


                                } catch (Exception e) {


                                }


                                try {

                                    tempState.setSaturation(tempLight.getJSONObject("state").getInt("sat"));


                                } catch (Exception e) {


                                }

                                Log2.error("lightstateis null="+(tempState==null));

                                l.setLastKnownLightState(tempState);


                                Log2.error("phlight aft:"+l.toString());

                                LmfHueProfComLight _light = new LmfHueProfComLight(phAccessPoint.accessPoint.getMacAddress(),l);

                                Log2.error("hue template light is null="+(_light==null));
                                Log2.error("hue template light reachable="+_light.light.getLastKnownLightState().isReachable());

                                foundLights.add(_light);

                                Log2.error("------------------------------------------------------------------------------");

                            }

                            // The IDs come from the outer newLightsIdsForBridge under this entry's
                            // MAC address; a missing entry passes null.
                            if(addNewFound){

                                phAccessPoint.updateLights(foundLights, newLightsIdsForBridge.get(phAccessPoint.accessPoint.getMacAddress()));

                            }else{

                                phAccessPoint.lights = foundLights;

                                listener.onBridgesUpdate(foundPhAccessPoints);

                            }

                        } catch (Exception e) {

                            Log2.error("bridge error="+e.toString());

                        }

                    }

                    // Reached after every response, including an empty body or a parse failure, so
                    // the wait below always ends once a response or error arrives.
                    hasFinished[0] = true;

                }

                @Override
                public void onError(String error) {

                    Log2.error("getLightsForBridge,!error="+error);

                    hasFinished[0] = true;

                }

            });
            bridge.execute(parameters);

            // wait until the callback has handled the response
            if(addNewFound) {

                // Spins on the flag, which the callback sets in both onResponse and onError; with
                // addNewFound false the method returns immediately.
                while (!hasFinished[0]){}

            }

            Log2.error("getLightsForBridge, ended");


        }


        /**
         * Clearing doPing ends the loop and makes pending registration and light callbacks return
         * early, and the interrupt cuts short the 5-second sleep. Ping threads already started
         * still finish and can still notify the listener.
         */
        public void kill(){

            Log2.error("killing ping");

            doPing = false;

            interrupt();

        }

    }


}
