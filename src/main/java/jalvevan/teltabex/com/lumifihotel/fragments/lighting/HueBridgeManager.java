/*
 * Builds and tracks a list of Hue bridges from the active profile, reads each bridge's lights over
 * HTTP and reports results through a BridgeScanCallback. discoverBridges runs on its own thread:
 * it pings each bridge, fetches lights where reachable, and collects reachable bridges without a
 * valid token into reachableBridges. startPinging hands that list to a BridgePingThread, whose
 * successful pairings mark those same BridgeInfo objects. finishLinking then copies new tokens
 * into the bridges, refetches lights, stops the pinging and delivers the list. Because of this,
 * discoverBridges must have filled reachableBridges before startPinging or finishLinking are
 * useful.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.lighting;

import app.logging.Log2;
import com.google.gson.Gson;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.contracts.BridgeScanCallback;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.network.TrustAllHttpTask;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles operations related to phillips hue bridges, ranging from
 * discovering the bridges, fetching the associated lights,
 * sending the result to the UI.
 */
public class HueBridgeManager {
    /**
     * Every paired bridge of type "PhilipsHueBridge" from the active profile, replaced by a new
     * list on each discovery.
     */
    volatile ArrayList<BridgeInfo> bridges;
    /**
     * Bridges that answered the ping but whose token was not marked valid. The same list object is
     * given to the ping thread.
     */
    volatile ArrayList<BridgeInfo> reachableBridges;
    private BridgeScanCallback bridgeListener;

    /**
     * Null whenever no pinging has been started or it has been stopped.
     */
    BridgePingThread pingThread;


    public HueBridgeManager(BridgeScanCallback bridgeListener) {
        this.bridgeListener = bridgeListener;
    }
    /**
     * Use LmfSdk to get all paired hue bridges of the current profile.
     * For each bridge perform the following operations:
     * 1 . check if reachable
     * 2 . fetch lights
     * Finally deliver result to UI
     */
    public void discoverBridges() {
        // Runs on a separate thread because pingHost and fetchLights both block, fetchLights by
        // waiting on the HTTP task. All callback methods here are therefore called from this
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Profile profile = LmfSDK.getInstance().getActiveProfile();
                if (profile == null) {
                    bridgeListener.showMessage("No active profile found!", true);
                    return;
                } else {
                    List<ProfileBridge> pb = profile.getProfileBridges().getPairedBridges();
                    if (pb != null && pb.size() != 0) {
                        bridges = new ArrayList<>();
                        for (ProfileBridge b : pb) {
                            // Bridges of any other type are left out of bridges entirely.
                            if (b.getType().equals("PhilipsHueBridge")) {
                                // clear the replacement of already assigned phillips hue lights
                                for (ProfileLight light : b.getLights()) {
                                    // Each discovery clears the replacement of every light on a
                                    // Hue bridge before the lights are fetched again.
                                    light.setReplacementLight(null);
                                }

                                BridgeInfo bridgeInfo = new BridgeInfo(b);
                                bridges.add(bridgeInfo);
                                bridgeInfo.setReachable(CommonUtils.pingHost(b.getIp(), 3500));
                                if (bridgeInfo.isReachable()) {
                                    // fetchLights sets tokenValid to true when the bridge answers
                                    // with a JSON object and to false when it answers with an
                                    // array. That result decides below whether the bridge needs
                                    // linking.
                                    fetchLights(bridgeInfo, bridgeInfo.getBridge().getApiToken());
                                }
                            }
                        }
                        if (bridges != null && bridges.size() != 0) {
                            BridgeInfo bridgeInfo;
                            int unreachableCount = 0;
                            reachableBridges = new ArrayList<>();
                            // For example, bridge A is unreachable, B is reachable with a valid
                            // token and C is reachable with an invalid token. That gives
                            // unreachableCount 1 and reachableBridges [C], then the message "1
                            // phillips hue bridge(s) not reachable!" and showBridgeList(bridges,
                            // true).
                            for (int i = 0; i < bridges.size(); i++) {
                                bridgeInfo = bridges.get(i);
                                if (!bridgeInfo.isReachable()) {
                                    unreachableCount++;
                                } else if (!bridgeInfo.isTokenValid()) {
                                    reachableBridges.add(bridgeInfo);
                                }
                            }
                            if (unreachableCount > 0) {
                                String logMsg = unreachableCount + " phillips hue bridge(s) not reachable!";
                                bridgeListener.showMessage(logMsg, false);
                            }

                            // The full list is passed either way; the flag is true only when at
                            // least one bridge still awaits linking.
                            if (reachableBridges.size() > 0) {
                                bridgeListener.showBridgeList(bridges, true);
                            } else {
                                bridgeListener.showBridgeList(bridges, false);
                            }
                        } else {
                            bridgeListener.showMessage("No phillips hue bridges found for active profile!", true);
                        }

                    } else {
                        bridgeListener.showMessage("No bridges associated with active profile found!", true);
                    }
                }
            }
        }).start();
    }

    /**
     * Starts polling the reachable bridges without a valid token every 5 seconds
     * and refreshes the bridge list through bridgeListener.refresh() once one is paired.
     * Stop it with stopPinging() when the bridge screen is left.
     */
    public void startPinging() {
        // Called from the ping thread's HTTP reply callback once per bridge that pairs.
        BridgePingThread.PairingListener listener = new BridgePingThread.PairingListener() {
            @Override
            public void onPaired() {
                bridgeListener.refresh();
            }
        };
        // Passes the list object itself, so pairing marks set by the thread are visible to
        // finishLinking.
        pingThread = new BridgePingThread(reachableBridges, listener);
        pingThread.start();
    }

    public void deliverBridges() {
        bridgeListener.showBridges(bridges);
    }

    public void stopPinging() {
        // requestStop only clears a flag, and the thread may sleep up to five seconds more. The
        // field is cleared at once, so a later startPinging builds a new thread.
        if (pingThread != null && pingThread.isAlive())
            pingThread.requestStop();
        pingThread = null;
    }

    public void finishLinking() {
        if (reachableBridges != null && reachableBridges.size() > 0) {
            for (BridgeInfo ri : reachableBridges) {
                if (ri.isPaired()) {
                    // The username from pairing becomes the bridge's API token before the lights
                    // fetch below, so that fetch uses the new token.
                    if (ri.getToken() != null && !ri.getToken().isEmpty())
                        ri.getBridge().setApiToken(ri.getToken());
                }
                if (ri.isReachable()) {
                    // Reachable bridges that did not pair are fetched again with their old token.
                    fetchLights(ri, ri.getBridge().getApiToken());
                }
            }
        }
        // fetchLights blocks until each reply arrives, so the list is delivered only after every
        // light list has been updated.
        stopPinging();
        deliverBridges();
    }
    /**
     * Fetch all lights connected to the bridge and set them to bridgeInfo :: bridgeInfo.setLights(list);
     * Makes a blocking api call to the hue bridge based on ip and apiToken, and parses
     * the info about each light via Gson
     * @param bridgeInfo  Instance of paired Hue bridge
     * @param apiToken associated with bridge
     */
    public void fetchLights(BridgeInfo bridgeInfo, String apiToken) {
        String url = "http://" + bridgeInfo.getBridge().getIp() + "/api/" + apiToken + "/lights";
        Log2.error("url=http://" + bridgeInfo.getBridge().getIp() + "/api/***/lights");
        String result;
        try {
            // get() waits for the task to finish. An interrupt or a failed task leaves result
            // null, so the bridge's lights and token flag stay as they were.
            result = (String) new TrustAllHttpTask().execute("GET", url, null).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            result = null;
        }
        if (result != null && !result.isEmpty()) {
            Object json = null;
            try {
                // nextValue tells an object from an array; unparseable text leaves json null and
                // the method returns without changes.
                json = new JSONTokener(result).nextValue();
            } catch (Exception ignored) {
            }

            if (json == null) {
                return;
            }
            if (json instanceof JSONObject) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Gson gson = new Gson();
                    // The object's keys are the bridge's light ids, and each value describes one
                    // light.
                    Iterator keys = obj.keys();
                    ArrayList<LmfHueProfComLight> light_list = new ArrayList<>();
                    String key;
                    while (keys.hasNext()) {
                        key = (String) keys.next();
                        Log2.error("next value" + key);
                        JSONObject innerobj = new JSONObject(obj.getJSONObject(key)
                                .toString());
                        Log2.error("light object value" + innerobj.toString());
                        // Gson fills the light from its JSON fields; the type and the id (the key)
                        // are then set explicitly.
                        PHLight light = gson.fromJson(innerobj.toString(), PHLight.class);
                        light.setLightType(innerobj.getString("type"));
                        light.setIdentifier(key);
                        PHLightState lightStart = new PHLightState();
                        // Each state field is read in its own try block. A state missing one
                        // field, for example "hue", still gets all of its other fields set.
                        try {
                            boolean reachable = innerobj.getJSONObject("state")
                                    .getBoolean("reachable");
                            lightStart.setReachable(reachable);
                        } catch (Exception ignored) {
                        }
                        try {
                            PHLight.PHLightColorMode colorMode = PHLight.PHLightColorMode
                                    .fromString(innerobj.getJSONObject("state")
                                            .getString("colormode"));
                            lightStart.setColorMode(colorMode);
                        } catch (Exception ignored) {
                        }
                        try {
                            boolean on = innerobj.getJSONObject("state").getBoolean("on");
                            lightStart.setOn(on);
                        } catch (Exception ignored) {
                        }

                        try {
                            int b = innerobj.getJSONObject("state").getInt("bri");
                            lightStart.setBrightness(b);
                        } catch (Exception ignored) {
                        }

                        try {
                            int b = innerobj.getJSONObject("state").getInt("ct");
                            lightStart.setCt(b);
                        } catch (Exception ignored) {
                        }

                        try {
                            int b = innerobj.getJSONObject("state").getInt("hue");
                            lightStart.setHue(b);
                        } catch (Exception ignored) {
                        }

                        try {
                            int b = innerobj.getJSONObject("state").getInt("sat");
                            lightStart.setSaturation(b);
                        } catch (Exception ignored) {
                        }

                        Log2.error("lightstateis null="
                                + (lightStart == null));
                        light.setLastKnownLightState(lightStart);
                        Log2.error("phlight aft:" + light.toString());
                        // The bridge MAC is attached so that each light stays tied to the bridge
                        // it came from.
                        LmfHueProfComLight hueLight = new LmfHueProfComLight(
                                bridgeInfo.getBridge().getMac(), light);
                        light_list.add(hueLight);
                        Log2.error("------------------------------------------------------------------------------");
                    }
                    // The list is replaced and the token marked valid only after every key has
                    // parsed. An exception for any light leaves the previous lights and tokenValid
                    // unchanged.
                    bridgeInfo.setLights(light_list);
                    bridgeInfo.setTokenValid(true);
                } catch (Exception e) {
                    Log2.error("bridge error=" + e.toString());
                }
            } else if (json instanceof JSONArray) {
                // An array reply marks the token invalid and leaves the previous lights in place.
                bridgeInfo.setTokenValid(false);
            }
        }
        Log2.error("getLightsForBridge, ended");
    }

}
