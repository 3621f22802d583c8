package com.teltabex.sdk.lib.model.phHue;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfLightManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.managers.LmfSceneMapManager;
import com.teltabex.sdk.lib.managers.LmfSchedulerManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;
import com.teltabex.sdk.lib.model.lmf.LmfMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.schedule.SunriseObject;
import com.teltabex.sdk.lib.utils.ConvertData;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.evtetia.lib.LmfHueSceneMapping;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;
import com.evtetia.lib.ProfileTimer;
import com.philips.lighting.hue.listener.PHBridgeConfigurationListener;
import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.listener.PHScheduleListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.exception.PHHueInvalidAPIException;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;
import com.philips.lighting.model.PHSchedule;
import com.philips.lighting.model.PHSoftwareUpdateStatus;

import app.logging.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
   A bridge wrapper to enable the LMF lib to work with the Hue SDK*/

public class LmfHueBridge extends LmfBridge {

    final private static String SCHEDULE_FUDGE = "schedule_fudge";
    /**
     * Key of the object inside the first element of a scene POST response, shaped like
     * [{"success":{"id":"abc"}}]; the new scene id is read from that object's "id" field in every
     * scene-creating method here.
     */
    final private static String SUCCESS = "success" ;
    final private static String ACTIVATE = "ACTIVATE" ;
    final private static String CREATE_GROUP = "CreateGroup" ;
    final private static String LONG_LOG_TAG = "LongLogTag";
    /**
     * ZERO serves as an array index, a substring start, the error code passed to listeners and the
     * zero-millisecond pause that setGroupState and setGroupStateToOff give checkGroupsSize.
     */
    final private static int ZERO = 0;
    /**
     * One-second pause used after scene light-list writes, after group calls, between scene and
     * group deletions and between the preset schedules.
     */
    final private static int THOUSAND = 1000;
    /**
     * Length limit for the names of the before-cleaning and cleaning scenes; longer mood ids or
     * names are cut to their first 15 characters.
     */
    final private static int FIFTEEN = 15;
    /**
     * Milliseconds waited before each per-light write into a freshly saved scene, and inside
     * setLightsOff's state-update callback.
     */
    final private static int ONE_HUNDRED_FIFTY = 150;
    /**
     * SIXTEEN and EIGHT turn a digest into an identifier: the first EIGHT hex characters are read
     * in base SIXTEEN, so every identifier is a decimal number from 0 to 4294967295, for example
     * hex ff000001 gives 4278190081.
     */
    final private static int SIXTEEN = 16;
    final private static int TWO_HUNDRED = 200;
    /**
     * Transition time given to the before-cleaning and cleaning scenes, to their stored light
     * states and to scenes posted by POST; the Hue API counts it in steps of 100 ms, so 40 is four
     * seconds.
     */
    final private static int FORTY = 40;
    final private static int EIGHT = 8;
    /**
     * Scales passed to LmfUtils.floatToInt: brightness is scaled against 253 and then has 1 added,
     * hue is scaled against 65535 and saturation against 254. The same three scales are used
     * wherever a colour is converted for the bridge.
     */
    final private static int BRIGHTNESS  = 253;
    final private static int HUE = 65535;
    final private static int SATURATION = 254;
    /**
     * Group limit: checkGroupsSize starts pruning when the free slots under this count are no more
     * than the number of rooms, and createExtraGroups loops this many times.
     */
    final private static int MAX_GROUPS  = 64;
    /**
     * Static, so one flag is shared by every LmfHueBridge instance; createExtraGroups only builds
     * groups while it is true and clears it at its end.
     */
    private static boolean extraGroupsPending;
    final static private String SUCCESS_CAPS = "SUCCESS"  ;
    final static private String GET_BEFORE_MOOD = "GET BEFORE MOOD" ;
    final static private String SAVE_SCENE = "SAVE SCENE" ;

    /**
     * Returned by getBridgeName; set by the access-point constructor and by setBridgeName, and
     * left empty for a bridge built from a PHBridge.
     */
    String bridge_name = "";
    /**
     * One-element arrays let anonymous scene listeners store the id the bridge assigns: newsceneId
     * serves createCleaningScene and beforeCleaningId serves createBeaforeCleaning. Each is set to
     * null before its save, so a save that ends without an id leaves null and the per-light writes
     * are skipped.
     */
    String[] newsceneId = new String[1];
    String[] beforeCleaningId = new String[1];
    String[] beforeCleaningCurrent = new String[1];
    String[] initId = new String[1];
    String scene_id;
    /**
     * Source of the IP address and username in every REST URL built here; only the access-point
     * constructor sets it, and getPhAccessPoint returns it.
     */
    PHAccessPoint phAccessPoint;
    /**
     * Moods whose scene is still to be written once all their lights have finished updating.
     */
    private final Set<LmfMood> pendingSceneMoods = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<LmfMood, Boolean>()));

    /**
     * Reads the MAC from the cached bridge configuration. It returns null until a PHBridge is set,
     * and that value is passed on as is into the scene-map lookups and mappings of the callers.
     */
    @Override
    public String getMacAddress() {
        if(bridge != null) return bridge.getResourceCache().getBridgeConfiguration().getMacAddress();

        return null;
    }


    /**
     * The username is also set on the access point, so URLs built from getPhAccessPoint carry it.
     * The PHBridge field stays null here, so setBridge must run before any method that reads the
     * resource cache or sends a bridge command.
     */
    public LmfHueBridge(PHAccessPoint accessPoint, String username, String bridge_name) {
        super(username);
        super.setType(LmfBridge.BridgeType.PHILLIPS_HUE);
        this.phAccessPoint = accessPoint;
        this.phAccessPoint.setUsername(username);
        this.bridge_name = bridge_name;
    }
	
    /**
     * Takes the username from the bridge's cached configuration. This path sets neither
     * phAccessPoint nor the bridge type, so getPhAccessPoint returns null for a bridge built this
     * way, and the REST-based methods read it.
     */
    public LmfHueBridge(PHBridge bridge) {
        super(bridge.getResourceCache().getBridgeConfiguration().getUsername());

        this.bridge = bridge;
    }

    /**
     * Hue SDK bridge used for every light, group, scene and schedule call and for its resource
     * cache; worker threads started in this class read it after the method that started them has
     * returned.
     */
    PHBridge bridge;

    /**
     * This sets all lights in the list fbackRef to the off state
     * @param fbackRef the list of lights to set the lightState for
     */
    @Override
    public void setLightsOff(final ArrayList<LmfLight> fbackRef, long toggle) {
        // Each light gets its own thread and a fresh state holding only on=false, so the requests
        // are sent independently and finish in no set order. Any of the three result callbacks
        // clears that light's updating flag; the colour read from the light's state plays no part
        // in the request.
        for(final LmfLight light : fbackRef) {
            final LmfLightState lState = light.getLightState();

            final LmfColor lmfColor = lState.getColor();
            final PHLightState lightState = new PHLightState();
            lightState.setOn(false);

            Thread t = new Thread()
            {
                public void run()
                {
                    // updateLightState is issued from the new thread, so setLightsOff returns
                    // before any request completes and the caller learns of completion only
                    // through the updating flags.
                    bridge.updateLightState(light.getBulbIdentifier(), lightState, new PHLightListener() {
                        @Override
                        public void onReceivingLightDetails(PHLight phLight) {

                        }

                        @Override
                        public void onReceivingLights(List<PHBridgeResource> list) {

                        }

                        @Override
                        public void onSearchComplete() {

                        }

                        @Override
                        public void onSuccess() {
                            light.updating = false;
                        }

                        @Override
                        public void onError(int i, String s) {
                            light.updating = false;
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {
                            light.updating = false;
                            try {
                                // The 150 ms pause runs inside the state-update callback after the
                                // flag has already been cleared, so pollers may see the light as
                                // finished before the callback returns.
                                Thread.sleep(ONE_HUNDRED_FIFTY);
                            } catch (InterruptedException e) {
                                Log2.error(e.toString());
                            }
                        }
                    });
                }
            };

            t.start();
        }
    }

    /**
     * This hue specific method deletes all schedulers on the bridge
     */
    @Override
    public void deleteAllSchedulers() {
        // Both lists the cache returns, for true and then for false, are walked and every entry
        // removed. The listeners ignore every outcome, so a failed removal goes unreported, and
        // nothing here waits for the callbacks.
        List<PHSchedule> phSchedules = bridge.getResourceCache().getAllSchedules(true);
        for(PHSchedule phSchedule : phSchedules) {
            bridge.removeSchedule(phSchedule.getIdentifier(), new PHScheduleListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                }

                @Override
                public void onCreated(PHSchedule phSchedule) {

                }
            });
        }
        List<PHSchedule> phTimers = bridge.getResourceCache().getAllSchedules(false);
        for(PHSchedule phTimer : phTimers) {
            bridge.removeSchedule(phTimer.getIdentifier(), new PHScheduleListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                }

                @Override
                public void onCreated(PHSchedule phSchedule) {

                }
            });
        }
    }

    @Override
    public void updateAllSunriseSchedulers(ArrayList<SunriseObject> sunriseObjects, JSONObject offsets) {
        // Every schedule in the cache's true list is compared with every sunrise object, so the
        // work grows with schedules times objects, and the hash is recomputed in each pairing.
        List<PHSchedule> schedulers = bridge.getResourceCache().getAllSchedules(true);
        //match each bridge schedule against the locally stored sunrise objects and update its date
        for(PHSchedule schedule : schedulers) {
            for(SunriseObject sobj : sunriseObjects) {
                byte[] hash = null;
                try {
                    // The schedule name sought is the SHA-1 of the sunrise object's scheduleId,
                    // cut to its first eight hex digits and printed in decimal; a digest beginning
                    // ff000001 yields the name 4278190081, which is compared with the schedule's
                    // name.
                    hash = encrypt(
                            sobj.scheduleId);
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                String identifier = String.valueOf(
                        Long.parseLong(byteArrayToHexString(hash).substring(0, EIGHT), SIXTEEN));
                if(schedule.getName().equals(identifier)) {
                    String sunTime = null;
                    // Any sunTime other than "sunrise", compared ignoring case, takes the sunset
                    // offset. A missing key in offsets is logged and leaves sunTime null, and that
                    // null is passed on to ConvertData.makeDate.
                    if(sobj.sunTime.equalsIgnoreCase("sunrise"))
                    {
                        try {
                            sunTime = offsets.getString("sunrise");
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                        }
                    }
                    else {
                        try {
                            sunTime = offsets.getString("sunset");
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                        }
                    }

                    // The text from ConvertData.makeDate is parsed with the yyyy-MM-dd/HH:mm
                    // pattern. If parsing fails the date keeps the current time from new Date(),
                    // and that time is still written to the schedule.
                    String timeString = ConvertData.makeDate(sobj.minutes, sobj.hour,sunTime);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                    Date date = new Date();
                    try {
                        date = dateFormat.parse(
                                        timeString);
                        date = dateFormat.parse(
                                    timeString);
                    } catch (ParseException e) {
                        Log2.error(e.toString());
                    }
                    // Auto-delete is set on every matched schedule before updateSchedule is sent;
                    // the listener reports nothing back, so the caller cannot tell whether the
                    // bridge accepted the new date.
                    schedule.setDate(date);
                    schedule.setAutoDelete(true);
                    bridge.updateSchedule(schedule, new PHScheduleListener() {
                        @Override
                        public void onCreated(PHSchedule phSchedule) {

                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int i, String s) {

                        }

                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                        }
                    });

                }
            }
        }

    }

    /**
     * This method sets a colour temperature for a white lamp
     * @param colourTemp the colour temperature
     */
    @Override
    public void setLightTemp(final LmfLight lmfLight, int colourTemp){
        // Only a cached light whose identifier matches the LmfLight's bulb identifier, ignoring
        // case, and which reports colour-temperature support is changed. With no such light
        // nothing is sent and the LmfLight's updating flag is left as it was.
        List<PHLight> lights = bridge.getResourceCache().getAllLights();
        for(final PHLight light : lights) {
            if(light.supportsCT() && light.getIdentifier().equalsIgnoreCase(lmfLight.getBulbIdentifier())) {
                final PHLightState state = new PHLightState();
                // Only ct is set on this state, so brightness, colour and the on flag are not part
                // of the request.
                state.setCt(colourTemp);
                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(light.getIdentifier(), state, new PHLightListener() {
                            @Override
                            public void onSuccess() {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onError(int code, String message) {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError>errorAttribute) {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();

                // The loop stops at the first matching light, so a second cached light with the
                // same identifier is never touched.
                break;
            }
        }
    }

    /**
     * This method sets the given light brightness and state
     * @param fbackRef the lmflight object
     */
    @Override
    public void setLightBrightness(final LmfLight fbackRef){

        // updating is raised before the request and cleared by any of the result callbacks, so
        // callers can poll it to learn when the bridge has answered.
        final LmfLightState lState = fbackRef.getLightState();
        final LmfColor lmfColor = lState.getColor();
        final PHLightState lightState = new PHLightState();
        lState.setOn(lState.isOn());

        fbackRef.updating = true;

        // Off is sent only when the state is off and brightness is not above zero. An off state
        // that still has brightness, for example isOn false with 0.3, takes the else branch and
        // turns the bulb on at that brightness.
        if(!lState.isOn() && !(lmfColor.getBrightness() > 0.0f)) {

            lightState.setOn(false);

            Thread t = new Thread()
            {
                public void run()
                {
                    bridge.updateLightState(fbackRef.getBulbIdentifier(), lightState, new PHLightListener() {
                        @Override
                        public void onSuccess() {

                            fbackRef.updating = false;
                        }

                        @Override
                        public void onError(int code, String message) {

                            fbackRef.updating = false;
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError>errorAttribute) {

                            fbackRef.updating = false;
                        }

                        @Override
                        public void onReceivingLightDetails(PHLight phLight) {

                        }

                        @Override
                        public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                        }

                        @Override
                        public void onSearchComplete() {

                        }
                    });
                }
            };

            t.start();
        } else {

            // Only the brightness of the HSB triple is sent, scaled against BRIGHTNESS with 1
            // added, so hue and saturation on the bulb stay as they were.
            final float[] hsb = lmfColor.toHSB();

            lightState.setOn(true);
            lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);

            Thread t = new Thread()
            {
                public void run()
                {
                    bridge.updateLightState(fbackRef.getBulbIdentifier(), lightState, new PHLightListener() {

                        @Override
                        public void onSuccess() {

                            fbackRef.updating = false;
                        }

                        @Override
                        public void onError(int code, String message) {

                            fbackRef.updating = false;
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError>errorAttribute) {

                            fbackRef.updating = false;
                        }

                        @Override
                        public void onReceivingLightDetails(PHLight phLight) {

                        }

                        @Override
                        public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                        }

                        @Override
                        public void onSearchComplete() {

                        }
                    });
                }
            };

            t.start();
        }
    }


    /**
     * Save a mood as a scene on the bridge
     * @param mood the mood we are saving
     * @param useNumericSceneId unused
     */
    @Override
    public synchronized void saveMood(LmfMood mood, ProfileRoom room, boolean useNumericSceneId) {
        // Synchronized, so scene writes from this method and the other synchronized methods of the
        // same instance do not interleave. The MAC is read once here and stored in every mapping
        // made below.
        String macAddress = getMacAddress();

        boolean found = false;
        String bridge_scene_identifier = "";
        // Scene names are compared with the mood id ignoring case. The loop does not stop at a
        // match, so when several cached scenes share the name, the last one's identifier is used.
        for(PHScene scene : bridge.getResourceCache().getAllScenes()) {

            if(scene.getName().toLowerCase().equalsIgnoreCase(mood.getId())) {
                found = true;
                bridge_scene_identifier = scene.getSceneIdentifier();

            }
        }

        if(found){

            try {

                // Existing scene: its light list is replaced with a PUT to /scenes/<id>, then each
                // light's state is written under /scenes/<id>/lightstates/<bulb>/. An empty or
                // null identifier skips all writes but the changed flag is still cleared below.
                if(bridge_scene_identifier != null && !bridge_scene_identifier.equalsIgnoreCase("")) {

                    JSONObject scenes = new JSONObject();
                    JSONArray lights = new JSONArray();

                    for (LmfLight lmfLight : mood.getLights()) {

                        lights.put(lmfLight.getBulbIdentifier());
                    }

                    // The body sent is {"lights":[...]}, listing bulb identifiers in the order of
                    // mood.getLights().
                    scenes.accumulate("lights", lights);

                    String scenesString = scenes.toString();
                    String[] scenesStringArray = {"PUT", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + bridge_scene_identifier, scenesString};
                    // The result of get() is kept in a local but not inspected, so a rejected
                    // light list does not stop the per-light writes.
                    String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

                    //pause to write to bridge
                    Thread.sleep(900);

                    for (LmfLight lmfLight : mood.getLights()) {

                        String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + bridge_scene_identifier + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                        JSONObject individualScenes = new JSONObject();

                        LmfColor lmfColor = lmfLight.getLightState().getColor();
                        String[] individualScenesStringArray = new String[3];

                        individualScenesStringArray[ZERO] = "PUT";
                        individualScenesStringArray[1] = individualScenesStringURL;

                        // Body per light: brightness of exactly 0.0 sends {"on":false} and nothing
                        // else; otherwise tunable white sends ct and other types hue and sat, and
                        // both then add bri, scaled against BRIGHTNESS plus 1, and on=true.
                        if(lmfColor.getBrightness() == 0.0f) {
                            individualScenes.accumulate("on", false);
                            individualScenesStringArray[2] = individualScenes.toString();
                        } else {

                            float[] hsb = lmfColor.toHSB();

                            if(lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                individualScenes.accumulate("ct", lmfColor.getCt());

                            } else {

                                individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));
                            }

                            individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                            individualScenes.accumulate("on", true);
                            individualScenesStringArray[2] = individualScenes.toString();

                        }

                        String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                        //add to LmfHueSceneMapManager
                        LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(bridge_scene_identifier, mood.getId(), mood.getRoomId(), macAddress,mood.getMoodName());
                        // One mapping is added per light, each with the same scene id, mood id,
                        // room id, MAC and mood name, so the scene map receives the same entry
                        // once for every light of the mood.
                        LmfSceneMapManager.getInstance().addScene(lmfhsm);

                        //pause to write to bridge
                        Thread.sleep(100);
                    }
                }
            } catch (JSONException e) {
                Log2.error(e.toString());
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            } catch (ExecutionException e) {
                Log2.error(e.toString());
            }

            // The changed flag for the mood name is cleared even when a JSON, interrupt or
            // execution error stopped the writes above, because the catch blocks only log.
            LmfCustomSettingsManager.getInstance().setIsChangedFalseForMood(mood.getMoodName());
        }
        else {
        // No cached scene of that name: a POST to /scenes/ creates one, and the id the bridge
        // returns is used for the per-light writes.
        try {

            JSONObject scenes = new JSONObject();
            // recycle true is sent with every scene this class posts; under the Hue API it lets
            // the bridge delete the scene when it needs room.
            scenes.accumulate("name", mood.getId());
            scenes.accumulate("recycle", true);

            JSONArray lights = new JSONArray();

            for (LmfLight lmfLight : mood.getLights()) {

                lights.put(lmfLight.getBulbIdentifier());
            }

            scenes.accumulate("lights", lights);

            String scenesString = scenes.toString();
            String[] scenesStringArray = {"POST", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/", scenesString};
            String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

            // The response is read as [{"success":{"id":"abc"}}]. A reply whose first element has
            // no "success" object throws JSONException, which skips every light write but still
            // clears the changed flag.
            if(changeScenesResult != null && !changeScenesResult.equalsIgnoreCase("")){

                JSONArray crap = new JSONArray(changeScenesResult);
                JSONObject rubbish1 = crap.getJSONObject(ZERO);
                JSONObject rubbish2 = rubbish1.getJSONObject(SUCCESS);

                // This local scene_id hides the field of the same name; the field is not written
                // here.
                String scene_id = rubbish2.getString("id");

                //pause to write to bridge
                Thread.sleep(900);

                // The same per-light body rules as in the found branch apply to each PUT below.
                if(scene_id != null && !scene_id.equalsIgnoreCase("")) {

                    for (LmfLight lmfLight : mood.getLights()) {

                        String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + scene_id + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                        JSONObject individualScenes = new JSONObject();

                        LmfColor lmfColor = lmfLight.getLightState().getColor();
                        String[] individualScenesStringArray = new String[3];

                        individualScenesStringArray[ZERO] = "PUT";
                        individualScenesStringArray[1] = individualScenesStringURL;

                        if(lmfColor.getBrightness() == 0.0f) {

                            individualScenes.accumulate("on", false);

                            individualScenesStringArray[2] = individualScenes.toString();
                        } else {

                            float[] hsb = lmfColor.toHSB();

                            if(lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                individualScenes.accumulate("ct", lmfColor.getCt());
                            } else {

                                individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));

                            }

                            individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                            individualScenes.accumulate("on", true);
                            individualScenesStringArray[2] = individualScenes.toString();

                        }

                        String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                        // Each light again adds the same mapping, now keyed by the newly created
                        // scene id.
                        LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(scene_id, mood.getId(), mood.getRoomId(), macAddress,mood.getMoodName());
                        LmfSceneMapManager.getInstance().addScene(lmfhsm);

                        Thread.sleep(100);
                    }
                }
            }
        } catch (JSONException e) {
            Log2.error(e.toString());
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        } catch (ExecutionException e) {
            Log2.error(e.toString());
        }
        // Reached whether or not the POST succeeded, since the catches only log.
        LmfCustomSettingsManager.getInstance().setIsChangedFalseForMood(mood.getMoodName());
    }
 }


    /**
     * Determines whether the bulb represented by the lmfLight is reachable
     * @param fbackRef lmframe light object
     * @return false if the bridge reports the bulb as unreachable, true otherwise
     */
    @Override
    public boolean checkLightsReachable( final LmfLight fbackRef) {
        // Identifiers are compared ignoring case. A bulb absent from the cache is reported as
        // reachable, so only a light the bridge has cached as unreachable returns false.
        List<PHLight> lights = bridge.getResourceCache().getAllLights();
        for(PHLight light : lights) {
            if(light.getIdentifier().toLowerCase().equalsIgnoreCase(fbackRef.getBulbIdentifier().toLowerCase())) {
                if(!light.getLastKnownLightState().isReachable()) return false; //bulb is not reachable
                else return true; //bulb is reachable
            }
        }
        // Reached when no cached light matches the bulb identifier.
        return true;
    }

    /**
     * This method loads all lights from the bridge and created the required state
     */
    @Override
    public void loadAndRegisterLights(){
        // LmfHueLight.fromList wraps every light in the resource cache, and the result is handed
        // to LmfLightManager under this bridge.
        LmfLightManager.getInstance().putLightsForBridge(this, LmfHueLight.fromList(this, bridge.getResourceCache().getAllLights()));
    }


    /**
     * Set a mood based on an id name
     * @param mood the mood name
     */
    @Override
    public void setMood(final LmfMood mood, final ProfileRoom r, boolean customMood) {
        // The MAC keys the scene-map lookup below, so a bridge without a PHBridge passes null into
        // it.
        String violatingMAC = getMacAddress();


        // These diagnostic lines read getPhAccessPoint, so setMood needs an access point to be
        // present.
        Log2.error("setmood, bridge mac=" + getPhAccessPoint().getMacAddress());
        Log2.error("setmood, bridge ip=" + getPhAccessPoint().getIpAddress());
        Log2.error("setmood, mood name =" + mood.getMoodName());
        Log2.error("setmood, mood id =" + mood.getId());


        String sceneObjId = "";
        final Boolean[] activated = {false};


        // The scene map is searched by mood name, room identifier and bridge MAC before the bridge
        // cache is consulted.
        sceneObjId = LmfSceneMapManager.getInstance().getSceneId(mood.getMoodName(), r.getRoomIdentifier(), violatingMAC);
        boolean activate = false;

        // Fallback to the cached bridge scenes: a scene whose name equals the mood id, ignoring
        // case, supplies the id; as in saveMood, the last matching scene wins.
        if(sceneObjId == null || sceneObjId.equalsIgnoreCase("")) {
            //look in the bridge resources cache
            List<PHScene> sceneList = bridge.getResourceCache().getAllScenes();
            for(PHScene scene : sceneList) {
                if(scene.getName().toLowerCase().equalsIgnoreCase(mood.getId().toLowerCase())) {
                    activate = true;
                    sceneObjId = scene.getSceneIdentifier();
                }
            }
        }

        // Non-custom moods with an id are activated as a scene on a worker thread. Custom moods
        // with an id go through setCustomMoodForLights, which sets the lights and then rewrites
        // the stored scene; every other case sets the lights one by one through setMoodForLights.
        if((sceneObjId != null && sceneObjId != "" && !customMood) || (activate == true && !customMood))  {
            //scene exists so activate it
            final String finalSceneObjId1 = sceneObjId;
            Thread t = new Thread()
            {
                public void run()
                {

                    bridge.activateScene(finalSceneObjId1, "0", new PHSceneListener() {
                        @Override
                        public void onSuccess() {
                            Log.e("LIGHTSTATE_FAIL","setMood method SUCCESS, scene name: " + finalSceneObjId1);
                            // onSuccess and onStateUpdate only record activation in a local flag;
                            // nothing in this method reads it after the thread starts.
                            activated[0] = true;
                        }

                        @Override
                        public void onError(int code, String message) {
                            Log.e("LIGHTSTATE_FAIL", "setMood " + message);
                            // A failed activation falls back to sending each light its state, and
                            // that path then caches the mood as a new scene through
                            // checkMoodState.
                            setMoodForLights(mood);
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {
                            activated[0] = true;
                        }

                        @Override
                        public void onSceneReceived(PHScene scene) {

                        }

                        @Override
                        public void onScenesReceived(List<PHScene> phScenes) {

                        }
                    });
                }
            };

            t.start();
        }
        else {
            if(customMood && sceneObjId != null && !sceneObjId.equalsIgnoreCase("")) {
                setCustomMoodForLights(sceneObjId, mood);
            }
            else {
                // Reached when no id was found, or for a custom mood without one.
                setMoodForLights(mood); 
            }
        }
    }

    /**
     * Resets a mood - called by the popup window loading state
     * @param mood The mood
     */
    @Override
    public void resetMood(LmfMood mood, ProfileRoom r) {
        // The scene-map lookup here uses the mood's own room id rather than the ProfileRoom
        // argument. Without an id a new scene is created; with one its light list and states are
        // rewritten; in both cases every light is then sent its state directly.
        String violatingMAC = getMacAddress();

        String sceneObjId = LmfSceneMapManager.getInstance().getSceneId(mood.getMoodName(), mood.getRoomId(), violatingMAC);

        // No mapped scene: create one with a POST carrying the mood id as name, recycle true and
        // the light list.
        if(sceneObjId == null || sceneObjId.equalsIgnoreCase("")) {
            try {

                JSONObject scenes = new JSONObject();
                scenes.accumulate("name", mood.getId());
                scenes.accumulate("recycle", true);

                JSONArray lights = new JSONArray();

                for (LmfLight lmfLight : mood.getLights()) {

                    lights.put(lmfLight.getBulbIdentifier());
                }

                scenes.accumulate("lights", lights);

                String scenesString = scenes.toString();
                String[] scenesStringArray = {"POST", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/", scenesString};
                // Same POST and response parsing as saveMood; the new scene id is also logged
                // before the pause.
                String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

                if(changeScenesResult != null && !changeScenesResult.equalsIgnoreCase("")){

                    JSONArray crap = new JSONArray(changeScenesResult);
                    JSONObject rubbish1 = crap.getJSONObject(ZERO);
                    JSONObject rubbish2 = rubbish1.getJSONObject(SUCCESS);

                    String scene_id = rubbish2.getString("id");

                    Log2.error("SCENEHTTP scene Id is " + scene_id);

                    //pause to write to bridge
                    Thread.sleep(900);

                    // An empty id from the bridge skips the per-light writes and no mapping is
                    // stored.
                    if(scene_id != null && !scene_id.equalsIgnoreCase("")) {

                        for (LmfLight lmfLight : mood.getLights()) {

                            String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + scene_id + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                            JSONObject individualScenes = new JSONObject();

                            LmfColor lmfColor = lmfLight.getLightState().getColor();
                            String[] individualScenesStringArray = new String[3];

                            individualScenesStringArray[ZERO] = "PUT";
                            individualScenesStringArray[1] = individualScenesStringURL;

                            if(lmfColor.getBrightness() == 0.0f) {

                                individualScenes.accumulate("on", false);

                                individualScenesStringArray[2] = individualScenes.toString();
                            } else {

                                float[] hsb = lmfColor.toHSB();

                                if(lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                    individualScenes.accumulate("ct", lmfColor.getCt());
                                } else {

                                    individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                    individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));

                                }

                                individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                                individualScenes.accumulate("on", true);
                                individualScenesStringArray[2] = individualScenes.toString();

                            }

                            String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                            // The mapping stores the scene under the mood id, mood room, MAC and
                            // mood name, so later setMood calls find it in the scene map.
                            LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(scene_id, mood.getId(), mood.getRoomId(), violatingMAC,mood.getMoodName());
                            LmfSceneMapManager.getInstance().addScene(lmfhsm);

                            Thread.sleep(100);
                        }
                    }
                }
            } catch (JSONException e) {
                Log2.error(e.toString());
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            } catch (ExecutionException e) {
                Log2.error(e.toString());
            }
        } else {
            try {

                // Mapped scene: its light list and per-light states are rewritten with PUTs, as in
                // saveMood's found branch.
                if(sceneObjId != null && !sceneObjId.equalsIgnoreCase("")) {

                    JSONObject scenes = new JSONObject();
                    JSONArray lights = new JSONArray();

                    for (LmfLight lmfLight : mood.getLights()) {

                        lights.put(lmfLight.getBulbIdentifier());
                    }

                    scenes.accumulate("lights", lights);

                    String scenesString = scenes.toString();
                    // The URL uses the scene-map id, so a scene deleted on the bridge but still
                    // mapped receives PUTs that fail, and the failure is not checked.
                    String[] scenesStringArray = {"PUT", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + sceneObjId, scenesString};
                    String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

                    //pause to write to bridge
                    Thread.sleep(900);

                    for (LmfLight lmfLight : mood.getLights()) {

                        String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + sceneObjId + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                        JSONObject individualScenes = new JSONObject();

                        LmfColor lmfColor = lmfLight.getLightState().getColor();
                        String[] individualScenesStringArray = new String[3];

                        individualScenesStringArray[ZERO] = "PUT";
                        individualScenesStringArray[1] = individualScenesStringURL;

                        if(lmfColor.getBrightness() == 0.0f) {

                            individualScenes.accumulate("on", false);
                            individualScenesStringArray[2] = individualScenes.toString();
                        } else {

                            float[] hsb = lmfColor.toHSB();

                            if(lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                individualScenes.accumulate("ct", lmfColor.getCt());

                            } else {

                                individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));
                            }

                            individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                            individualScenes.accumulate("on", true);
                            individualScenesStringArray[2] = individualScenes.toString();

                        }

                        String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                        //add to LmfHueSceneMapManager
                        LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(sceneObjId, mood.getId(), mood.getRoomId(), violatingMAC,mood.getMoodName());
                        LmfSceneMapManager.getInstance().addScene(lmfhsm);

                        //pause to write to bridge
                        Thread.sleep(100);
                    }
                }
            } catch (JSONException e) {
                Log2.error(e.toString());
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            } catch (ExecutionException e) {
                Log2.error(e.toString());
            }
        }


        // After the scene work, every light is sent its state directly on its own thread, so the
        // room changes immediately instead of through scene activation. Lights that are on get
        // hue, saturation and brightness even when tunable white; lights that are off get only
        // on=false.
        for(final LmfLight lmfLight : mood.getLights()){

            final LmfLightState lState = lmfLight.getLightState();
            final LmfColor lmfColor = lState.getColor();
            final PHLightState lightState = new PHLightState();
            lightState.setOn(lState.isOn());

            // The flag is raised before each thread starts and cleared by any result callback.
            lmfLight.updating = true;

            if(lightState.isOn()) {

                final float[] hsb = lmfColor.toHSB();

                lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
                lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
                lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);

                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                            @Override
                            public void onSuccess() {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onError(int code, String message) {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();
            } else {

                lmfColor.toHSB();
                // The colour is converted but only on=false is sent for an off light.
                lightState.setOn(false);
                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                            @Override
                            public void onSuccess() {

                                lmfLight.updating = false;

                            }

                            @Override
                            public void onError(int code, String message) {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                lmfLight.updating = false;
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();
            }

        }
    }


    /**
     * This is a bridge specific implementation for state changes
     * @param mood a profile mood representing the mood to change to
     */
    private void updateScene(String sceneObjId, LmfMood mood) {
        // MAC, IP and username are captured on the calling thread, then the scene PUTs run on a
        // new thread, so the caller, usually a light callback, returns at once. Nothing is sent
        // when the id is null or empty.
        String violatingMAC = getMacAddress();
        final String bridge_mac = violatingMAC;
        final String ip_addr = getPhAccessPoint().getIpAddress();
        final String token = getPhAccessPoint().getUsername();
        final String finalSceneObjId = sceneObjId;

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {

                    // The same light-list PUT, one-second pause and per-light PUTs as saveMood's
                    // found branch.
                    if(finalSceneObjId != null && !finalSceneObjId.equalsIgnoreCase("")) {

                        JSONObject scenes = new JSONObject();
                        JSONArray lights = new JSONArray();

                        for (LmfLight lmfLight : mood.getLights()) {

                            lights.put(lmfLight.getBulbIdentifier());
                        }

                        scenes.accumulate("lights", lights);

                        String scenesString = scenes.toString();
                        String[] scenesStringArray = {"PUT", "http://" + ip_addr + "/api/" + token + "/scenes/" + finalSceneObjId, scenesString};
                        String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

                        //pause to write to bridge
                        Thread.sleep(THOUSAND);

                        for (LmfLight lmfLight : mood.getLights()) {

                            String individualScenesStringURL = "http://" + ip_addr + "/api/" + token + "/scenes/" + finalSceneObjId + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                            JSONObject individualScenes = new JSONObject();

                            LmfColor lmfColor = lmfLight.getLightState().getColor();
                            String[] individualScenesStringArray = new String[3];

                            individualScenesStringArray[ZERO] = "PUT";
                            individualScenesStringArray[1] = individualScenesStringURL;

                            // Brightness of exactly 0.0 stores the light as off in the scene;
                            // otherwise tunable white stores ct and other types hue and sat, both
                            // with bri and on=true.
                            if (lmfColor.getBrightness() == 0.0f) {

                                individualScenes.accumulate("on", false);
                                individualScenesStringArray[2] = individualScenes.toString();
                            } else {

                                float[] hsb = lmfColor.toHSB();

                                if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                    individualScenes.accumulate("ct", lmfColor.getCt());

                                } else {

                                    individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                    individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));
                                }

                                individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                                individualScenes.accumulate("on", true);
                                individualScenesStringArray[2] = individualScenes.toString();

                            }

                            String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                            //add to LmfHueSceneMapManager
                            LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(finalSceneObjId, mood.getId(), mood.getRoomId(), bridge_mac, mood.getMoodName());
                            LmfSceneMapManager.getInstance().addScene(lmfhsm);
                            // Per light, after its PUT, the mapping is stored and the mood's
                            // changed flag cleared, so an interrupt midway still leaves the
                            // earlier lights recorded and the flag cleared.
                            LmfCustomSettingsManager.getInstance().setIsChangedFalseForMood(mood.getMoodName());

                            //pause to write to bridge
                            Thread.sleep(100);
                        }
                    }
                } catch (JSONException e) {
                    Log2.error(e.toString());
                } catch (InterruptedException e) {
                    Log2.error(e.toString());
                } catch (ExecutionException e) {
                    Log2.error(e.toString());
                }
            }
        });

        // The thread is started and not joined, so errors surface only in the log.
        t.start();
    }


    /**
     * This method sets the light state within a least specified
     * light object.
     * @param lmfLight the light we want to set the state to
     */
    @Override
    public void setLightState(final LmfLight lmfLight){
        // Unlike resetMood and the mood methods, tunable-white lights here receive a colour
        // temperature instead of hue and saturation.
        final LmfLightState lState = lmfLight.getLightState();
        final LmfColor lmfColor = lState.getColor();
        final PHLightState lightState = new PHLightState();
        lState.setOn(lState.isOn());

        // updating is raised before the worker thread starts and cleared by any of the result
        // callbacks.
        lmfLight.updating = true;

        if(lState.isOn()) {

            // Tunable white sends ct with brightness scaled straight from the colour's brightness
            // value; other types send hue, saturation and brightness from toHSB. Only the colour
            // branch sets on=true on the state.
            if(lmfLight.getLightType() == LmfLight.LightType.TUNABLE_WHITE) {
                lightState.setCt(lmfColor.getCt());
                lightState.setBrightness(LmfUtils.floatToInt(lmfColor.getBrightness(), BRIGHTNESS) + 1);
            } else {
                final float[] hsb = lmfColor.toHSB();
                lightState.setOn(true);
                lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
                lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
                lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
            }

            Thread t = new Thread()
            {
                public void run()
                {
                    bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                        @Override
                        public void onSuccess() {
                            lmfLight.updating = false;
                        }

                        @Override
                        public void onError(int code, String message) {

                            lmfLight.updating = false;
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
                            lmfLight.updating = false;
                        }

                        @Override
                        public void onReceivingLightDetails(PHLight phLight) {

                        }

                        @Override
                        public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                        }

                        @Override
                        public void onSearchComplete() {

                        }
                    });
                }
            };

            t.start();

        } else {

            // An off light is sent a fresh state holding only on=false, and the prepared
            // lightState is not sent.
            final PHLightState lightStateOff = new PHLightState();

            lightStateOff.setOn(false);

            Thread t = new Thread()
            {
                public void run()
                {
                    bridge.updateLightState(lmfLight.getBulbIdentifier(), lightStateOff, new PHLightListener() {
                        @Override
                        public void onSuccess() {
                            lmfLight.updating = false;
                        }

                        @Override
                        public void onError(int code, String message) {
                            lmfLight.updating = false;
                        }

                        @Override
                        public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
                            lmfLight.updating = false;

                        }

                        @Override
                        public void onReceivingLightDetails(PHLight phLight) {

                        }

                        @Override
                        public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                        }

                        @Override
                        public void onSearchComplete() {

                        }
                    });
                }
            };

            t.start();
        }
    }

    /**
     * This switches a group colour depending on the final part of the group name
     * @param groupName the name to set the colour to
     * @param lmfColor the lmf colour
     */
    @Override
    public void setGroupState(String groupName, final LmfColor lmfColor) {

        // Names are cut to 32 characters before matching, the same cut createGroupsOnBridge
        // applies when it names groups, so a 40-character room name matches the group made from
        // its first 32 characters.
        if(groupName.length() >= 32) groupName = groupName.substring(0, 32);

        final PHLightState lightState = new PHLightState();

        // The suffix decides the payload: "_CLR" sends hue, saturation and brightness, "_TNB"
        // sends ct and brightness, and a name with neither sends an empty state. "_CLR" is tested
        // first, so a name with both is treated as colour.
        if(groupName.contains("_CLR")) {
            //colour
            final float[] hsb = lmfColor.toHSB();
            lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
            lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
            lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
        } else

            if(groupName.contains("_TNB")) {
            //Tunable
            lightState.setCt(lmfColor.getCt());
            lightState.setBrightness(LmfUtils.floatToInt(lmfColor.getBrightness(), BRIGHTNESS) + 1);
        }

        List<PHGroup> lGroups = bridge.getResourceCache().getAllGroups();

        String bridge_group_identifier = "";

        // Matching ignores case and the last matching group wins; an empty identifier means no
        // group was found.
        for(PHGroup lGroup : lGroups) {
            if(lGroup.getName().equalsIgnoreCase(groupName)) bridge_group_identifier = lGroup.getIdentifier();

        }

        if (!bridge_group_identifier.equalsIgnoreCase("")) {   //if found =  group exists

            final String finalBridge_group_identifier = bridge_group_identifier;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // setLightStateForGroup runs on a worker thread with an empty listener, so a
                    // failure is not reported to the caller.
                    bridge.setLightStateForGroup(finalBridge_group_identifier, lightState, new PHGroupListener() {
                        @Override
                        public void onReceivingAllGroups(List<PHBridgeResource> list) {

                        }

                        @Override
                        public void onReceivingGroupDetails(PHGroup phGroup) {

                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int i, String s) {

                        }

                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                        }

                        @Override
                        public void onCreated(PHGroup phGroup) {

                        }
                    });
                }
            });
            t.start();
        }

        else {
            // No such group: space is first made with checkGroupsSize, with no pause between
            // deletions, and the bridge manager is asked to refresh the group, presumably
            // recreating it.
            checkGroupsSize(ZERO);
            LmfSDK.getInstance().getLmfBridgeManager().refreshGroup(groupName);

        }
    }

    /**
     * Creates a scheduler for a given configuration mood for a room for a bridge
     * @param lmfScheduler the scheduler object
     * @param mood the mood we want to schedule
     * @param room the room to schedule this one
     */
    @Override
    public synchronized void createScheduler(final ProfileScheduler lmfScheduler, ProfileRoom room, LmfMood mood, String type, boolean fbackRef, final ScheduleCreationListener creationListener) {

        // Synchronized. A scheduler that already carries a name/identifier keeps it, so the bridge
        // schedule with that name is replaced rather than duplicated; otherwise a name is hashed
        // as described below.
        boolean nameAndIdentifierForScheduleFound = lmfScheduler.getNameAndIdentifier() != null;

        PHSchedule phSchedule = new PHSchedule("");
        String schedulerName = "";
        // With a type the name is type plus room identifier; with a null type it is "timer_", the
        // active profile id, "_" and the schedule type, the same text deleteScheduler rebuilds for
        // timers.
        if(type != null) {
            schedulerName = type + room.getRoomIdentifier();
        }
        else {
            schedulerName = "timer_" + String.valueOf(LmfSDK.getInstance().getActiveProfile().getId() +  "_" + lmfScheduler.getScheduleType());
        }

        byte[] hash = null;
        try {
            hash = encrypt(
                    schedulerName);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        // A digest beginning 0000abcd becomes the identifier "43981", since the first eight hex
        // digits are read in base 16 and printed in base 10.
        String identifier = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash).substring(0, EIGHT), SIXTEEN));

        if(nameAndIdentifierForScheduleFound) {
            //schedule should be updated
            identifier = lmfScheduler.getNameAndIdentifier();
        }

        //delete any conflicting schedulers here
        deleteSchedules(identifier);
        // Name and identifier are both set to the hashed value; deleteSchedules has just removed
        // any entry in the cache's false list that bears it.
        phSchedule.setName(identifier);
        phSchedule.setIdentifier(identifier);

        // Off schedules switch the room's group off. The group is found by room identifier cut to
        // 32 characters, ignoring case; when none matches, an empty group identifier is set on the
        // schedule.
        if(lmfScheduler.getChange_to().equalsIgnoreCase("off")) {
            //off
            PHLightState lightState = new PHLightState();
            lightState.setOn(false);

            String groupName = room.getRoomIdentifier();

            if(groupName.length() >= 32) groupName = groupName.substring(ZERO, 32);

            List<PHGroup> lGroups = bridge.getResourceCache().getAllGroups();

            String bridgeIdentifier = "";
            for(PHGroup lGroup : lGroups) {
                if(lGroup.getName().equalsIgnoreCase(groupName)) {
                    bridgeIdentifier = lGroup.getIdentifier();
                }

            }

            phSchedule.setGroupIdentifier(bridgeIdentifier);
            phSchedule.setLightState(lightState);

        } else {
            // For a mood, an unknown title ends the method with nothing stored on the bridge or
            // locally and without calling the listener.
            ConfigMood lMood  = LmfConfigManager.getInstance().getMoodByName(lmfScheduler.getChange_to());

            if (lMood == null) return;
            // The scene is looked up in the scene map by the hashed "<title in lower case>_<room>"
            // number and this bridge's MAC.
            String schdelerMoodName = lmfScheduler.getChange_to().toLowerCase() + "_" + room.getRoomIdentifier();
            byte[] hash2 = null;
            try {
                hash2 = encrypt(
                        schdelerMoodName);
            } catch (Exception e) {
                Log2.error(e.toString());
            }
            String identifier2 = String.valueOf(
                    Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN));

                String sceneId = LmfSceneMapManager.getInstance().getSceneIdByName(identifier2,
                        getMacAddress());

                if(sceneId != null) {
                    Log2.info("sceneID = " + sceneId);
                    phSchedule.setSceneIdentifier(sceneId);
                }
                else {
                    Log2.info("create a new scene!");
                    // Without a mapped scene one is created from the mood; its "" or null result,
                    // on an empty reply or an error, is set on the schedule as it is.
                    String newBridgeSceneId = createSceneOnBridge(mood);
                    Log2.info("created scene " + newBridgeSceneId);
                    phSchedule.setSceneIdentifier(newBridgeSceneId);
                }

            phSchedule.setName(identifier);
        }

        // The start time is tried with seconds first, then without. If both fail the schedule
        // keeps the current time from new Date(), and the message logged is that of the first
        // parse error.
        String start_time = lmfScheduler.getStart_time();
        String end_time = lmfScheduler.getEnd_time();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
        Date date = new Date();
        try {
            date = dateFormat.parse(
                            start_time);
        } catch (ParseException e) {
            try {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
                date = dateFormat.parse(
                        start_time);

            } catch (ParseException e1) {
                Log2.error(e.toString());
            }
        }


        // fbackRef selects repetition: true uses the scheduler's day mask when it is zero or more,
        // otherwise every day; false makes a one-off schedule.
        if(fbackRef) {
            if(lmfScheduler.getRecurringDaysdecimal() >= 0) {
                phSchedule.setRecurringDays(lmfScheduler.getRecurringDaysdecimal());
            } else{
                phSchedule.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
            }
        } else {
            phSchedule.setRecurringDays(PHSchedule.RecurringDay.RECURRING_NONE.getValue());
        }

        // Local time and auto-delete are set on every schedule created here.
        phSchedule.setLocalTime(true);
        phSchedule.setDate(date);
        phSchedule.setAutoDelete(true);
        phSchedule.setIdentifier(identifier);

        //Do schedule description
        ConfigMood lMood  = LmfConfigManager.getInstance().getMoodByName(lmfScheduler.getChange_to());

        // Description layout: profile id;mood index plus 1;schedule type, extended with ;start;end
        // when an end time exists. getAllSchedules splits it on ';' and subtracts 1, so a mood
        // index of 2 is stored as "3".
        String description = LmfSDK.getInstance().getActiveProfile().getId() + ";" + String.valueOf(LmfConfigManager.getInstance().getMoodIndex(lMood)+1) + ";" +  String.valueOf(lmfScheduler.getScheduleType());


        if(end_time != null && !end_time.isEmpty()) {

            // Only the time after '/' is kept for the description, so a start of the form
            // date/07:00:00 keeps 07:00:00.
            if(start_time.contains("/")) {
                start_time = start_time.split("/")[1];
            }

            if(lmfScheduler.getStartTimeAstro() != null && !lmfScheduler.getStartTimeAstro().isEmpty()) {
                start_time += "," + lmfScheduler.getStartTimeAstro();

                // The '+' is added only for offsets of zero or more, because a negative number
                // already prints its sign: astro "SR" with 15 gives "07:00:00,SR+15", with -10
                // gives "07:00:00,SR-10".
                if(lmfScheduler.getOffsetStart() >= ZERO) start_time += "+";
                start_time += lmfScheduler.getOffsetStart();
            }

            if(lmfScheduler.getEndTimeAstro() != null && !lmfScheduler.getEndTimeAstro().isEmpty()) {

                end_time += "," + lmfScheduler.getEndTimeAstro();

                if(lmfScheduler.getOffsetEnd() >= ZERO) end_time += "+";
                end_time += lmfScheduler.getOffsetEnd();
            }

            // Both time fields are appended together, so getAllSchedules expects either three
            // fields or five.
            description  += ";" + start_time + ";" + end_time;
        }

        phSchedule.setDescription(description);

        // The scheduler is given the schedule's name and saved locally before the bridge call, so
        // the local record exists even when the bridge later reports an error.
        lmfScheduler.setNameAndIdentifier(phSchedule.getName());

        //add to local database
        LmfSchedulerManager.getInstance().addScheduler(lmfScheduler);

        // Bridge results for creation, success and error are passed to the optional
        // creationListener; onStateUpdate is not passed on.
        bridge.updateSchedule(phSchedule, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

                if(creationListener != null) {

                    creationListener.onCreated();
                }
            }

            @Override
            public void onSuccess() {

                if(creationListener != null){

                    creationListener.onSuccess();

                }


            }

            @Override
            public void onError(int i, String s) {


                if(creationListener != null){

                    creationListener.onError(i, s);
                }

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });
    }

    /**
     * Removes a scheduler from the hue bridge
     * @param lmfScheduler the hue scheduler to be removed
     */
    @Override
    public void deleteScheduler(final ProfileScheduler lmfScheduler){
        // The cache's true list is searched for an identifier or name equal to the scheduler's
        // stored name/identifier, ignoring case; only the first hit is removed.
        boolean found = false;

        List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(true);
        for(PHSchedule schedule : schedules) {

            //check by PHSchedule identifier that we have given it
            if(schedule.getIdentifier().equalsIgnoreCase(lmfScheduler.getNameAndIdentifier()) ||
                    schedule.getName().equalsIgnoreCase(lmfScheduler.getNameAndIdentifier())) {

                found = true;
                bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                    }

                    @Override
                    public void onCreated(PHSchedule phSchedule) {

                    }
                });
                break;
            }
        }

        // With no match, the identifier is rebuilt as createScheduler names a timer ("timer_", the
        // active profile id, "_" and the schedule type), or from "schedule_" plus the room, and
        // every match in getAllSchedules(false) is removed.
        if(!found) {
            // The rebuilt name follows the same hashing as createScheduler, so a digest beginning
            // 0000abcd again yields "43981".
            String roomtimer = "";

            if(lmfScheduler.isTimer()) {
                roomtimer = "timer_" + LmfSDK.getInstance().getActiveProfile().getId() + "_" + lmfScheduler.getScheduleType();

                byte[] hash = null;
                try {
                    hash = encrypt(
                            roomtimer);
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                roomtimer = String.valueOf(
                        Long.parseLong(byteArrayToHexString(hash).substring(0, EIGHT), SIXTEEN));
            }
            else {
                roomtimer = "schedule_" + lmfScheduler.getRoom();

                byte[] hash = null;
                try {
                    hash = encrypt(
                            roomtimer);
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                roomtimer = String.valueOf(
                        Long.parseLong(byteArrayToHexString(hash).substring(0, EIGHT), SIXTEEN));
            }

            // Every match in the false list is removed, not just the first, and outcomes are
            // ignored.
            List<PHSchedule> timers = bridge.getResourceCache().getAllSchedules(false);
            for(PHSchedule timer : timers) {
                if(timer.getIdentifier().equalsIgnoreCase(roomtimer) ||
                        timer.getName().equalsIgnoreCase(roomtimer)) {

                    bridge.removeSchedule(timer.getIdentifier(), new PHScheduleListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int i, String s) {

                        }

                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                        }

                        @Override
                        public void onCreated(PHSchedule phSchedule) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Delete all the bridge schedules
     */
    public void deleteAllSchedulesOnBridge() {
        // Removes every entry of the cache's false list and then of its true list, with no waiting
        // and no result handling.
        List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(false);
        for(PHSchedule schedule : schedules) {
            bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                }

                @Override
                public void onCreated(PHSchedule phSchedule) {

                }
            });
        }
        schedules = bridge.getResourceCache().getAllSchedules(true);
        for(PHSchedule schedule : schedules) {
            bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                }

                @Override
                public void onCreated(PHSchedule phSchedule) {

                }
            });
        }
    }

    /**
     * Removes the schedules whose identifier or name matches the given value
     * @param bridge_group_name the identifier or name to match
     */
    public void deleteSchedules(String bridge_group_name) {
        // Only the cache's false list is searched, matching identifier or name ignoring case, and
        // every match is removed with the outcome ignored. createScheduler calls this with its
        // hashed identifier before writing the new schedule.
        List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(false);
        for(PHSchedule schedule : schedules) {
            if(schedule.getIdentifier().equalsIgnoreCase(bridge_group_name) ||
                    schedule.getName().equalsIgnoreCase(bridge_group_name)    ) {

                bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                    }

                    @Override
                    public void onCreated(PHSchedule phSchedule) {

                    }
                });
            }
        }
    }

    /**
     * Removes the recurring schedules whose identifier or name matches the given value
     * @param bridge_group_name the identifier or name to match
     */
    public void deleteTimers(String bridge_group_name) {
        // Same matching as deleteSchedules, over the list the cache returns for true.
        List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(true);
        for(PHSchedule schedule : schedules) {
            if(schedule.getIdentifier().equalsIgnoreCase(bridge_group_name) ||
                    schedule.getName().equalsIgnoreCase(bridge_group_name)    ) {

                bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                    }

                    @Override
                    public void onCreated(PHSchedule phSchedule) {

                    }
                });
            }
        }
    }

    /**
     * This method sets a custom mood for the lights and then updates the scene
     * @param sceneOjbId the scene object id
     * @param mood the mood to set it to
     */
    public void setCustomMoodForLights(final String sceneOjbId, LmfMood mood) {
        // Each light is updated on its own thread; every callback runs checkCustomMoodState, and
        // the scene is rewritten once no light of the mood is updating. All flags are raised before
        // the lights are sent, so an early callback cannot see later lights as finished and start
        // the scene rewrite before they are sent.
        pendingSceneMoods.add(mood);
        for(LmfLight pendingLight : mood.getLights()) {
            pendingLight.updating = true;
        }
        for(final LmfLight lmfLight : mood.getLights()){

            final LmfLightState lState = lmfLight.getLightState();
            final LmfColor lmfColor = lState.getColor();
            final PHLightState lightState = new PHLightState();
            // The state's on flag follows the light's stored state; lights that are on send hue,
            // saturation and brightness from toHSB, whatever their light type.
            lightState.setOn(lState.isOn());

            if(lightState.isOn()) {

                float[] hsb = lmfColor.toHSB();

                lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
                lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
                lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);

                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                            @Override
                            public void onSuccess() {

                                lmfLight.updating = false;

                                // Several callbacks that arrive after the last light has finished
                                // can each pass the check, but only the first starts updateScene.
                                checkCustomMoodState(sceneOjbId, mood);
                            }

                            @Override
                            public void onError(int code, String message) {
                                lmfLight.updating = false;
                                Log.e("LIGHTSTATE_FAIL", "setCustomMoodForLights 1 " + message);
                                // Errors count as finished too, so a failed light still lets the
                                // scene rewrite start; the scene then stores the colour held
                                // locally, not what the bulb shows.
                                checkCustomMoodState(sceneOjbId, mood);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                lmfLight.updating = false;
                                checkCustomMoodState(sceneOjbId, mood);
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();
            }
            else {

                // Off lights still carry hue, saturation and brightness alongside on=false.
                lightState.setOn(false);

                float[] hsb = lmfColor.toHSB();

                lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
                lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
                lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);

                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                            @Override
                            public void onSuccess() {

                                lmfLight.updating = false;

                                // The same completion check runs from every callback of every
                                // light, both branches.
                                checkCustomMoodState(sceneOjbId, mood);
                            }

                            @Override
                            public void onError(int code, String message) {
                                Log.e("LIGHTSTATE_FAIL", "setCustomMoodForLights 2 " + message);

                                lmfLight.updating = false;
                                checkCustomMoodState(sceneOjbId, mood);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                lmfLight.updating = false;
                                checkCustomMoodState(sceneOjbId, mood);
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();
            }

        }
    }

    /**
     * This method sets the mood for a set of lights indicated by lmfLight list
     * @param mood the mood
     */
    public void setMoodForLights(final LmfMood mood) {
        Log.e("LIGHTSTATE_FAIL","setMoodForLights method");

        // The flags are set before any thread starts, so checkMoodState counts every light of the
        // mood as pending.
        pendingSceneMoods.add(mood);
        for(LmfLight pendingLight : mood.getLights()) {
            pendingLight.updating = true;
        }
        // Lights that are on get hue, saturation and brightness, lights that are off only
        // on=false. Every result callback clears its flag and calls checkMoodState, whose removal
        // from pendingSceneMoods lets at most one callback cache the scene.
        for(final LmfLight lmfLight : mood.getLights()){

            final LmfLightState lState = lmfLight.getLightState();
            final LmfColor lmfColor = lState.getColor();
            final PHLightState lightState = new PHLightState();
            lightState.setOn(lState.isOn());

            if(lightState.isOn()) {

                float[] hsb = lmfColor.toHSB();

                lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
                lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
                lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);

                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                            @Override
                            public void onSuccess() {

                                lmfLight.updating = false;
                                Log.e("LIGHTSTATE_FAIL","setMoodForLights method SUCCESS");

                                // On success, error and state update alike the mood is checked, so
                                // a failed light is treated as done.
                                checkMoodState(mood);
                            }

                            @Override
                            public void onError(int code, String message) {
                                Log.e("LIGHTSTATE_FAIL","setMoodForLights 1 " + message);
                                lmfLight.updating = false;
                                checkMoodState(mood);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                lmfLight.updating = false;
                                checkMoodState(mood);
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();
            } else {

                float[] hsb = lmfColor.toHSB();
                //Lights that are not on are turned off
                lightState.setOn(false);

                // The off request carries only on=false; the colour converted above is not sent.
                Thread t = new Thread()
                {
                    public void run()
                    {
                        bridge.updateLightState(lmfLight.getBulbIdentifier(), lightState, new PHLightListener() {

                            @Override
                            public void onSuccess() {
                                Log.e("LIGHTSTATE_FAIL","setMoodForLights method SUCCESS");
                                lmfLight.updating = false;
                                checkMoodState(mood);
                            }

                            @Override
                            public void onError(int code, String message) {
                                Log.e("LIGHTSTATE_FAIL","setMoodForLights 2 " + message);
                                lmfLight.updating = false;
                                checkMoodState(mood);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                lmfLight.updating = false;
                                checkMoodState(mood);
                            }

                            @Override
                            public void onReceivingLightDetails(PHLight phLight) {

                            }

                            @Override
                            public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

                            }

                            @Override
                            public void onSearchComplete() {

                            }
                        });
                    }
                };

                t.start();
            }

        }
    }

    /**
     * Caches the mood as a scene once no light of it is updating any more
     * @param mood the mood
     */
    public void checkSceneState(LmfMood mood) {
        // Each light is ANDed into createScene, so one light still updating keeps it false and a
        // mood with no lights leaves it true. Unlike checkMoodState it does not consult
        // pendingSceneMoods, so every call that finds all lights idle caches another scene.
        boolean createScene = true;

        for(LmfLight lmfl : mood.getLights()) {

            if(lmfl.updating) {
                //light is still updating so cannot cache mood
                createScene = false && createScene;
            }

            else {
                createScene = true  && createScene;
            }
        }

        if(createScene) {
            cacheSceneOnBridge(mood);

        }


    }

    /**
     * Check the state of the remaining lights for a scene where scene objects have been updated
     * @param sceneOjbId scene object id
     * @param mood the mood representing the state
     */
    public void checkCustomMoodState(String sceneOjbId, LmfMood mood) {
        // Same all-idle test as checkSceneState. Removing the mood from pendingSceneMoods succeeds
        // for only one caller, so updateScene starts at most once per setCustomMoodForLights call;
        // a mood with no lights is never checked and stays in the set.
        boolean createScene = true;


        for(LmfLight lmfl : mood.getLights()) {

            //Light is still updating, so cannot yet create scene
            if(lmfl.updating) {

                createScene = false && createScene;
            }
            else {
                //Light has updated so continue to check other remaining bulbs
                createScene = true && createScene;
            }
        }

        // Both conditions are needed: the idle test alone could pass in several callbacks at once,
        // and the removal alone could run before the other lights finish.
        if(createScene && pendingSceneMoods.remove(mood)) {
            updateScene(sceneOjbId, mood);

        }
    }

    /**
     * Check synchronously if lights have been fully updated
     * @param sceneOjbId the scene object id for the mood
     * @param mood the mood object
     */
    public synchronized void checkCustomMoodStateSync(String sceneOjbId, LmfMood mood) {
        // Performs the same PUT sequence as updateScene, but on the calling thread and under this
        // object's lock, so the caller waits through the one-second pause and a 100 ms pause per
        // light. It does not use pendingSceneMoods.
        boolean createScene = true;


        for(LmfLight lmfl : mood.getLights()) {

            //Light is still updating, so cannot yet create scene
            if(lmfl.updating) {

                createScene = false && createScene;
            }
            else {
                //Light has updated so continue to check other remaining bulbs
                createScene = true && createScene;
            }
        }

        if(createScene) {
            String violatingMAC = getMacAddress();

            final String bridge_mac = violatingMAC;
            final String ip_addr = getPhAccessPoint().getIpAddress();
            final String token = getPhAccessPoint().getUsername();
            final String finalSceneOjbId2 = sceneOjbId;

                    try {

                        // A null or empty scene id sends nothing and stores no mapping.
                        if(finalSceneOjbId2 != null && !finalSceneOjbId2.equalsIgnoreCase("")) {

                            JSONObject scenes = new JSONObject();
                            JSONArray lights = new JSONArray();

                            for (LmfLight lmfLight : mood.getLights()) {

                                lights.put(lmfLight.getBulbIdentifier());
                            }

                            scenes.accumulate("lights", lights);

                            String scenesString = scenes.toString();
                            String[] scenesStringArray = {"PUT", "http://" + ip_addr + "/api/" + token + "/scenes/" + finalSceneOjbId2, scenesString};
                            String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

                            //pause to write to bridge
                            Thread.sleep(THOUSAND);

                            for (LmfLight lmfLight : mood.getLights()) {

                                String individualScenesStringURL = "http://" + ip_addr + "/api/" + token + "/scenes/" + finalSceneOjbId2 + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                                Log2.error("SCENEHTTP URL is " + individualScenesStringURL);

                                JSONObject individualScenes = new JSONObject();

                                LmfColor lmfColor = lmfLight.getLightState().getColor();
                                String[] individualScenesStringArray = new String[3];

                                individualScenesStringArray[ZERO] = "PUT";
                                individualScenesStringArray[1] = individualScenesStringURL;

                                Log2.error("SCENEHTTP lmfColor " + lmfColor.getRed());
                                Log2.error("SCENEHTTP lmfColor " + lmfColor.getBrightness());
                                // Brightness of exactly 0.0 stores the light as off; otherwise
                                // tunable white stores ct and other types hue and sat, both with
                                // bri and on=true.
                                if (lmfColor.getBrightness() == 0.0f) {

                                    Log2.error("SCENEHTTP Brightness is 0 ");

                                    individualScenes.accumulate("on", false);
                                    individualScenesStringArray[2] = individualScenes.toString();
                                } else {


                                    Log2.error("SCENEHTTP HSB values");

                                    float[] hsb = lmfColor.toHSB();

                                    if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                        individualScenes.accumulate("ct", lmfColor.getCt());

                                    } else {

                                        individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                        individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));
                                    }

                                    individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                                    individualScenes.accumulate("on", true);
                                    individualScenesStringArray[2] = individualScenes.toString();

                                }

                                Log2.error("SCENEHTTP Executing PUT  " + individualScenesStringArray[2]);

                                String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                                LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(finalSceneOjbId2, mood.getId(), mood.getRoomId(), bridge_mac, mood.getMoodName());
                                LmfSceneMapManager.getInstance().addScene(lmfhsm);
                                // The changed flag is cleared after each light, so it is cleared
                                // as soon as the first light is written.
                                LmfCustomSettingsManager.getInstance().setIsChangedFalseForMood(mood.getMoodName());

                                Log2.error("SCENEHTTP LightStates result is " + changeScenesResult2);
                                //pause to write to bridge
                                Thread.sleep(100);
                            }
                        }
                    } catch (JSONException e) {
                        Log2.error(e.toString());
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    } catch (ExecutionException e) {
                        Log2.error(e.toString());
                    }

        }
    }

    /**
     * Caches the mood as a scene once no light of it is updating any more
     * @param mood the mood
     */
    public void checkMoodState(final LmfMood mood) {
        // When every light of the mood has finished, the mood is cached as a new scene; only the
        // first callback that finds them all done creates it.
        boolean createScene = true;
        Log.e("LIGHTSTATE_FAIL","checkMoodState method ");

        // createScene stays true only if no light is updating; a mood with no lights goes straight
        // to the removal test.
        for(LmfLight lmfl : mood.getLights()) {

            if(lmfl.updating) {
                //light is still updating so cannot cache mood
                createScene = false && createScene;
            }

            else {
                createScene = true  && createScene;
            }
        }

        // The set compares by identity, so a different LmfMood object with the same content is
        // tracked separately and could also be cached.
        if(createScene && pendingSceneMoods.remove(mood)) {
            cacheSceneOnBridge(mood);

        }
    }

    /**
     * Remove a scheduler from the bridge for a given scheduler and room
     * @param scheduler the scheduler
     * @param room the room in which to delete the scheduler
     */
    @Override
    public void removeSchedulerFromBridge(ProfileScheduler scheduler, ProfileRoom room) {

        // Off schedules are found in the cache's true list by the plain name "off_" plus room
        // identifier; mood schedules are found in the false list by their scene identifier. Every
        // match is removed and outcomes are ignored.
        if(scheduler.getChange_to().equalsIgnoreCase("off")) {
            List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(true);

            for(PHSchedule schedule : schedules) {

                if(schedule.getName().equalsIgnoreCase("off_" + room.getRoomIdentifier())) {
                    //schedule to be deleted

                    bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void onSuccess() {

                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onError(int i, String s) {

                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onCreated(PHSchedule phSchedule) {

                        }
                    });
                }
            }
        }
        else {
            ConfigMood lMood  = LmfConfigManager.getInstance().getMoodByName(scheduler.getChange_to());

            // An unknown mood title leaves the bridge untouched.
            if (lMood == null) return;

            String schedulerSceneActualName = scheduler.getChange_to().toLowerCase() + "_" + room.getRoomIdentifier();
            byte[] hash2 = null;
            try {
                hash2 = encrypt(
                        schedulerSceneActualName);
            } catch (Exception e) {
                Log2.error(e.toString());
            }

            // The hash of "<title in lower case>_<room>" is kept as a Long and compared as its
            // decimal string, the same number createScheduler uses to find the mood's scene.
            Long identifier2 = Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN);

            List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(false);
            for(PHSchedule schedule : schedules) {
                // Each schedule's scene identifier is compared ignoring case; every match is
                // removed.
                if(schedule.getSceneIdentifier().equalsIgnoreCase(String.valueOf(identifier2))) {
                    //schedule to be deleted

                    bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void onSuccess() {

                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onError(int i, String s) {

                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onCreated(PHSchedule phSchedule) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the scene that keeps the light states from before cleaning
     * @param mood the before mood
     * @return true if a scene with the mood id already exists
     */
    @Override
    public synchronized boolean createBeaforeCleaning(final LmfMood mood, boolean executeInThread) {
        // Synchronized. Returns true at once when a matching scene is cached, and false after
        // trying to create one, whether or not the bridge accepted it.
        final boolean[] existsFinal = {false};

        // The name test here is on the full mood id and on the id cut to 15 characters, the name
        // the scene is created under below.
        String createdName = mood.getId().length() > FIFTEEN ? mood.getId().substring(ZERO, FIFTEEN) : mood.getId();
        for(PHScene scene : bridge.getResourceCache().getAllScenes()) {
            if(scene.getName().equalsIgnoreCase(mood.getId()) || scene.getName().equalsIgnoreCase(createdName)) {
                return true;
            }

        }

        // The bulb identifiers are collected for the PHScene built in the non-thread branch.
        List<String> lightIds = new ArrayList<>();

        for(LmfLight light : mood.getLights()) {
            lightIds.add(light.getBulbIdentifier());
        }

        // executeInThread selects a REST POST through HttpAsyncTask, whose get() blocks the caller
        // until the request finishes; no per-light states are written on that path and nothing is
        // recorded in the scene map.
        if(executeInThread) {
            String moodname;

            try {
                // substring(0, 15) throws for ids shorter than 15 characters and the catch keeps
                // the whole id; a 20-character id keeps its first 15.
                moodname = mood.getId().substring(ZERO, FIFTEEN);
            } catch (StringIndexOutOfBoundsException e) {
                moodname = mood.getId();
            }

            String bridgeIp = getPhAccessPoint().getIpAddress();
            String bridgeToken = getPhAccessPoint().getUsername();
            // Array layout expected by HttpAsyncTask: scenes URL, scene name, then one bulb
            // identifier per element from index 2, so three lights give five elements.
            String[] scenesStringArray = new String[2 + mood.getLights().size()];
            scenesStringArray[ZERO] = "http://" + bridgeIp + "/api/" + bridgeToken + "/scenes/";
            scenesStringArray[1] = moodname;
            int count = 2;
            for (LmfLight light : mood.getLights()) {
                scenesStringArray[count] = light.getBulbIdentifier();
                count++;
            }

            try {
                // Interrupt and execution errors are logged and the method still returns false.
                new HttpAsyncTask().execute(scenesStringArray).get();
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            } catch (ExecutionException e) {
                Log2.error(e.toString());
            }
        }
        else {
            //Create a before cleaning scene and leave the bridge with current states
            final CountDownLatch createdLatch = new CountDownLatch(1);

            // The scene is saved with the bulbs as they are now; afterwards each light's stored
            // LmfLight colour is written into that scene.
            final PHScene phScene = new PHScene();
            phScene.setLightIdentifiers(lightIds);

            // Same 15-character cut and short-name fallback as the REST branch, so both branches
            // produce the name tested at the top.
            try {
                phScene.setName(mood.getId().substring(ZERO, FIFTEEN));
            } catch (StringIndexOutOfBoundsException e) {
                phScene.setName(mood.getId());
            }

            phScene.setTransitionTime(FORTY);

            // The calling thread waits until any callback counts the latch down; onError does too, so
            // failure ends the wait without a scene id.
            beforeCleaningId[0] = null;
            bridge.saveSceneWithCurrentLightStates(phScene, new PHSceneListener() {
                @Override
                public void onSuccess() {


                    createdLatch.countDown();

                }

                @Override
                public void onError(int i, String s) {

                    createdLatch.countDown();
                }

                @Override
                public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
                    for (Map.Entry<String, String> entry : successAttribute.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if (key.equalsIgnoreCase("id")) {
                            // Only onStateUpdate stores the new id; after onSuccess or onError
                            // beforeCleaningId[0] stays null.
                            beforeCleaningId[0] = value;
                        }
                    }

                    createdLatch.countDown();

                }

                @Override
                public void onSceneReceived(PHScene phScene) {

                }

                @Override
                public void onScenesReceived(List<PHScene> phScenes) {

                }
            });

            //wait for the bridge callback
            try {
                // await has no timeout, so the caller stays blocked until one of the three
                // callbacks counts the latch down.
                createdLatch.await();
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            }

            try {
                // A one-second pause after the callback before the per-light writes begin.
                Thread.sleep(THOUSAND);
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            }

            // The writes run on a separate thread that is joined straight away, so the caller
            // still waits for all of them. Lights are spaced 150 ms apart and each is stored as
            // on, with hue, saturation and brightness from LmfColor's integer getters and
            // transition FORTY.
            Thread fback = new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no scene id the thread returns at once and the scene keeps only the
                    // states it was saved with.
                    if (beforeCleaningId[0] == null) return;
                    for (LmfLight lmfLight : mood.getLights()) {

                        try {
                            Thread.sleep(ONE_HUNDRED_FIFTY);
                        } catch (InterruptedException e1) {
                        }

                        LmfColor lmfColor = lmfLight.getLightState().getColor();

                        PHLightState lightState = new PHLightState();
                        lightState.setOn(true);
                        lmfColor.toHSB();
                        // toHSB is called before the integer getters are read; the returned array
                        // is discarded.
                        lightState.setHue(lmfColor.getHueInt());
                        lightState.setSaturation(lmfColor.getSaturationInt());
                        lightState.setBrightness(lmfColor.getBrightnessInt());
                        lightState.setTransitionTime(FORTY);

                        // Outcomes of each saveLightState are ignored.
                        bridge.saveLightState(lightState, lmfLight.getBulbIdentifier(), beforeCleaningId[0], new PHSceneListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int i, String s) {

                            }

                            @Override
                            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                            }

                            @Override
                            public void onSceneReceived(PHScene phScene) {

                            }

                            @Override
                            public void onScenesReceived(List<PHScene> phScenes) {

                            }
                        });
                    }
                }
            });

            fback.start();

            try {
                fback.join();
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            }

        }
        // Reached after either branch; false means no matching scene existed beforehand.
        return false;
    }

    /**
     * Deletes the before cleaning scene of the given room
     * @param r the room
     */
    @Override
    public void deleteBeforeScene(ProfileRoom r) {

        // The scene name is the hashed "before_cleaning_<room>" number. Every cached scene with
        // that name is deleted, each followed by a one-second pause on the calling thread.
        String schedulerSceneActualName = "before_cleaning" + "_" + r.getRoomIdentifier();
        byte[] hash2 = null;
        try {
            hash2 = encrypt(
                    schedulerSceneActualName);
        } catch (Exception e) {
            Log2.error(e.toString());
        }

        Long identifier2 = Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN);

        for(PHScene scene : bridge.getResourceCache().getAllScenes()) {

            if(scene.getName().equalsIgnoreCase(String.valueOf(identifier2))) {
                String bridge_scene_identifier = scene.getSceneIdentifier();

                // The listener ignores every outcome, so a failed delete is not reported.
                bridge.deleteScene(bridge_scene_identifier, new PHSceneListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                    }

                    @Override
                    public void onSceneReceived(PHScene phScene) {

                    }

                    @Override
                    public void onScenesReceived(List<PHScene> phScenes) {

                    }
                });

                try {
                    Thread.sleep(THOUSAND);
                } catch (InterruptedException e) {
                    Log2.error(e.toString());
                }
            }
        }
    }


    /**
     *Creates a cleaning scene whose name is cut to 15 characters of the mood
     * @param mood the mood object for which this scene is made
     */
    @Override
    public synchronized void createCleaningScene(LmfMood mood) {
        // The scene is held in a one-element array so the listener can set its identifier. Names
        // come from mood.getName(), not getId(), and are cut to 15 characters when longer.
        final PHScene[] phScene = {new PHScene()};

        final CountDownLatch createdLatch = new CountDownLatch(1);

        try {
            phScene[0].setName(mood.getName().substring(ZERO,FIFTEEN));
        } catch (StringIndexOutOfBoundsException e) {
            phScene[0].setName(mood.getName());
        }

        List<String> lights = new ArrayList<>();

        for(LmfLight l : mood.getLights()) {
            lights.add(l.getBulbIdentifier());
        }

        phScene[0].setLightIdentifiers(lights);
        // Transition FORTY is stored with the scene and with each light state below.
        phScene[0].setTransitionTime(FORTY);

        // The calling thread waits until any callback arrives; onSuccess and onError end the wait
        // without setting newsceneId[0], which is cleared first so no earlier id is reused.
        newsceneId[0] = null;
        bridge.saveSceneWithCurrentLightStates(phScene[0], new PHSceneListener() {
            @Override
            public void onSuccess() {

                createdLatch.countDown();

            }

            @Override
            public void onError(int i, String s) {

                createdLatch.countDown();

            }

            @Override
            public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
                for (Map.Entry<String, String> entry : successAttribute.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if (key.equalsIgnoreCase("id")) {
                        newsceneId[0] = value;
                        phScene[0].setSceneIdentifier(value);
                    }
                }
                // onStateUpdate counts the latch down after scanning the attributes, so the caller
                // resumes whether or not an id was found.
                createdLatch.countDown();
            }

            @Override
            public void onSceneReceived(PHScene phScene) {

            }

            @Override
            public void onScenesReceived(List<PHScene> phScenes) {

            }
        });

        //wait for the bridge callback
        try {
            // No timeout: the caller waits for one of the three callbacks.
            createdLatch.await();
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //set the light states of the new scene
        for(LmfLight l : mood.getLights()) {

            // An interrupt during the 150 ms spacing ends the method, leaving the remaining lights
            // unwritten to the scene.
            try {
                Thread.sleep(ONE_HUNDRED_FIFTY);
            } catch (InterruptedException e) {
                return;
            }

            LmfColor lmfColor = l.getLightState().getColor();

            PHLightState lightState = new PHLightState();
            // Every light is stored as on with hue, saturation and brightness converted through
            // floatToInt, whereas createBeaforeCleaning reads LmfColor's integer getters.
            lightState.setOn(true);
            float[] hsb = lmfColor.toHSB();
            lightState.setHue(LmfUtils.floatToInt(hsb[0], HUE));
            lightState.setSaturation(LmfUtils.floatToInt(hsb[1], SATURATION));
            lightState.setBrightness(LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
            lightState.setTransitionTime(FORTY);


            // The write is skipped per light when no scene id arrived, so a failed save sends
            // nothing further.
            if (bridge != null && lightState != null && l != null && l.getBulbIdentifier() != null && newsceneId != null && newsceneId[0] != null) {

                bridge.saveLightState(lightState, l.getBulbIdentifier(), newsceneId[0], new PHSceneListener() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {


                    }

                    @Override
                    public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                    }

                    @Override
                    public void onSceneReceived(PHScene phScene) {

                    }

                    @Override
                    public void onScenesReceived(List<PHScene> phScenes) {

                    }
                });

            }
        }
    }

    /**
     *Runs a cleaning scene by finding its id
     * @param r the room whose cleaning scene is run
     */
    @Override
    public void runCleaningScene(ProfileRoom r) {


        // The scene name is the hashed "cleaning_mode_<room>" number. Only the first matching
        // cached scene is activated, on its own thread with no listener.
        String schedulerSceneActualName = "cleaning_mode_" + r.getRoomIdentifier();
        byte[] hash2 = null;
        try {
            hash2 = encrypt(
                    schedulerSceneActualName);
        } catch (Exception e) {
            Log2.error(e.toString());
        }

        Long identifier2 = Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN);

        for(PHScene collided_scene : bridge.getResourceCache().getAllScenes()) {

            if (collided_scene.getName().equalsIgnoreCase(String.valueOf((identifier2)))) {

                // The transition time is set on the cached PHScene object only; activateScene
                // receives just the identifier.
                collided_scene.setTransitionTime(FORTY);

                final String finalBridge_scene_identifier = collided_scene.getSceneIdentifier();
                Thread t = new Thread() {
                    public void run() {
                        bridge.activateScene(finalBridge_scene_identifier, "0", null);
                    }
                };

                t.start();
                break;

            }
        }
    }

    /**
     * Executes the before mood for a given room
     * */
    @Override
    public void runBeforeMood(ProfileRoom r) {
        // Like runCleaningScene but for the hashed "before_cleaning_<room>" name, and
        // activateScene is called from the calling thread with an empty listener.
        String schedulerSceneActualName = "before_cleaning" + "_" + r.getRoomIdentifier();
        byte[] hash2 = null;
        try {
            hash2 = encrypt(
                    schedulerSceneActualName);
        } catch (Exception e) {
            Log2.error(e.toString());
        }

        Long identifier2 = Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN);

        for(PHScene collided_scene : bridge.getResourceCache().getAllScenes()) {

            String bridge_scene_identifier = collided_scene.getSceneIdentifier();

            if (collided_scene.getName().equalsIgnoreCase(String.valueOf((identifier2)))) {

                collided_scene.setTransitionTime(FORTY);

                bridge.activateScene(bridge_scene_identifier, "0", new PHSceneListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                    }

                    @Override
                    public void onSceneReceived(PHScene phScene) {

                    }

                    @Override
                    public void onScenesReceived(List<PHScene> phScenes) {

                    }
                });

                // Only the first matching scene is activated.
                break;

            }
        }


    }

    /**
     * Gets the scene with the before name giving the light states if it exists
     * @param fback the before mood object that we want to get the light states for
     * @return the before mood after light states have been updated
     */
    @Override
    public synchronized LmfMood getBeforeMood(ProfileRoom r, LmfMood fback) {

        // Synchronized. It sleeps five seconds before reading the cached scenes, then copies the
        // stored per-light states of the matching scene into the matching lights of fback, which
        // is returned as the same object.
        String schedulerSceneActualName = "before_cleaning" + "_" + r.getRoomIdentifier();
        String violatingMAC = getMacAddress();
        byte[] hash2 = null;
        try {
            hash2 = encrypt(
                    schedulerSceneActualName);
        } catch (Exception e) {
            Log2.error(e.toString());
        }

        Long identifier2 = Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN);


        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        // Without a matching scene this empty PHScene stays; the null check below covers a scene
        // without light states, and fback then comes back unchanged.
        PHScene mooodScene = new PHScene();

        for(PHScene collided_scene : bridge.getResourceCache().getAllScenes()) {

                if (collided_scene.getName().equalsIgnoreCase(String.valueOf((identifier2)))) {

                    collided_scene.getSceneIdentifier();
                    mooodScene = collided_scene;

                    break;

                }

        }

                HashMap<String,PHLightState> lightStateHash = new HashMap<>();
                // The light-state map is cast to HashMap. Each entry whose key equals a light's
                // bulb identifier, ignoring case, replaces that light's state; lights with no
                // stored state keep theirs.
                lightStateHash = (HashMap<String, PHLightState>) mooodScene.getLightStates();

                if(lightStateHash != null) {
                    for(Map.Entry<String, PHLightState> lightState : lightStateHash.entrySet()) {

                        for(LmfLight lml : fback.getLights()) {
                            if (lml.getBulbIdentifier().equalsIgnoreCase(lightState.getKey())) {

                                PHLightState lightS = lightState.getValue();

                                Integer hue = lightS.getHue();
                                Integer saturation = lightS.getSaturation();
                                Integer brightness = lightS.getBrightness();

                                // The colour starts at 0, 0, 0 and is then filled from the stored
                                // hue, saturation and brightness integers.
                                LmfColor lmfColor = new LmfColor(0, 0, 0);

                                lmfColor.setHueInt(hue);
                                lmfColor.setSaturationInt(saturation);
                                lmfColor.setBrightnessInt(brightness);
                                // The new state is built with true as its flag, whatever on value
                                // the scene stored.
                                LmfLightState lightStateToSet = new LmfLightState(lmfColor, true);


                                lml.setLightState(lightStateToSet);
                                break;
                            }

                        }

                    }
                }

        return fback;

    }

    /**
     * Reads the schedules from the bridge that belong to the active profile
     * @return the schedules as profile schedulers
     */
    @Override
    public synchronized ArrayList<ProfileScheduler> getAllSchedules() {

        // The three cache lists are cast to ArrayList and concatenated without de-duplication;
        // each entry is kept only when its description marks it as this profile's or as a plain
        // end-time schedule.
        ArrayList<PHSchedule> phSchedules = (ArrayList<PHSchedule>) bridge.getResourceCache().getAllSchedules(true);
        ArrayList<PHSchedule> phTimers = (ArrayList<PHSchedule>) bridge.getResourceCache().getAllSchedules(false);
        ArrayList<PHSchedule> phAllTimers = (ArrayList<PHSchedule>) bridge.getResourceCache().getAllTimers(false);

        ArrayList<PHSchedule> allSchedules = new ArrayList<>();
        allSchedules.addAll(phSchedules);
        allSchedules.addAll(phTimers);
        allSchedules.addAll(phAllTimers);

        final String[] mood = new String[1];
        ArrayList<ProfileScheduler> profileSchedulers = new ArrayList<>();

        for(PHSchedule phSchedule : allSchedules) {

            // The scene identifier is later used to find the mood name in the scene map; off
            // entries replace it with a placeholder.
            String scene = phSchedule.getSceneIdentifier();

            ProfileScheduler lmfScheduler  = new ProfileScheduler();
            boolean ownSchedule = false;
            boolean moodIndexFound = false;

            // A ';' description follows createScheduler's layout: profile id;mood index plus
            // 1;type[;start;end]. Only descriptions whose first field equals the active profile id
            // count as own schedules.
            if(phSchedule.getDescription() != null && phSchedule.getDescription().contains(";")) {

                String[] description = phSchedule.getDescription().split(";");

                if(description[ZERO] != null && description[ZERO].equalsIgnoreCase(LmfSDK.getInstance().getActiveProfile().getId())) {
                    ownSchedule = true;

                    if (description[1] != null) {
                        moodIndexFound = true;
                        // A stored "3" becomes index 2; "0" becomes -1, which means Off.
                        int moodIndex = Integer.valueOf(description[1]) - 1;

                        if(moodIndex == -1) {
                            lmfScheduler.setChange_to("Off");
                            scene = "off_whatever";
                        }
                        else if(moodIndex >= 0 && moodIndex < LmfConfigManager.getInstance().getDefaultMoods().size()) {
                            ConfigMood cM = (ConfigMood) LmfConfigManager.getInstance().getDefaultMoods().get(moodIndex);
                            moodIndex = LmfConfigManager.getInstance().getProjectMoodIndex(cM);
                            lmfScheduler.setChange_to(cM.getTitle());

                            if(moodIndex == -1) { moodIndex = 77; }
                        }
                        else {
                            moodIndex = 77;
                        }

                        lmfScheduler.setDescriptionMoodIndex(moodIndex);
                    }

                    if (description[2] != null) {
                        lmfScheduler.setScheduleType(Integer.valueOf(description[2]));
                    }

                    if (description.length > 3) {
                        if (description[3] != null) {

                            String startTime = description[3];

                            // Astro text after the comma starts with SR or SS. The offset is
                            // parsed from position 2, so "SR+15" gives 15 and "SS-10" gives -10;
                            // position 3 is tried when that parse fails.
                            if(startTime.contains(",")) {
                                String astroTime = startTime.split(",")[1];

                                if(astroTime.contains("SR")) {
                                    lmfScheduler.setStartTimeAstro("SR");
                                }
                                else if(astroTime.contains("SS")) {
                                    lmfScheduler.setStartTimeAstro("SS");
                                }
                                try {
                                    lmfScheduler.setOffsetStart(Integer.valueOf(astroTime.substring(2)));
                                } catch (Exception e) {
                                    lmfScheduler.setOffsetStart(Integer.valueOf(astroTime.substring(3)));
                                }
                            }
                        }

                        if (description[4] != null) {

                            String endTime = description[4];

                            // An end field "22:00,SS-10" stores SS, offset -10 and end time 22:00;
                            // an end field without a comma is stored whole.
                            if(endTime.contains(",")) {
                                String[] startTimeSplit = endTime.split(",");
                                endTime = startTimeSplit[1];
                                if(endTime.contains("SR")) {
                                    lmfScheduler.setEndTimeAstro("SR");
                                }
                                else if(endTime.contains("SS")) {
                                    lmfScheduler.setEndTimeAstro("SS");
                                }
                                try {
                                    lmfScheduler.setOffsetEnd(Integer.valueOf(endTime.substring(2)));
                                } catch (Exception e) {
                                    lmfScheduler.setOffsetEnd(Integer.valueOf(endTime.substring(3)));
                                }
                                lmfScheduler.setEnd_time(startTimeSplit[ZERO]);
                            } else {
                                lmfScheduler.setEnd_time(endTime);
                            }
                        }
                    }
                } else {
                    ownSchedule = false;
                }


            } else {

                // Other descriptions count when non-empty, not containing sleep_timer or
                // wakeup_timer in any case, and made of two or three ':'-separated parts; "9:0"
                // from createPreconfiguredSchedules qualifies and becomes the end time.
                if (phSchedule.getDescription() != null && !phSchedule.getDescription().equals("")) {
                    String pHScheduleDescription  = phSchedule.getDescription();

                    if(!pHScheduleDescription.toLowerCase().contains("sleep_timer") && !pHScheduleDescription.toLowerCase().contains("wakeup_timer")) {

                        if(phSchedule.getDescription().contains(":")) {
                            String[] timeSplit = phSchedule.getDescription().split(":");

                            if (timeSplit.length == 2 || timeSplit.length == 3) {
                                ownSchedule = true;
                                lmfScheduler.setEnd_time(phSchedule.getDescription().toString());
                            }
                        }
                    }
                }

            }

            if(ownSchedule) {

                // Off entries get the name "Off"; all others take the mood name the scene map
                // holds for the scene identifier.
                if (lmfScheduler.getChange_to() != null && lmfScheduler.getChange_to().equalsIgnoreCase("off")) {
                    mood[0] = "Off";
                } else {


                    // A mapped name without a config entry is stored as "Unknown" with index 77; a
                    // mapped name with one overrides any title taken from the description.
                    mood[0] = LmfSceneMapManager.getInstance().getMoodBySceneId(scene);
                    if(mood[0] != null)
                    {
                        ConfigMood configMood = LmfConfigManager.getInstance().getMoodByName(mood[0]);
                        if(configMood != null)
                        {
                            lmfScheduler.setDescriptionMoodIndex(LmfConfigManager.getInstance().getProjectMoodIndex(configMood));
                            lmfScheduler.setChange_to(mood[0]);
                        }

                        else {
                            lmfScheduler.setDescriptionMoodIndex(77);
                            lmfScheduler.setChange_to("Unknown");
                        }

                    }

                }



                Date date = phSchedule.getDate();
                // The day mask is written as binary padded to seven digits: 5 gives "101" and then
                // "0000101"; 127 gives "1111111".
                String binaryRecurringDays = Integer.toBinaryString(phSchedule.getRecurringDays());
                String zeros = "";

                //pad the recurring days to seven digits
                if(binaryRecurringDays.length() < 7) {
                    int numZeros = 7 - binaryRecurringDays.length();

                    for(int i = ZERO; i < numZeros; i++) {
                        zeros += "0";
                    }
                }

                if(!zeros.equalsIgnoreCase("")) {
                    binaryRecurringDays = zeros + binaryRecurringDays;
                }

                lmfScheduler.setRecurringDays(binaryRecurringDays);
                lmfScheduler.setRecurringDaysBinary(binaryRecurringDays);
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(date);

                // Hour, minute and second come from the schedule's date, but year, month and day
                // come from today.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int month = GregorianCalendar.getInstance().get(Calendar.MONTH) + 1;
                int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
                int date2 = GregorianCalendar.getInstance().get(Calendar.DAY_OF_MONTH);

                int minutes = cal.get(Calendar.MINUTE);
                int seconds = cal.get(Calendar.SECOND);
                String hoursString = String.valueOf(hour);
                String minutesString = String.valueOf(minutes);
                String secondsString = String.valueOf(seconds);

                if(hoursString.length() == 1) {
                    hoursString = "0" + hoursString;
                }

                if(minutesString.length() == 1) {
                    minutesString = "0" + minutesString;
                }

                if(secondsString.length() == 1 ) secondsString = "0" + secondsString;

                // Month and day are not padded, so a date in the third month shows "-3-"; hour,
                // minute and second are padded to two digits, as in 06:05:00.
                String fullDateString = String.valueOf(year) + "-" + String.valueOf(month) +"-" + String.valueOf(date2) + "/" + hoursString + ":" + minutesString +
                        ":" + secondsString;

                //fall back to the first configured mood
                if(mood[0] == null) {

                    // With no mood found, the first configured mood supplies the title and index;
                    // an empty config list leaves mood[0] null.
                    for (ConfigMood cfgMood : LmfConfigManager.getInstance().getMoods()) {
                        mood[0] = cfgMood.getTitle();
                        lmfScheduler.setDescriptionMoodIndex(LmfConfigManager.getInstance().getProjectMoodIndex(cfgMood));
                        moodIndexFound = true;
                        break;
                    }
                }

                    // A title already set from the description or the scene map is kept.
                    if(lmfScheduler.getChange_to() == null || lmfScheduler.getChange_to().isEmpty()) {
                        lmfScheduler.setChange_to(mood[0]);
                    }

                    // Every entry is marked as not a timer and assigned to the single profile
                    // room.
                    lmfScheduler.setIsTimer(false);
                    lmfScheduler.setStart_time(fullDateString);
                    lmfScheduler.setRoom(LmfRoomManager.getInstance().getSingleProfileRoom().getRoomIdentifier());

                    //check if mood index needs updating from this method
                    if(!moodIndexFound && lmfScheduler.getChange_to() != null) {
                        // Only entries whose index was not set above look the index up by title
                        // here.
                        ConfigMood cM = LmfSDK.getInstance().getLmfConfigManager().getMoodByName(lmfScheduler.getChange_to());
                        if(cM != null) {
                            lmfScheduler.setDescriptionMoodIndex(LmfConfigManager.getInstance().getProjectMoodIndex(cM));
                        }
                    }
                    // The bridge name becomes the name/identifier that deleteScheduler and
                    // createScheduler match against.
                    lmfScheduler.setNameAndIdentifier(phSchedule.getName());

                profileSchedulers.add(lmfScheduler);
            }

        }

        return profileSchedulers;
    }

    /**
     * this uses the bridge to create a scene
     * @param mood the mood object
     * @return the new scene id, "" if the bridge gave no result, null on error
     */
    public synchronized String createSceneOnBridge(LmfMood mood) {
        // Synchronized. A new scene is created on every call, named with the mood id; each light's
        // state is then written and a mapping recorded, and the returned id is what
        // createScheduler puts on its schedule.
        String violatingMAC = getMacAddress();

        try {

            Log2.error("Scheduler Mood Name is " + mood.getMoodName());

            JSONObject scenes = new JSONObject();
            scenes.accumulate("name", mood.getId());
            scenes.accumulate("recycle", true);

            JSONArray lights = new JSONArray();

            for (LmfLight lmfLight : mood.getLights()) {

                lights.put(lmfLight.getBulbIdentifier());
            }

            scenes.accumulate("lights", lights);

            String scenesString = scenes.toString();
            String[] scenesStringArray = {"POST", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/", scenesString};
            // An empty response returns "" and writes nothing; any JSON, interrupt or execution
            // error returns null.
            String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

            if(changeScenesResult != null && !changeScenesResult.equalsIgnoreCase("")){

                JSONArray crap = new JSONArray(changeScenesResult);
                JSONObject rubish = crap.getJSONObject(ZERO);
                JSONObject rubish2 = rubish.getJSONObject(SUCCESS);
                String scene_id = rubish2.getString("id");

                Log2.error("scene Id is " + scene_id);

                //pause to write to bridge
                Thread.sleep(900);

                // An empty id from the bridge skips the light writes but is still returned.
                if(scene_id != null && !scene_id.equalsIgnoreCase("")) {

                    for (LmfLight lmfLight : mood.getLights()) {

                        String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + scene_id + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                        Log2.error("SCENEHTTP URL is " + individualScenesStringURL);

                        JSONObject individualScenes = new JSONObject();

                        LmfColor lmfColor = lmfLight.getLightState().getColor();
                        String[] individualScenesStringArray = new String[3];

                        individualScenesStringArray[ZERO] = "PUT";
                        individualScenesStringArray[1] = individualScenesStringURL;

                        if(lmfColor.getBrightness() == 0.0f) {

                            individualScenes.accumulate("on", false);
                            individualScenesStringArray[2] = individualScenes.toString();
                        } else {

                            float[] hsb = lmfColor.toHSB();

                            if(lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {

                                individualScenes.accumulate("ct", lmfColor.getCt());

                            } else {

                                individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));
                            }

                            individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                            individualScenes.accumulate("on", true);
                            individualScenesStringArray[2] = individualScenes.toString();

                        }

                        Log2.error("SCENEHTTP  Executing PUT  " + individualScenesStringArray[2]);

                        String changeScenesResult2 = new HueHttpHelper().execute(individualScenesStringArray).get();

                        // The mapping is added once per light, all with the same values.
                        LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(scene_id, mood.getId(), mood.getRoomId(), violatingMAC, mood.getMoodName());

                        LmfSceneMapManager.getInstance().addScene(lmfhsm);


                        Log2.error("SCENEHTTP LightStates result is " + changeScenesResult2);

                        //pause to write to bridge
                        Thread.sleep(100);
                    }
                }

                return scene_id;
            }

            return "";
        } catch (JSONException e) {
            Log2.error(e.toString());
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        } catch (ExecutionException e) {
            Log2.error(e.toString());
        }

        return null;
    }

    /**
     *Checks whether the bridge already holds a scene matching the mood and its light states;
     *otherwise creates or updates the scene and stores it in the scene map.
     */
    @Override
    public synchronized void initializeSceneOnBridge(LmfMood mood, boolean createBridgeVersion, Handler progressHandler) {

        // Synchronized; the log lines mark progress through the blocking calls below.
        Log2.error("-----");
        Log2.error("initializeSceneOnBridge mood=" + mood.getMoodName());
        String violatingMAC = getMacAddress();

        // Three outcomes: a cached scene named after the mood id, with the same lights and
        // matching states, is only recorded in the scene map; no such scene leads to a POST and
        // fresh light states; a scene that differs is rewritten in place.
        boolean found = false;
        //with no scene on the bridge the lights count as matching so that a new scene gets created
        boolean matchingLights = true;
        String bridge_scene_identifier = "";
        for(PHScene scene : bridge.getResourceCache().getAllScenes()) {
            if(!scene.getName().toLowerCase().equalsIgnoreCase(mood.getId())) {
                continue;
            }

            found = true;
            bridge_scene_identifier = scene.getSceneIdentifier();

            //Check if lights are present on this identifier
            List<String> bridgeLightIds = scene.getLightIdentifiers();

            // Lights match when the counts are equal and every mood light's bulb identifier is in
            // the scene; order does not matter.
            matchingLights = mood.getLights().size() == bridgeLightIds.size();
            if(matchingLights) {
                for(LmfLight l : mood.getLights()) {
                    if(!bridgeLightIds.contains(l.getBulbIdentifier())) {
                        matchingLights = false;
                        break;
                    }
                }
            }

            if(matchingLights) {
                //if so check if the lights are in the same state it should be
                for (LmfLight l : mood.getLights()) {

                    // The scene is fetched once per light with HueHttpHelperNonAsync, whose
                    // execute returns the response text directly on the calling thread; each
                    // response is searched for that light's entry under "lightstates".
                    String[] scenesStringArray = {"GET", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + scene.getSceneIdentifier(), ""};

                    String changeScenesResult = "";
                    Log2.error("bef result 1");

                    try {
                        changeScenesResult = new HueHttpHelperNonAsync().execute(scenesStringArray);
                    } catch(Exception e) {
                        Log2.error(e.toString());
                        Log.e("INIT_FAIL","Exception " + e.toString());
                    }
                    Log2.error("got result 1");

                    if(changeScenesResult != null && !changeScenesResult.equals("")) {

                        try {

                            JSONObject root = new JSONObject(changeScenesResult).getJSONObject("lightstates");

                            // Colour lights match when hue, saturation and brightness each differ
                            // by at most 2 from what this bridge would send and the on flags
                            // agree; a bridge bri of 130 against an expected 128 passes, 131 does
                            // not. Missing fields count as 0.
                            if(l.getLightType().equals(LmfLight.LightType.COLOR)) {

                                boolean lightStateOn = root.getJSONObject(l.getBulbIdentifier()).getBoolean("on");
                                int hue = 0;

                                if(root.getJSONObject(l.getBulbIdentifier()).has("hue")) {
                                    hue = root.getJSONObject(l.getBulbIdentifier()).getInt("hue");
                                }

                                int saturation = 0;

                                if(root.getJSONObject(l.getBulbIdentifier()).has("sat")) {
                                    saturation = root.getJSONObject(l.getBulbIdentifier()).getInt("sat");
                                }
                                int brightness = 0;

                                if(root.getJSONObject(l.getBulbIdentifier()).has("bri")) {
                                    brightness = root.getJSONObject(l.getBulbIdentifier()).getInt("bri");
                                }

                                LmfColor lmfColor = l.getLightState().getColor();

                                float[] hsb = lmfColor.toHSB();

                                int defaultHue = LmfUtils.floatToInt(hsb[0], HUE);
                                int defaultSaturation = LmfUtils.floatToInt(hsb[1], SATURATION);
                                int defaultBrightness = LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1;
                                // A colour is expected on unless its brightness is exactly 0.0.
                                boolean defaultLightState = (lmfColor.getBrightness() == 0.0f ? false : true);

                                if(!((Math.abs(hue - defaultHue) <= 2) && (Math.abs(saturation - defaultSaturation)  <= 2)  && (Math.abs(brightness - defaultBrightness) <= 2) &&
                                        (!lightStateOn && !defaultLightState || lightStateOn && defaultLightState))) {
                                    matchingLights = false;
                                }
                            } else
                            if(l.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                                // Tunable white compares ct and brightness, with the expected
                                // brightness as the colour's brightness times 255 truncated, so
                                // 0.5 expects 127; an expected brightness of 0 means the light
                                // should be off. Other light types are not compared.
                                boolean lightStateOn = root.getJSONObject(l.getBulbIdentifier()).getBoolean("on");
                                int colourTemp = 0;

                                if(root.getJSONObject(l.getBulbIdentifier()).has("ct")) {
                                    colourTemp = root.getJSONObject(l.getBulbIdentifier()).getInt("ct");
                                }
                                int brightness = 0;

                                if(root.getJSONObject(l.getBulbIdentifier()).has("bri")) {
                                    brightness = root.getJSONObject(l.getBulbIdentifier()).getInt("bri");
                                }

                                LmfColor lmfColor = l.getLightState().getColor();

                                int defaultColourTemp = lmfColor.getCt();
                                int defaultBrightness = (int)(lmfColor.getBrightness() * 255.00f);
                                boolean defaultLightState = (defaultBrightness == 0 ? false : true);

                                if(!((Math.abs(colourTemp - defaultColourTemp) <= 2) && (Math.abs(brightness - defaultBrightness) <= 2) &&
                                        (!lightStateOn && !defaultLightState || lightStateOn && defaultLightState))) {
                                    matchingLights = false;
                                }
                            }


                        } catch (Exception e) {
                            // A JSON error, for example a light with no entry, is logged and
                            // leaves matchingLights as it was.
                            Log2.error(e.toString());
                        }
                    } else {
                        // An empty or null response marks a mismatch.
                        matchingLights = false;
                    }

                }
            }
            // Only the first scene whose name matches is examined.
            break;
        }

        // Matching scene: only a mapping is recorded and nothing is written to the bridge.
        if(found && matchingLights) {
            //All lights match on a given scene id so continue to put it in scene map
            LmfHueSceneMapping
                    lmfhsm = new LmfHueSceneMapping(bridge_scene_identifier, mood.getId(), mood.getRoomId(), violatingMAC,mood.getMoodName());

            Log.e("SCENE_CREATION","settings match");
            LmfSceneMapManager.getInstance().addScene(lmfhsm);
        }

        // matchingLights starts true and is only changed once a scene is found, so a missing scene
        // always takes this branch.
        if((!found && matchingLights) || (found && !matchingLights)) {

            Message msg = new Message();
            msg.what = 1;
            // A progress message with what=1 and the mood's custom title goes to the handler, when
            // one is given, before the slow writes start.
            msg.obj = "Creating mood " + LmfConfigManager.getInstance().getMoodByName(mood.getMoodName().toLowerCase()).getCustomTitle();

            if(progressHandler != null) progressHandler.sendMessage(msg);

            if(!found) {
                    try {

                        JSONObject scenes = new JSONObject();
                        scenes.accumulate("name", mood.getId());
                        scenes.accumulate("recycle", true);

                        JSONArray lights = new JSONArray();

                        for (LmfLight lmfLight : mood.getLights()) {

                            lights.put(lmfLight.getBulbIdentifier());
                        }

                        scenes.accumulate("lights", lights);

                        String scenesString = scenes.toString();

                        String[] scenesStringArray = {"POST", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/", scenesString};

                            Log2.error("bef result 2");
                            // POST with name, recycle true and lights, parsed as
                            // [{"success":{"id":...}}] as in the other creating methods.
                            String changeScenesResult = new HueHttpHelperNonAsync().execute(scenesStringArray);
                            Log2.error("got result 2");

                            if (changeScenesResult != null && !changeScenesResult.equalsIgnoreCase("")) {

                                JSONArray crap = new JSONArray(changeScenesResult);
                                JSONObject rubbish1 = crap.getJSONObject(ZERO);
                                JSONObject rubbish2 = rubbish1.getJSONObject(SUCCESS);

                                String scene_id = rubbish2.getString("id");

                                Thread.sleep(900);

                                if (scene_id != null && !scene_id.equalsIgnoreCase("")) {

                                    for (LmfLight lmfLight : mood.getLights()) {
                                        String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + scene_id + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                                        JSONObject individualScenes = new JSONObject();

                                        LmfColor lmfColor = lmfLight.getLightState().getColor();
                                        String[] individualScenesStringArray = new String[3];

                                        individualScenesStringArray[ZERO] = "PUT";
                                        individualScenesStringArray[1] = individualScenesStringURL;

                                        if (lmfColor.getBrightness() == 0.0f) {

                                            individualScenes.accumulate("on", false);
                                            individualScenesStringArray[2] = individualScenes.toString();
                                        } else {

                                            if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                                                // On this path tunable white sends bri as brightness
                                                // times 255 truncated, without the 253 scaling and
                                                // +1 used for colour lights, matching the comparison
                                                // above; 0.5 gives 127.
                                                int ctInt = (int) (lmfColor.getBrightness() * 255.0f);
                                                individualScenes.accumulate("bri", ctInt);
                                                individualScenes.accumulate("ct", lmfColor.getCt());
                                                individualScenes.accumulate("on", true);
                                                individualScenesStringArray[2] = individualScenes.toString();
                                            } else {

                                                float[] hsb = lmfColor.toHSB();

                                                individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                                individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));

                                                individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                                                individualScenes.accumulate("on", true);
                                                individualScenesStringArray[2] = individualScenes.toString();
                                            }

                                        }

                                        Log2.error("bef result 3");
                                        // The PUT result is not inspected; the mapping is stored
                                        // whether or not the bridge accepted the state.
                                        new HueHttpHelperNonAsync().execute(individualScenesStringArray);
                                        Log2.error("got result 3");

                                        LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(scene_id, mood.getId(), mood.getRoomId(), violatingMAC,mood.getMoodName());

                                        LmfSceneMapManager.getInstance().addScene(lmfhsm);

                                        //pause to write to bridge
                                        Thread.sleep(100);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Any exception, including from HueHttpHelperNonAsync, is caught and
                            // logged; lights already written stay written.
                            Log.e("LIGHTSTATE_FAIL", "initializesceneonbridge JSONException method ERROR " + e.getMessage());
                            Log2.error(e.toString());
                        }

                } else {

                    try {

                        // The differing scene is rewritten under its existing identifier, light
                        // list first, then each state.
                        if(bridge_scene_identifier != null && !bridge_scene_identifier.equalsIgnoreCase("")) {

                            JSONObject scenes = new JSONObject();
                            JSONArray lights = new JSONArray();

                            for (LmfLight lmfLight : mood.getLights()) {

                                lights.put(lmfLight.getBulbIdentifier());
                            }

                            scenes.accumulate("lights", lights);

                            String scenesString = scenes.toString();
                            String[] scenesStringArray = {"PUT", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + bridge_scene_identifier, scenesString};
                            Log2.error("bef result 4");
                            new HueHttpHelperNonAsync().execute(scenesStringArray);
                            Log2.error("got result 4");
                            //pause to write to bridge
                            Thread.sleep(900);

                            for (LmfLight lmfLight : mood.getLights()) {

                                String individualScenesStringURL = "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/" + bridge_scene_identifier + "/lightstates/" + lmfLight.getBulbIdentifier() + "/";

                                JSONObject individualScenes = new JSONObject();

                                LmfColor lmfColor = lmfLight.getLightState().getColor();
                                String[] individualScenesStringArray = new String[3];

                                individualScenesStringArray[ZERO] = "PUT";
                                individualScenesStringArray[1] = individualScenesStringURL;

                                if (lmfColor.getBrightness() == 0.0f) {

                                    individualScenes.accumulate("on", false);
                                    individualScenesStringArray[2] = individualScenes.toString();
                                } else {

                                    if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                                        // Same tunable-white brightness as in the create branch.
                                        int ctInt = (int) (lmfColor.getBrightness() * 255.0f);
                                        individualScenes.accumulate("bri", ctInt);
                                        individualScenes.accumulate("ct", lmfColor.getCt());
                                        individualScenes.accumulate("on", true);
                                        individualScenesStringArray[2] = individualScenes.toString();
                                    } else {

                                        float[] hsb = lmfColor.toHSB();

                                        individualScenes.accumulate("hue", LmfUtils.floatToInt(hsb[0], HUE));
                                        individualScenes.accumulate("sat", LmfUtils.floatToInt(hsb[1], SATURATION));

                                        individualScenes.accumulate("bri", LmfUtils.floatToInt(hsb[2], BRIGHTNESS) + 1);
                                        individualScenes.accumulate("on", true);
                                        individualScenesStringArray[2] = individualScenes.toString();
                                    }

                                }

                                Log2.error("bef result 5");
                                new HueHttpHelperNonAsync().execute(individualScenesStringArray);
                                Log2.error("got result 5");
                                //add to LmfHueSceneMapManager
                                LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(bridge_scene_identifier, mood.getId(), mood.getRoomId(), violatingMAC,mood.getMoodName());
                                LmfSceneMapManager.getInstance().addScene(lmfhsm);

                                //pause to write to bridge
                                Thread.sleep(100);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends the rewrite with the earlier lights already written.
                        Log2.error(e.toString());
                        Log.e("LIGHTSTATE_FAIL", "initializesceneonbridge JSONException 2 method ERROR " + e.getMessage());
                    }

                }
        }
    }

    @Override
    public synchronized void deleteAllScenes() {
        List<PHScene> currentScenes = new ArrayList<>();

        // The method returns when the cache has no scene list; an empty list does nothing either.
        if(bridge.getResourceCache().getAllScenes() == null) return;

        if(bridge.getResourceCache().getAllScenes() != null && bridge.getResourceCache().getAllScenes().size() > ZERO) {
            currentScenes = bridge.getResourceCache().getAllScenes();

            if(currentScenes != null) {

                if(!currentScenes.isEmpty()) {

                    for (final PHScene scene : currentScenes) {

                        // Scenes are deleted one after another: each delete runs on a new thread
                        // that is joined at once, followed by a one-second pause, so the caller
                        // waits about a second per scene.
                        Thread t = new Thread(new Runnable() {
                            public void run() {

                                // A null listener is passed, so the outcome of each delete is not
                                // observed; PHHueInvalidAPIException is logged and the loop goes
                                // on.
                                if (scene != null && scene.getSceneIdentifier() != null && !scene.getSceneIdentifier().isEmpty())
                                    try {
                                        bridge.deleteScene(scene.getSceneIdentifier(), null);
                                    } catch (PHHueInvalidAPIException e1) {

                                        Log2.error(e1.toString());
                                    }

                            }
                        });

                        try {
                            t.start();
                            t.join();
                            Thread.sleep(THOUSAND);
                        } catch (InterruptedException e) {
                            Log2.error(e.toString());
                        }


                    }
                }
            }

        }
    }

    /**
     * This is a bridge dependent implementation for creating groups per mood
     * @param fback the mood representing the group
     */
    @Override
    public void createGroupsOnBridge(LmfMood fback, ProfileRoom room) {

            // Space is made first, with 100 ms between deletions. After the group is created or
            // updated, createExtraGroups runs, doing nothing unless the shared flag is set.
            checkGroupsSize(100);

            List<String> lightIdentifiers = new ArrayList<>();

            String targetGroupName = room.getRoomIdentifier();

            // The group name is the room identifier, with "_TNB" appended when the mood id
            // contains it, else "_CLR" when it contains that; "_TNB" is tested last, so it wins
            // when both appear.
            if(fback.getId().contains("_CLR"))
            {
                targetGroupName = room.getRoomIdentifier() + "_CLR";
            }

            if(fback.getId().contains("_TNB"))
            {
                targetGroupName = room.getRoomIdentifier() + "_TNB";
            }

            for(LmfLight lmfLight : fback.getLights()) {
                lightIdentifiers.add(lmfLight.getBulbIdentifier());
            }

            boolean found = false;

            // The 32-character cut matches the one setGroupState and setGroupStateToOff apply when
            // they look the group up.
            if(targetGroupName.length() >= 32) targetGroupName = targetGroupName.substring(ZERO, 32);

            // The group is built with the target name in both constructor arguments; when a cached
            // group of that name exists, setIdentifier points it at that group so updateGroup
            // changes it.
            final PHGroup myGroup = new PHGroup(targetGroupName, targetGroupName);
            myGroup.setLightIdentifiers(lightIdentifiers);

            List<PHGroup> lGroups = bridge.getResourceCache().getAllGroups();

            for(PHGroup lGroup : lGroups) {

                if(lGroup.getName().equalsIgnoreCase(targetGroupName)) {
                    found = true;
                    myGroup.setIdentifier(lGroup.getIdentifier());

                }
            }


            // Create or update runs on its own thread, which sleeps a second after issuing the
            // call; results are only logged.
            if(!found) {
                //create
                Thread t = new Thread(new Runnable() {
                    public void run() {


            bridge.createGroup(myGroup, new PHGroupListener() {
                @Override
                public void onCreated(PHGroup phGroup) {

                }

                @Override
                public void onReceivingAllGroups(List<PHBridgeResource> list) {

                }

                @Override
                public void onReceivingGroupDetails(PHGroup phGroup) {

                }

                @Override
                public void onSuccess() {

                    Log2.debug("Group created successfully");

                }

                @Override
                public void onError(int i, String s) {
                    Log2.error("Group creation error");
                }

                @Override
                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                }
            });

                    try {
                        Thread.sleep(THOUSAND);
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    }
                    }});t.start();
            } else {
                //update
                Thread t = new Thread(new Runnable() {
                    public void run() {


                        bridge.updateGroup(myGroup, new PHGroupListener() {
                            @Override
                            public void onCreated(PHGroup phGroup) {

                            }

                            @Override
                            public void onReceivingAllGroups(List<PHBridgeResource> list) {

                            }

                            @Override
                            public void onReceivingGroupDetails(PHGroup phGroup) {

                            }

                            @Override
                            public void onSuccess() {

                                Log2.debug("Group created successfully");

                            }

                            @Override
                            public void onError(int i, String s) {

                                Log2.debug("Group creation error");

                            }

                            @Override
                            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                            }
                        });

                        try {
                            Thread.sleep(THOUSAND);
                        } catch (InterruptedException e) {
                            Log2.error(e.toString());
                        }
                    }});

                t.start();

            }

        //create additionals if needed
        createExtraGroups(fback);
    }

    /**
     * Removes all groups related to a bridge
     */
    @Override
    public void removeAllGroups() {

        List<PHGroup> phGroups = bridge.getResourceCache().getAllGroups();

        for(PHGroup phGroup : phGroups) {
            // Every cached group is deleted with no listener, one second apart, on the calling
            // thread, so the caller waits about a second per group.
            bridge.deleteGroup(phGroup.getIdentifier(), null);

            try {
                Thread.sleep(THOUSAND);
            } catch (InterruptedException e) {
                Log2.error(e.toString());
            }
        }
    }

    /**
     * Creates a scene for the mood on the bridge and stores it in the scene map
     */
    public void cacheSceneOnBridge(LmfMood mood) {

        Log.e("LIGHTSTATE_FAIL","cacheSceneOnBridge method ");
        String violatingMAC = getMacAddress();

        // Unlike saveMood and createSceneOnBridge, only the scene is POSTed here and no per-light
        // states are written. The new id is mapped and the changed flag cleared by mood.getName();
        // errors are logged and leave no mapping.
        try {

            JSONObject scenes = new JSONObject();
            scenes.accumulate("name", mood.getId());
            scenes.accumulate("recycle", true);

            JSONArray lights = new JSONArray();

            for (LmfLight lmfLight : mood.getLights()) {

                lights.put(lmfLight.getBulbIdentifier());
            }

            scenes.accumulate("lights", lights);

            String scenesString = scenes.toString();
            String[] scenesStringArray = {"POST", "http://" + getPhAccessPoint().getIpAddress() + "/api/" + getPhAccessPoint().getUsername() + "/scenes/", scenesString};
            // The scene is named with the mood id and lists the mood's lights, with recycle true.
            String changeScenesResult = new HueHttpHelper().execute(scenesStringArray).get();

            String scene_id = "";

            if(changeScenesResult != null && !changeScenesResult.equalsIgnoreCase("")){

                JSONArray crap = new JSONArray(changeScenesResult);
                JSONObject olry = crap.getJSONObject(ZERO);
                JSONObject rubish = olry.getJSONObject(SUCCESS);
                scene_id = rubish.getString("id");

                Log2.error("SCENEHTTP scene Id is " + scene_id);


                LmfHueSceneMapping lmfhsm = new LmfHueSceneMapping(scene_id, mood.getId(), mood.getRoomId(), violatingMAC,mood.getMoodName());
                LmfSceneMapManager.getInstance().addScene(lmfhsm);
                // This call passes getName(), where the other scene paths pass getMoodName().
                LmfCustomSettingsManager.getInstance().setIsChangedFalseForMood(mood.getName());
            }

        } catch (JSONException e) {
            Log.e("LIGHTSTATE_FAIL","cacheSceneOnBridge method ERROR " + e.getMessage());
        } catch (InterruptedException e) {
            Log.e("LIGHTSTATE_FAIL","cacheSceneOnBridge method ERROR " + e.getMessage());
        } catch (ExecutionException e) {
            Log.e("LIGHTSTATE_FAIL","cacheSceneOnBridge method ERROR " + e.getMessage());
        }

    }


    public PHBridge getBridge() {
        return bridge;
    }

    /**
     * Supplies the PHBridge that the access-point constructor leaves unset; worker threads started
     * later read this field.
     */
    public void setBridge(PHBridge bridge) {
        this.bridge = bridge;
    }


    /**
     * Null for a bridge built from a PHBridge alone.
     */
    public PHAccessPoint getPhAccessPoint() {
        return phAccessPoint;
    }

    /**
     * Computes the SHA-1 digest of the given text
     * @param text the text to hash
     * @return the digest bytes
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public static byte[] encrypt(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest md;

        // Every hashed schedule and scene name passes through here; the SHA-1 digest of the UTF-8
        // bytes is deterministic, so the same text always yields the same identifier.
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = new byte[40];
        md.reset();
        byte[] buffer = text.getBytes("UTF-8");
        md.update(buffer);
        // digest() returns 20 bytes, replacing the 40-byte array assigned first, so
        // byteArrayToHexString yields 40 characters for every input.
        sha1hash = md.digest();

        return sha1hash;
    }

    /**
     * Converts bytes to a lower case hex string
     * @param data the bytes
     * @return the hex string
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = ZERO; i < data.length; i++) {
            // Each byte yields two characters, high nibble first. >>> on the sign-extended byte is
            // masked to 4 bits, so byte 0xAB (-85) gives 10 then 11, written "ab".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = ZERO;
            do {
                // Values 0 to 9 map to '0' to '9' and 10 to 15 to 'a' to 'f', so the output is
                // lower case.
                if ((ZERO <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 9 - 1)));
                // The loop body runs twice per byte, since two_halfs++ < 1 holds only while
                // two_halfs is 0.
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Reads the whole stream into a string and closes it
     * @param inputStream the stream
     * @return the content without line breaks
     * @throws IOException
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // Lines are joined with no separator, so "a" and "b" on two lines become "ab"; JSON
        // replies survive this because line breaks carry no meaning in them.
        while((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        // The stream is closed here, and POST closes it again in its finally block.
        inputStream.close();
        return result;

    }

    /**
     * Posts a new scene to the bridge
     * @param url the scenes url
     * @param sceneName the scene name
     * @param lights the light identifiers
     * @return the response body
     */
    public static String POST(String url, String sceneName, ArrayList<String> lights) {
        // Runs synchronously on the caller's thread; HttpAsyncTask calls it from doInBackground.
        InputStream inputStream = null;
        String result = "";
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(url);

            JSONArray lightsToSceneWith = new JSONArray();

            for(String light : lights) {

                lightsToSceneWith.put(light);
            }

            JSONObject scene = new JSONObject();
            scene.accumulate("name", sceneName);
            scene.accumulate("lights", lightsToSceneWith);
            // The JSON body carries name, lights, transitiontime 40 and recycle true.
            scene.accumulate("transitiontime", 40);
            scene.accumulate("recycle", true);


            String json  = scene.toString();
            StringEntity se = new StringEntity(json);
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            inputStream = httpClient.execute(httpPost).getEntity().getContent();

            // A null stream yields "Did not work!"; any exception is swallowed and leaves "" as
            // the result.
            if(inputStream != null) result = convertInputStreamToString(inputStream);
            else result = "Did not work!";
        } catch (Exception e) {
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log2.error(e.toString());
                }
            }
            // The connection manager is shut down on every exit, so each call uses a fresh
            // DefaultHttpClient.
            if(httpClient != null) httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * This method removes a scheduler from the hue bridge
     * @param scheduler scheduler
     * @param listener listener
     */
    @Override
    public synchronized void deleteScheduler(ProfileScheduler scheduler, ScheduleCreationListener listener) {

        // Synchronized. The three cache lists are combined, skipping null and empty ones, and the
        // first entry whose identifier or name equals the stored name/identifier, ignoring case,
        // is removed.
        List<PHSchedule> schedules = bridge.getResourceCache().getAllSchedules(true);
        List<PHSchedule> timers = bridge.getResourceCache().getAllSchedules(false);
        List<PHSchedule> timersTer = bridge.getResourceCache().getAllTimers(false);
        List<PHSchedule> allSchedules = new ArrayList<>();

        if(schedules != null && schedules.size() > 0) allSchedules.addAll(schedules);
        if(timers != null && timers.size() > 0) allSchedules.addAll(timers);
        if(timersTer != null && timersTer.size() > 0) allSchedules.addAll(timersTer);

        // With no schedules at all the listener hears onError(0, "no schedules found").
        if(allSchedules.size() < 1) {
            if(listener != null) {
                listener.onError(ZERO, "no schedules found");
            }
            return;
        }

        for(PHSchedule schedule : allSchedules) {
            //check by PHSchedule identifier that we have given it
            if(schedule.getIdentifier().equalsIgnoreCase(scheduler.getNameAndIdentifier()) ||
                    schedule.getName().equalsIgnoreCase(scheduler.getNameAndIdentifier())) {
                // Every bridge callback, including state updates, is relayed to the optional
                // listener.
                bridge.removeSchedule(schedule.getIdentifier(), new PHScheduleListener() {
                    @Override
                    public void onSuccess() {
                        if(listener != null) listener.onSuccess();
                    }

                    @Override
                    public void onError(int i, String s) {
                        if(listener != null) listener.onError(i, s);
                    }

                    @Override
                    public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {
                        if(listener != null) listener.onStateUpdate();
                    }

                    @Override
                    public void onCreated(PHSchedule phSchedule) {
                        if(listener != null) listener.onCreated();
                    }
                });
                // Returns after starting the first removal, so a second matching entry stays.
                return;
            }
        }

        // Nothing matched: the listener hears onError(0, "schedule not found").
        if(listener != null) {
            listener.onError(ZERO, "schedule not found");
        }
    }

    /**
     * This method returns the hue api version
     * @return api version
     */
    @Override
    public String getAPIVersion() {
        // Read from the cached configuration; no request is made.
        return bridge.getResourceCache().getBridgeConfiguration().getAPIVersion();
    }

    /**
     * This method returns the software update state of the bridge as its ordinal
     * @return int status
     */
    @Override
    public int getBridgeStatus() {
        // The ordinal depends on the declaration order of the SDK's state enum, so callers
        // comparing numbers are tied to that order.
        int state = bridge.getResourceCache().getBridgeConfiguration().getSoftwareStatus().getState().ordinal();

        Log2.debug( state + "");



        return state;
    }

    /**
     * This method returns the bridge name
     * @return bridge name
     */
    @Override
    public String getBridgeName() {
        return bridge_name;
    }

    @Override
    public void checkForUpdates() {
        // Only the flag on the cached configuration object is set; no call to the bridge is made
        // in this method.
        bridge.getResourceCache().getBridgeConfiguration().setCheckForUpdate(true);
    }

    @Override
    public void startBridgeUpdate() {
    PHBridgeConfiguration config = bridge.getResourceCache().getBridgeConfiguration();
    PHSoftwareUpdateStatus status = bridge.getResourceCache().getBridgeConfiguration().getSoftwareStatus();
    // The cached software status is set to INSTALLING_UPDATES and the configuration sent with
    // updateBridgeConfigurations; the result callbacks are empty.
    status.setState(PHSoftwareUpdateStatus.PHStateType.INSTALLING_UPDATES);
        config.setSoftwareStatus(status);
        bridge.updateBridgeConfigurations(config, new PHBridgeConfigurationListener() {
        @Override
        public void onReceivingConfiguration(PHBridgeConfiguration phBridgeConfiguration) {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(int i, String s) {

        }

        @Override
        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

        }
    });
    }

    @Override
    public boolean checkIfSchedulesExist() {
        // True when either cached list is non-empty.
        if(bridge.getResourceCache().getAllSchedules(true).size() > 0) {
            return true;
        }

        return bridge.getResourceCache().getAllSchedules(false).size() > 0;
    }


    @Override
    public synchronized void createPreconfiguredSchedules() {

        // Synchronized. Creates ten daily schedules for the single profile room, each pointing at
        // the scene the map holds for a mood key, one second apart and two seconds after the last.
        // Each description holds an end time such as "9:0", which getAllSchedules reads back.
        String violatingMAC = getMacAddress();

        PHSchedule phSchedule = new PHSchedule("");

        String roomIdentifier = LmfRoomManager.getInstance().getSingleProfileRoom().getRoomIdentifier();

        // A null room identifier becomes "99999" for both the hashes and the scene lookups.
        if(roomIdentifier == null) roomIdentifier = "99999";

        // The name hashes the text of a fresh Calendar plus the room id; the hashed value serves
        // as both name and identifier.
        String schedulerName = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash = null;
        try {
            hash = encrypt(
                    schedulerName);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash).substring(0, EIGHT), SIXTEEN));

        //Set schedule name
        phSchedule.setName(identifier);

        //one calendar is reused for every preset
        Calendar calNow = Calendar.getInstance();
        // The same calendar is moved to each start hour, keeping today's date, with minutes and
        // seconds set to zero.
        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 6);

        // Presets pair start hour with description: 6 and "9:0", 9 and "14:0", 14 and "17:0", 19
        // and "21:0", 21 and "23:0", 23 and "0:0", 0 and "1:0", 4 and "6:0", 17 and "19:0", 1 and
        // "4:0".
        String scene_id_morning = LmfSceneMapManager.getInstance().getSceneId("lounge", roomIdentifier, violatingMAC);
        // All presets repeat every day and use local time; unlike createScheduler, auto-delete is
        // not set.
        phSchedule.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue()); 
        // A mood key absent from the scene map gives a null scene id, which is set as it is.
        phSchedule.setSceneIdentifier(scene_id_morning);
        phSchedule.setLocalTime(true);
        phSchedule.setDescription("9:0");
        phSchedule.setDate(calNow.getTime());
        phSchedule.setIdentifier(identifier);

        // Results are ignored; the one-second pause after each call spaces the writes.
        bridge.updateSchedule(phSchedule, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the second preset
        PHSchedule phSchedule2 = new PHSchedule("");
        // Each preset builds its name from a new Calendar, hashed the same way as the first.
        String schedulerName2 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash2 = null;
        try {
            hash2 = encrypt(
                    schedulerName2);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier2 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash2).substring(0, EIGHT), SIXTEEN));

        phSchedule2.setName(identifier2);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 9);

        String scene_id_morning2 = LmfSceneMapManager.getInstance().getSceneId("energize", roomIdentifier, violatingMAC);
        phSchedule2.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule2.setSceneIdentifier(scene_id_morning2);
        phSchedule2.setLocalTime(true);
        phSchedule2.setDescription("14:0");
        phSchedule2.setDate(calNow.getTime());
        phSchedule2.setIdentifier(identifier2);

        bridge.updateSchedule(phSchedule2, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the third preset
        PHSchedule phSchedule3 = new PHSchedule("");
        String schedulerName3 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash3 = null;
        try {
            hash3 = encrypt(
                    schedulerName3);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier3 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash3).substring(0, EIGHT), SIXTEEN));

        phSchedule3.setName(identifier3);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 14);

        String scene_id_morning3 = LmfSceneMapManager.getInstance().getSceneId("focus", roomIdentifier, violatingMAC);
        phSchedule3.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule3.setSceneIdentifier(scene_id_morning3);
        phSchedule3.setLocalTime(true);
        phSchedule3.setDescription("17:0");
        phSchedule3.setDate(calNow.getTime());
        phSchedule3.setIdentifier(identifier3);

        bridge.updateSchedule(phSchedule3, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 4th preset
        PHSchedule phSchedule4 = new PHSchedule("");
        if (roomIdentifier == null) roomIdentifier = "99999";

        String schedulerName4 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash4 = null;
        try {
            hash4 = encrypt(
                    schedulerName4);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier4 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash4).substring(0, EIGHT), SIXTEEN));

        phSchedule4.setName(identifier4);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 19);

        String scene_id_morning4 = LmfSceneMapManager.getInstance().getSceneId("socialize", roomIdentifier, violatingMAC);
        phSchedule4.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule4.setSceneIdentifier(scene_id_morning4);
        phSchedule4.setLocalTime(true);
        phSchedule4.setDescription("21:0");
        phSchedule4.setIdentifier(identifier4);
        phSchedule4.setDate(calNow.getTime());

        bridge.updateSchedule(phSchedule4, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 5th preset
        PHSchedule phSchedule5 = new PHSchedule("");
        String schedulerName5 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash5 = null;
        try {
            hash5 = encrypt(
                    schedulerName5);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier5 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash5).substring(0, EIGHT), SIXTEEN));

        phSchedule5.setName(identifier5);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 21);

        String scene_id_morning5 = LmfSceneMapManager.getInstance().getSceneId("romance", roomIdentifier, violatingMAC);
        phSchedule5.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule5.setSceneIdentifier(scene_id_morning5);
        phSchedule5.setLocalTime(true);
        phSchedule5.setDescription("23:0");
        phSchedule5.setDate(calNow.getTime());
        phSchedule5.setIdentifier(identifier5);

        bridge.updateSchedule(phSchedule5, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 6th preset
        PHSchedule phSchedule6 = new PHSchedule("");
        String schedulerName6 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash6 = null;
        try {
            hash6 = encrypt(
                    schedulerName6);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier6 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash6).substring(0, EIGHT), SIXTEEN));

        phSchedule6.setName(identifier6);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 23);

        String scene_id_morning6 = LmfSceneMapManager.getInstance().getSceneId("sexy", roomIdentifier, violatingMAC);
        phSchedule6.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule6.setSceneIdentifier(scene_id_morning6);
        phSchedule6.setLocalTime(true);
        phSchedule6.setDescription("0:0");
        phSchedule6.setIdentifier(identifier6);
        phSchedule6.setDate(calNow.getTime());

        bridge.updateSchedule(phSchedule6, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 7th preset
        PHSchedule phSchedule7 = new PHSchedule("");
        String schedulerName7 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash7 = null;
        try {
            hash7 = encrypt(
                    schedulerName7);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier7 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash7).substring(0, EIGHT), SIXTEEN));

        phSchedule7.setName(identifier7);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, ZERO);

        String scene_id_morning7 = LmfSceneMapManager.getInstance().getSceneId("sexy", roomIdentifier, violatingMAC);
        phSchedule7.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule7.setSceneIdentifier(scene_id_morning7);
        phSchedule7.setLocalTime(true);
        phSchedule7.setDescription("1:0");
        phSchedule7.setDate(calNow.getTime());
        phSchedule7.setIdentifier(identifier7);

        bridge.updateSchedule(phSchedule7, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 8th preset
        PHSchedule phSchedule8 = new PHSchedule("");
        String schedulerName8 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash8 = null;
        try {
            hash8 = encrypt(
                    schedulerName8);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier8 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash8).substring(0, EIGHT), SIXTEEN));

        phSchedule8.setName(identifier8);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 4);

        String scene_id_morning8 = LmfSceneMapManager.getInstance().getSceneId("romance", roomIdentifier, violatingMAC);
        phSchedule8.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule8.setSceneIdentifier(scene_id_morning8);
        phSchedule8.setLocalTime(true);
        phSchedule8.setDescription("6:0");
        phSchedule8.setDate(calNow.getTime());
        phSchedule8.setIdentifier(identifier8);

        bridge.updateSchedule(phSchedule8, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 9th preset
        PHSchedule phSchedule9 = new PHSchedule("");
        String schedulerName9 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash9 = null;
        try {
            hash9 = encrypt(
                    schedulerName9);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier9 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash9).substring(0, EIGHT), SIXTEEN));

        phSchedule9.setName(identifier9);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 17);

        String scene_id_morning9 = LmfSceneMapManager.getInstance().getSceneId("relax", roomIdentifier, violatingMAC);
        phSchedule9.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule9.setSceneIdentifier(scene_id_morning9);
        phSchedule9.setLocalTime(true);
        phSchedule9.setDescription("19:0");
        phSchedule9.setDate(calNow.getTime());
        phSchedule9.setIdentifier(identifier9);

        bridge.updateSchedule(phSchedule9, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            Thread.sleep(THOUSAND);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

        //Create the 10th preset
        PHSchedule phSchedule10 = new PHSchedule("");
        String schedulerName10 = Calendar.getInstance().toString() + roomIdentifier;

        byte[] hash10 = null;
        try {
            hash10 = encrypt(
                    schedulerName10);
        } catch (Exception e) {
            Log2.error(e.toString());
        }
        String identifier10 = String.valueOf(
                Long.parseLong(byteArrayToHexString(hash10).substring(0, EIGHT), SIXTEEN));

        phSchedule10.setName(identifier10);

        calNow.set(Calendar.SECOND, ZERO);
        calNow.set(Calendar.MINUTE, ZERO);
        calNow.set(Calendar.HOUR_OF_DAY, 1);

        String scene_id_morning10 = LmfSceneMapManager.getInstance().getSceneId("rest", roomIdentifier, violatingMAC);
        phSchedule10.setRecurringDays(PHSchedule.RecurringDay.RECURRING_ALL_DAY.getValue());
        phSchedule10.setSceneIdentifier(scene_id_morning10);
        phSchedule10.setLocalTime(true);
        phSchedule10.setDescription("4:0");
        phSchedule10.setDate(calNow.getTime());
        phSchedule10.setIdentifier(identifier10);

        bridge.updateSchedule(phSchedule10, new PHScheduleListener() {
            @Override
            public void onCreated(PHSchedule phSchedule) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

            }
        });

        try {
            // The final pause is two seconds.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }

    }


    public void setBridgeName(String bridge_name) {
        this.bridge_name = bridge_name;
    }

    /**
     * Does nothing on this bridge
     * @param fback the lmf mood
     */
    @Override
    public synchronized void removeLightFromScene(LmfMood fback) {

    }

    /**
     * This method changes the group to off
     * @param groupName group to be set off
     */
    @Override
    public void setGroupStateToOff(String groupName) {
        // Same lookup as setGroupState, with the 32-character cut and the last case-insensitive
        // match, but the payload is always on=false.
        if(groupName.length() >= 32) groupName = groupName.substring(ZERO, 32);

        final PHLightState lightState = new PHLightState();
        lightState.setOn(false);

        List<PHGroup> lGroups = bridge.getResourceCache().getAllGroups();

        String bridge_group_identifier = "";

        for(PHGroup lGroup : lGroups) {
            if(lGroup.getName().equalsIgnoreCase(groupName)) bridge_group_identifier = lGroup.getIdentifier();
        }

        // Found: the off state is sent on a worker thread with an empty listener.
        if (!bridge_group_identifier.equalsIgnoreCase("")) {   //if found =  group exists

            final String finalBridge_group_identifier = bridge_group_identifier;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    bridge.setLightStateForGroup(finalBridge_group_identifier, lightState, new PHGroupListener() {
                        @Override
                        public void onReceivingAllGroups(List<PHBridgeResource> list) {

                        }

                        @Override
                        public void onReceivingGroupDetails(PHGroup phGroup) {

                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int i, String s) {

                        }

                        @Override
                        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                        }

                        @Override
                        public void onCreated(PHGroup phGroup) {

                        }
                    });
                }
            });
            t.start();
        }

        else {
            // Absent group: space is made with no pauses and the bridge manager is asked to
            // refresh the group.
            checkGroupsSize(ZERO);
            LmfSDK.getInstance().getLmfBridgeManager().refreshGroup(groupName);
        }
    }

    /**
     * This method checks a bridges group size and removes groups based on rooms in the system
     * @param milis time in miliseconds to sleep
     *
     */
    private void checkGroupsSize(int milis) {

        try {
            // Prunes when the free slots, MAX_GROUPS minus cached groups, are no more than the
            // room count: 60 groups and 5 rooms leave 4 free, so up to 5 groups whose names
            // contain no room identifier are deleted, sleeping milis after each. Any exception is
            // swallowed.
            if (MAX_GROUPS - bridge.getResourceCache().getAllGroups().size() <= LmfRoomManager.getInstance().getRooms().size()) {
                //delete groups that do not contain one of the room identifiers
                List<PHGroup> phGroups = bridge.getResourceCache().getAllGroups();

                int numberGroupsToDelete = LmfRoomManager.getInstance().getRooms().size();

                int count = 0;
                for (PHGroup phGroup : phGroups) {

                    if (count < numberGroupsToDelete) {
                        String groupName = phGroup.getName();

                        boolean contained = false;

                        for (ProfileRoom profileRoom : LmfRoomManager.getInstance().getRooms()) {
                            // A group is kept when its name contains any room identifier, so
                            // "room1_CLR" survives while room1 exists.
                            if (groupName.contains(profileRoom.getRoomIdentifier())) contained = true;
                        }
                        if (!contained) {
                            count++;
                            // Deletion uses a null listener, so failures go unnoticed and count
                            // toward the limit anyway.
                            bridge.deleteGroup(phGroup.getIdentifier(), null);

                            try {
                                Thread.sleep(milis);
                            } catch (InterruptedException e) {
                                Log2.error(e.toString());
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Creates or updates extra groups with the lights of the mood when pending
     * @param fback the mood whose lights are put in the groups
     */
    private void createExtraGroups(LmfMood fback) {

        // When the shared flag is set, each of the MAX_GROUPS passes names a group by the current
        // time in milliseconds and gives it the mood's lights; a cached group with that name is
        // updated instead.
        if(extraGroupsPending) {

            for(int x = ZERO; x < MAX_GROUPS; x++) {

                boolean found2 = false;

                String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

                final PHGroup mehGroup = new PHGroup(time, time);
                List<String> lightIdentifiers = new ArrayList<>();

                for(LmfLight lmfLight : fback.getLights()) {
                    lightIdentifiers.add(lmfLight.getBulbIdentifier());
                }
                mehGroup.setLightIdentifiers(lightIdentifiers);

                // The cache is checked per pass, so a group created by an earlier pass is seen
                // only once the cache holds it.
                List<PHGroup> lGroups = bridge.getResourceCache().getAllGroups();
                for(PHGroup lGroup : lGroups) {

                    if(lGroup.getName().equalsIgnoreCase(time)) {
                        found2 = true;
                        mehGroup.setIdentifier(lGroup.getIdentifier());
                    }
                }


                if(!found2) {
                    //create
                    Thread t = new Thread(new Runnable() {
                        public void run() {


                            bridge.createGroup(mehGroup, new PHGroupListener() {
                                @Override
                                public void onCreated(PHGroup phGroup) {

                                }

                                @Override
                                public void onReceivingAllGroups(List<PHBridgeResource> list) {

                                }

                                @Override
                                public void onReceivingGroupDetails(PHGroup phGroup) {

                                }

                                @Override
                                public void onSuccess() {

                                    Log2.debug("Group created successfully");

                                }

                                @Override
                                public void onError(int i, String s) {
                                    Log2.error("Group creation error");
                                }

                                @Override
                                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                                }
                            });

                            try {
                                Thread.sleep(THOUSAND);
                            } catch (InterruptedException e) {
                                Log2.error(e.toString());
                            }
                        }});t.start();
                } else {
                    //update
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            bridge.updateGroup(mehGroup, new PHGroupListener() {
                                @Override
                                public void onCreated(PHGroup phGroup) {

                                }

                                @Override
                                public void onReceivingAllGroups(List<PHBridgeResource> list) {

                                }

                                @Override
                                public void onReceivingGroupDetails(PHGroup phGroup) {

                                }

                                @Override
                                public void onSuccess() {

                                    Log2.debug("Group created successfully");

                                }

                                @Override
                                public void onError(int i, String s) {

                                    Log2.debug("Group creation error");

                                }

                                @Override
                                public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

                                }

                            });

                            try {
                                Thread.sleep(THOUSAND);
                            } catch (InterruptedException e) {
                                Log2.error(e.toString());
                            }
                        }});t.start();
                }

            }
        }

        // The flag is cleared whether or not it was set, so extra groups are made at most once per
        // time it is set.
        extraGroupsPending = false;
    }


    private LmfHueBridge getSelf(){
        return this;
    }

    /**
     * Empty override: this scene-creation variant does nothing on this bridge.
     */
    @Override
    public void createSceneOnBridge(LmfMood fback, ConfigMood cfg, ProfileRoom pr) {
    }

    /**
     * Empty override: this variant taking a ProfileBridge creates nothing and never calls the
     * listener.
     */
    @Override
    public void createScheduler(ProfileScheduler lmfScheduler, ProfileRoom room, LmfMood mood, String type, boolean fbackRef, ScheduleCreationListener scheduleListener,
                                             ProfileBridge c) {
    }

    /**
     * Empty override: timers are not created by this method.
     */
    @Override
    public void createTimer(ProfileTimer timer) {
    }

    /**
     * Empty override: this variant removes nothing and never calls the listener.
     */
    @Override
    public void deleteScheduler(ProfileScheduler scheduler, ScheduleCreationListener listener, ProfileBridge profileBridge) {
    }

    /**
     * Runs POST off the calling thread. Arguments are URL, scene name, then bulb identifiers from
     * index 2, as createBeaforeCleaning builds them; onPostExecute ignores the result, so only
     * callers of get() see it.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[ZERO];
            String sceneName = urls[1];
            ArrayList<String> lights = new ArrayList<>();
            // Every element from index 2 onward is treated as a bulb identifier, so an array of
            // two elements posts a scene with an empty light list.
            for(int i = 2; i < urls.length; i++){
                lights.add(urls[i]);
            }
            return POST(url, sceneName, lights);
        }
        @Override
        protected void onPostExecute(String result) {
        }
    }

}
