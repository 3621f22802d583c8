/*
 * Drives a lighting bridge reached over TCP. Light changes, mood scenes and schedules are each
 * handed to a fresh TcpBridgeConnector built around this bridge, while several LmfBridge overrides
 * have empty bodies or return fixed values. Scenes read back from the bridge sit in public cache
 * lists, and a per-room map from mood title to scene id lets setMood run the right scene. Schedule
 * creation and deletion run on background threads and report through a ScheduleCreationListener,
 * and a static map keyed by MAC address lets only one such job per bridge address run at a time.
 * Both jobs derive a room's scene id from the mood title and the room identifier, so the same mood
 * and room give the same id in each.
 */
package com.teltabex.sdk.lib.model.tcp;

import android.os.Handler;

import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfLightManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.managers.LmfSchedulerManager;
import com.teltabex.sdk.lib.model.config.ConfigLightState;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;
import com.teltabex.sdk.lib.model.lmf.LmfMood;
import com.teltabex.sdk.lib.model.profile.SceneForRoom;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.schedule.ScheduleType;
import com.teltabex.sdk.lib.model.schedule.SunriseObject;
import com.teltabex.sdk.lib.sdk.tcp.TcpBridgeConnector;
import com.teltabex.sdk.lib.sdk.tcp.serialization.Master;
import com.teltabex.sdk.lib.sdk.tcp.serialization.TcpScene;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;
import com.evtetia.lib.ProfileTimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LmfTcpBridge extends LmfBridge {
    /**
     * TCP lights of this bridge; setLights appends to this list and getLights copies it out.
     */
    private List<LmfTcpLight> lights = new ArrayList<>();
    /**
     * Maps a room identifier to its mood-to-scene mappings; setSceneForMood appends to a room's
     * list and getSceneForMood reads the first mapping whose mood title matches.
     */
    Map<String, ArrayList<SceneForRoom>> sceneForMood = new HashMap<>();
    private String ip;
    /**
     * Scene id of the first room handled by the latest createScheduler run; on success it becomes
     * the start of the schedule's name and identifier.
     */
    String firstOccuringSceneSid;
    public Set<String> intersectingBulbsScenesId;
    /**
     * Shared by every instance: the value is true while a schedule create or delete job holds the
     * bridge with that MAC. An entry must exist before acquireScheduleEdit runs for that MAC,
     * because that method unboxes the looked-up value.
     */
    private static HashMap<String,Boolean> ongoingScheduleEdits = new HashMap<String, Boolean>();
    /**
     * Scenes of the active profile as read from the bridge; when this is null or empty,
     * getAllSchedules asks for a new cache and deleteScheduler reports an error.
     */
    public ArrayList<TcpScene> activeProfileCachedScenes = null;
    /**
     * All scenes on the bridge; profileBulbsIntersectionExists compares its size with the size of
     * the active profile's list.
     */
    public ArrayList<TcpScene> allCachedScenes = null;
    public ArrayList<LmfMood> moods = new ArrayList<>();

    public Master masterCache = null;

    private String macAddress;

    /**
     * Registers the MAC as free in the shared edit map, which acquireScheduleEdit needs before it
     * can read the entry; building a second bridge with the same MAC sets that entry back to
     * false.
     */
    public LmfTcpBridge(String ip, String id, String macAddress) {
        super(id);
        this.ip = ip;
        setType(BridgeType.TCP);
        this.macAddress = macAddress;
        ongoingScheduleEdits.put(macAddress, false);
    }

    public String getIp() {
        return ip;
    }

    @Override
    public void checkForUpdates() {
    }


    /**
     * Calls the connector's verifySceneExistence through a new connector for this bridge;
     * deleteAllScenes routes here.
     */
    public void removescenes()
    {
        TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        connector.verifySceneExistence();
    }

    @Override
    public String getBridgeName() {
        // Returns null; no name is read from the bridge.
        return null;
    }

    @Override
    public void createGroupsOnBridge(LmfMood mood, ProfileRoom room) {
        return;
    }

    /**
     * Skips creation when a cached active-profile scene's id, as text, equals the mood id ignoring
     * case. In that case it only records that scene id for the room in sceneForMood, after looking
     * the room up again through LmfRoomManager, and it records nothing if the manager has no such
     * room. Otherwise every light of the mood is cast to LmfTcpLight, so each must be one. The
     * connector then builds the scene, with this bridge passed along.
     */
    @Override
    public void createSceneOnBridge(LmfMood mood, ConfigMood configMood, ProfileRoom room) {
        boolean sceneAlreadyOnBridge = false;
        if (activeProfileCachedScenes != null && activeProfileCachedScenes.size() > 0) {
            for (int i = 0; i < activeProfileCachedScenes.size(); i++) {
                if (String.valueOf(activeProfileCachedScenes.get(i).getSid()).equalsIgnoreCase(mood.getId())) {
                    sceneAlreadyOnBridge = true;
                    long sid = activeProfileCachedScenes.get(i).getSid();
                    ProfileRoom profileRoom = LmfRoomManager.getInstance().getRoomByIdentifier(room.getRoomIdentifier());
                    if (profileRoom != null)
                        setSceneForMood(profileRoom, sid, configMood);
                    break;
                }
            }
        }
        if (!sceneAlreadyOnBridge) {
            ArrayList<LmfTcpLight> lightsForScene = new ArrayList<>();
            final TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
            for (LmfLight light : mood.getLights())
                lightsForScene.add((LmfTcpLight) light);
            connector.createSceneOnBridge(lightsForScene, configMood, room, mood, this);
        }
    }

    @Override
    public void removeAllGroups() {
        return;
    }

    @Override
    public void removeLightFromScene(LmfMood mood) {
        return;
    }

    @Override
    public void initializeSceneOnBridge(LmfMood mood, boolean stateUpdate, Handler updateHandler) {
    }

    @Override
    public void runCleaningScene(ProfileRoom room) {

    }

    @Override
    public void runBeforeMood(ProfileRoom room) {
    }

    @Override
    public void deleteBeforeScene(ProfileRoom room) {

    }

    @Override
    public void createCleaningScene(LmfMood mood) {

    }

    @Override
    public boolean createBeaforeCleaning(final LmfMood mood, boolean waitIfSkip) {

        return false;
    }



    @Override
    public String getAPIVersion() {
        return null;
    }



    @Override
    public void deleteAllScenes() {
        removescenes();
    }

    /**
     * Sends the off command on a new thread, so the caller returns at once and an exception thrown
     * there does not reach the caller.
     */
    @Override
    public void setLightsOff(ArrayList<LmfLight> lights, final long groupId) {
        final TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        new Thread(new Runnable() {
            @Override
            public void run() {
                connector.setAllLightsOff(groupId);
            }
        }).start();
        return;
    }

    /**
     * Sends the light through a new connector on the calling thread; the light must be an
     * LmfTcpLight, since it is cast.
     */
    @Override
    public void setLightState(LmfLight light) {
        TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        connector.updateIndividualLight((LmfTcpLight) light);
    }

    /**
     * Makes the same connector call as setLightState; no separate brightness request is built
     * here.
     */
    @Override
    public void setLightBrightness(LmfLight light) {
        TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        connector.updateIndividualLight((LmfTcpLight) light);
    }

    /**
     * Registers the lights this bridge already holds; nothing is read from the bridge.
     */
    @Override
    public void loadAndRegisterLights() {
        LmfLightManager.getInstance().putLightsForBridge(getSelf(), getLights());
    }

    /**
     * Appends to the held list without clearing it, then registers the full list with
     * LmfLightManager. Every element must be an LmfTcpLight, or the cast throws
     * ClassCastException.
     */
    public void setLights(List<LmfLight> lights) {
        for (LmfLight light : lights) {
            this.lights.add((LmfTcpLight) light);
        }
        LmfLightManager.getInstance().putLightsForBridge(getSelf(), getLights());
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the bridge's own
     * list.
     */
    public Collection<LmfLight> getLights() {
        Collection<LmfLight> lights = new ArrayList<LmfLight>();
        for (LmfTcpLight light : this.lights) {
            lights.add(light);
        }
        return lights;
    }

    @Override
    public void setLightTemp(LmfLight light, int temp) {

    }

    @Override
    public void setGroupStateToOff(String groupId) {

    }

    @Override
    public void setGroupState(String groupId, LmfColor color) {

    }

    @Override
    public void saveMood(LmfMood mood, ProfileRoom profileRoom, boolean indoor) {

    }

    /**
     * Sets the specified mood on the bridge, for the specified room. Updates the color and brightness of all lights in the room with the lights from the specified mood.
     */
    @Override
    public void setMood(LmfMood mood, ProfileRoom profileRoom, boolean isIndoor) {
        TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        ConfigMood moodConfig = LmfConfigManager.getInstance().getMoodByName(mood.getMoodName());
        // With one room, or when the given room is not the first room, only that room's scene
        // runs. When the first room is given while several rooms exist, the scenes of all the
        // other rooms run in one batch instead, as createScheduler also skips that room: for rooms
        // A, B and C with A given, the scenes of B and C run. A room with no mapping gives scene
        // id 0.
        if(LmfRoomManager.getInstance().getRooms().size() == 1 || profileRoom.getRoomIdentifier()!=LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier()) {
            connector.runSceneOnBridge(getSceneForMood(profileRoom, moodConfig));
        }else
        {
            ArrayList<String> intersectingSids = new ArrayList<>();
            for(ProfileRoom room:LmfRoomManager.getInstance().getRooms()) {
                if(room.getRoomIdentifier()==LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier())
                    continue;
                long scene = getSceneForMood(room, moodConfig);
                intersectingSids.add(String.valueOf(scene));
            }
            connector.runScenesBatchOnBridge(intersectingSids);
        }

    }

    @Override
    public void resetMood(LmfMood mood, ProfileRoom profileRoom) {

    }

    @Override
    public LmfMood getBeforeMood(ProfileRoom profileRoom, LmfMood mood) {
        return null;
    }

    @Override
    public void createPreconfiguredSchedules() {

    }

    @Override
    public void updateAllSunriseSchedulers(ArrayList<SunriseObject> sunriseObjects, JSONObject schedulerLocation) {

    }

    @Override
    public void createTimer(ProfileTimer timer) {

    }


    @Override
    public void createScheduler(final ProfileScheduler schedulerAddressProfile, final ProfileRoom room, LmfMood mood, String repeatMode, boolean setHSState, final ScheduleCreationListener scheduleCreationListener) {

    }

    /**
     * Builds and sends one schedule per room on a background thread and returns at once; the
     * result reaches scheduleCreationListener a single time, after the last room's request ends.
     * Rooms are handled one after another, and each request is waited for before the next room
     * starts. Recurrence is set to all seven days before anything is sent.
     */
    @Override
    public synchronized void createScheduler(final ProfileScheduler schedulerAddressProfile, final ProfileRoom room, LmfMood mood, String repeatMode, boolean setHSState, final ScheduleCreationListener scheduleCreationListener, final ProfileBridge profileBridge) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isTimer = schedulerAddressProfile.isTimer();
                // Spins until no other create or delete job holds this bridge's MAC in
                // ongoingScheduleEdits, then takes it. The flag is set back to false when the
                // job ends.
                acquireScheduleEdit(macAddress);
                schedulerAddressProfile.setRecurringDays("1111111");
                schedulerAddressProfile.setRecurringDaysBinary("1111111");
                // One-element arrays let the anonymous listener change these values, because
                // captured locals must be effectively final.
                final boolean[] one_time_listen = {false};
                final int[] failed = {0};
                final int[] success = {0};
                final boolean[] updateScheduler = {false};
                // scene_tried counts every room, skipped ones included, so updateScheduler turns
                // true on the last room of the list. For rooms A, B and C: A is skipped, B is
                // iteration 1, and C is iteration 2 with updateScheduler true, so C's callback,
                // with two results counted, reports to the listener.
                int scene_tried = 0;
                // number of rooms for which a schedule was already requested
                int scheduled_rooms = 0;
                for (final ProfileRoom schedulerRoom : LmfRoomManager.getInstance().getRooms()) {
                    scene_tried++;
                    if (scene_tried >= LmfRoomManager.getInstance().getRooms().size()) {
                        updateScheduler[0] = true;
                    }
                    // The first room is skipped only when more than one room exists; a lone room
                    // is scheduled itself.
                    if (LmfRoomManager.getInstance().getRooms().size() > 1 && schedulerRoom.getRoomIdentifier() == LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier()) {
                        continue;
                    }
                    final int iterationNumber = scheduled_rooms + 1;
                    ConfigMood configMood = null;
                    // An off target has no configured mood, so it gets a mood object made on the
                    // spot with the title Off; any other target is looked up by its lower-cased
                    // name.
                    if(schedulerAddressProfile.getChange_to().equalsIgnoreCase("off"))
                    {
                        configMood = new ConfigMood();
                        configMood.setTitle("Off");
                    }else{
                    configMood = LmfConfigManager.getInstance().getMoodByName(schedulerAddressProfile.getChange_to().toLowerCase());
                }

                    LmfMood schedulerMood = new LmfMood();
                    // The scene name joins the lower-cased mood title and the room identifier, for
                    // example relax_3, so each mood and room pair yields its own scene id;
                    // deleteScheduler rebuilds the same name to find the room.
                    String sceneName = configMood.getTitle().toLowerCase() + "_" + schedulerRoom.getRoomIdentifier();

                    byte[] hmacSha256 = null;
                    try {
                        hmacSha256 = LmfBridgeManager.encrypt(sceneName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The scene id is the first eight hex digits of the encrypt result read as
                    // base 16, so it lies between 0 and 4294967295; hex beginning 0a1b2c3d gives
                    // 169552957.
                    final Long sid = Long.parseLong(LmfBridgeManager.byteArrayToHexString(hmacSha256).substring(0, 8), 16);
                    schedulerMood.setName(String.valueOf(sid));
                    schedulerMood.setId(String.valueOf(sid));
                    schedulerMood.setMoodName(configMood.getTitle());
                    final TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
                    // Each light of the room gets its target state set on its SDK light object;
                    // lights that the bridge manager cannot map are left out of the mood.
                    Collection<ProfileLight> lights = profileBridge.getLightsForRoom(schedulerRoom.getRoomIdentifier());
                    for (ProfileLight light : lights) {

                        LmfBridge bridge = LmfBridgeManager.getInstance().getBridgeByProfile(profileBridge);
                        LmfLight sdkLight = LmfBridgeManager.getInstance().getLightByProfile(light, bridge);
                        if (sdkLight == null)
                            continue;
                        int fixtureType = light.fixtureType;
                        int illuminationType = light.illuminationType;


                        CustomConfigState customLightState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(configMood.getTitle(), light.identifier + "@" + light.getBridgeMac());
                        ConfigLightState lightState = null;
                        // A light whose custom settings are marked changed keeps its attributed
                        // color and is switched on, with no brightness scaling.
                        if (customLightState != null && customLightState.getIsChanged()) {
                            int red = (int) customLightState.getAttributedColorConfig().getRed();
                            int green = (int) customLightState.getAttributedColorConfig().getGreen();
                            int blue = (int) customLightState.getAttributedColorConfig().getBlue();
                            customLightState.getBrightness();
                            LmfColor color = new LmfColor(red, green, blue);
                            LmfLightState state = new LmfLightState(color, true);
                            state.setLightId(sdkLight.getIdentifier());
                            sdkLight.setLightState(state);
                            schedulerMood.addLight(sdkLight);
                        } else {
                            // Otherwise the configured color is scaled by the light's brightness
                            // times the mood's general brightness and then truncated: r 200,
                            // brightness 0.5 and general brightness 0.8 give a factor of 0.4 and a
                            // red of 80.
                            lightState = configMood.getLightConfig(fixtureType, illuminationType);
                            float brightness = lightState.brightness * configMood.getGeneralBrightness();
                            int red = (int) ((float) ((float) lightState.r) * brightness);
                            int green = (int) ((float) ((float) lightState.g) * brightness);
                            int blue = (int) ((float) ((float) lightState.b) * brightness);

                            LmfColor color = new LmfColor(red, green, blue);
                            LmfLightState state = new LmfLightState(color, lightState.on);
                            state.setLightId(sdkLight.getIdentifier());
                            sdkLight.setLightState(state);
                            schedulerMood.addLight(sdkLight);
                        }

                    }
                    // Only the first scheduled room's id is kept; it becomes the base of the
                    // schedule's name and identifier.
                    if (iterationNumber == 1) {
                        firstOccuringSceneSid = String.valueOf(sid);
                    }
                    final boolean[] creationCompleted = {false};
                    // The last argument copies updateScheduler as it is now, true only for the
                    // last room, while the callbacks read the array when they run.
                    connector.createScheduleOnBridge(schedulerAddressProfile, schedulerMood, schedulerRoom, activeProfileCachedScenes, new ScheduleCreationListener() {
                        @Override
                        public void onCreated() {
                        }

                        @Override
                        public void onSuccess() {

                            creationCompleted[0] = true;
                            success[0]++;
                            // Reports once the last room's result is in and at least as many
                            // results as scheduled rooms have arrived. The identifier is the first
                            // room's scene id followed by tcpIndex: sid 169552957 with index 0
                            // gives 1695529570, the same form getAllSchedules builds.
                            if (!one_time_listen[0] && scheduleCreationListener != null && updateScheduler[0] && success[0] + failed[0] >= iterationNumber) {
                                schedulerAddressProfile.setNameAndIdentifier(firstOccuringSceneSid.concat(String.valueOf(schedulerAddressProfile.tcpIndex)));
                                // Timers are reported to the listener but are not added to the
                                // scheduler manager. The scene cache is read again, so it holds
                                // a timer's new one-time scenes and the scenes that now carry the
                                // schedule.
                                if (!isTimer)
                                    LmfSchedulerManager.getInstance().addScheduler(schedulerAddressProfile);
                                createSceneCache(true, false);
                                scheduleCreationListener.onSuccess();
                                one_time_listen[0] = true;
                                ongoingScheduleEdits.put(macAddress, false);
                            }

                        }

                        @Override
                        public void onStateUpdate() {

                        }

                        @Override
                        public void onError(int error, String message) {
                            creationCompleted[0] = true;
                            failed[0]++;
                            // A failure on the last room reports that error. Failures on earlier
                            // rooms are only counted, so the outcome follows the last room's
                            // callback.
                            if (!one_time_listen[0] && scheduleCreationListener != null && updateScheduler[0] && success[0] + failed[0] >= iterationNumber) {
                                scheduleCreationListener.onError(error, message);
                                one_time_listen[0] = true;
                                ongoingScheduleEdits.put(macAddress, false);
                            }
                        }
                    },updateScheduler[0]);
                    // Waits until either callback sets creationCompleted, so rooms are sent one at
                    // a time and scheduled_rooms advances only after a result.
                    while(!creationCompleted[0])
                    {
                            /* Do Nothing until this is done */
                    }
                    scheduled_rooms = iterationNumber;
                }
                // Frees the bridge when nothing was reported, for example when there are no rooms
                // at all.
                if (!one_time_listen[0])
                    ongoingScheduleEdits.put(macAddress, false);
            }
        }).start();
    }

    @Override
    public void deleteScheduler(ProfileScheduler schedulerAddressProfile) {

    }

    @Override
    public void deleteAllSchedulers() {

    }

    @Override
    public void deleteScheduler(final ProfileScheduler schedulerAddressProfile, final ScheduleCreationListener scheduleCreationListener) {

    }

    /**
     * Removes a schedule on a background thread and returns at once; the result goes to
     * scheduleCreationListener, which may be null. A timer loses its one-time scenes. Any other
     * schedule loses the tcpIndex entry from the start and stop lists of each cached scene named
     * after its target, and each changed scene is sent back with the room's light states.
     */
    @Override
    public void deleteScheduler(final ProfileScheduler schedulerAddressProfile, final ScheduleCreationListener scheduleCreationListener,final ProfileBridge profileBridge) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                acquireScheduleEdit(macAddress);
                // With no cached scene list nothing can be matched, so the job reports an error
                // and frees the bridge.
                if (activeProfileCachedScenes == null || activeProfileCachedScenes.size() < 1) {
                    if(scheduleCreationListener!=null)
                        scheduleCreationListener.onError(0,"Error deleting schedule from bridge!");
                    ongoingScheduleEdits.put(macAddress, false);
                    return;
                }
                // A timer is its own one-time scenes, one per room: they are deleted.
                if (schedulerAddressProfile.isTimer()) {
                    TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
                    // The loop runs over a copy because matches are removed from the cached list
                    // inside it, which an iterator over that list would reject with
                    // ConcurrentModificationException. A bridge start written as date, space, time
                    // matches a profile start written as date, slash, time, the form
                    // getAllSchedules gives timers.
                    for (TcpScene tcpScene : new ArrayList<>(activeProfileCachedScenes)) {
                        if (tcpScene.getType().equals("once") && tcpScene.getName().equalsIgnoreCase(schedulerAddressProfile.getChange_to())
                                && tcpScene.getStarttime().replace(' ', '/').equals(schedulerAddressProfile.getStart_time())) {
                            connector.deleteSceneOnBridge(tcpScene.getSid());
                            activeProfileCachedScenes.remove(tcpScene);
                        }
                    }
                    if (scheduleCreationListener != null)
                        scheduleCreationListener.onSuccess();
                    ongoingScheduleEdits.put(macAddress, false);
                    return;
                }
                // schedulesMatchingState counts the scenes whose name equals the target. Each of
                // those ends as one success or one failure, unless a parse error ends the job
                // early.
                final int[] schedulesMatchingState =  {0};
                final int[] failed = {0};
                final int[] success = {0};
                final boolean[] listener_used = {false};
                final boolean[] loopFinished = {false};
                //check if scene exists
                for (TcpScene tcpScene : activeProfileCachedScenes) {
                    if (tcpScene.getName().equalsIgnoreCase(schedulerAddressProfile.getChange_to())) {
                        schedulesMatchingState[0]++;

                        // Each check that fails counts the scene as failed and moves on to the
                        // next scene rather than ending the job.
                        if (tcpScene.getStarttime() == null || tcpScene.getStarttime().isEmpty()) {
                            failed[0]++;
                            continue;

                        }
                        if (schedulerAddressProfile.getStart_time() == null || !schedulerAddressProfile.getStart_time().contains("/")) {
                            failed[0]++;
                            continue;

                        }
                        // The profile start is expected as date/hh:mm, and the part after the
                        // first slash gives the hour and minute; end_time is plain hh:mm.
                        String startTimeString = schedulerAddressProfile.getStart_time().split("/")[1];
                        if (!startTimeString.contains(":")) {
                            failed[0]++;
                            continue;
                        }


                        String[] startTimeValues = startTimeString.split(":");
                        int startHour = Integer.valueOf(startTimeValues[0]);
                        int startMinute = Integer.valueOf(startTimeValues[1]);
                        String[] endTimeValues;

                        String end_time = schedulerAddressProfile.getEnd_time();
                        if (end_time == null || !end_time.contains(":")) {
                            failed[0]++;
                            continue;
                        }

                        endTimeValues = end_time.split(":");
                        int endHour = Integer.valueOf(endTimeValues[0]);
                        int endMinute = Integer.valueOf(endTimeValues[1]);


                        String[] tcpScheduleStarts;
                        String[] tcpScheduleStops;
                        // The bridge keeps several runs of one scene as comma-separated starts and
                        // stops. tcpIndex picks the entry this schedule came from, and an index
                        // outside either list counts as a failure.
                        if (tcpScene.getStarttime().contains(",")) {
                            tcpScheduleStarts = tcpScene.getStarttime().split(",");
                            tcpScheduleStops = tcpScene.getStoptime().split(",");
                        } else {
                            tcpScheduleStarts = new String[]{tcpScene.getStarttime()};
                            tcpScheduleStops = new String[]{tcpScene.getStoptime()};
                        }
                        if (schedulerAddressProfile.tcpIndex < 0 || schedulerAddressProfile.tcpIndex >= tcpScheduleStarts.length || schedulerAddressProfile.tcpIndex >= tcpScheduleStops.length) {
                            failed[0]++;
                            continue;
                        }
                        String[] startTimeValuesOnBridge;
                        String[] endTimeValuesOnBridge;
                        int startHourOnBridge, startMinuteOnBridge, endHourOnBridge, endTimeOnBridge;
                        try {
                            startTimeValuesOnBridge = tcpScheduleStarts[schedulerAddressProfile.tcpIndex].split(":");
                            endTimeValuesOnBridge = tcpScheduleStops[schedulerAddressProfile.tcpIndex].split(":");
                            startHourOnBridge = Integer.valueOf(startTimeValuesOnBridge[0]);
                            startMinuteOnBridge = Integer.valueOf(startTimeValuesOnBridge[1]);
                            endHourOnBridge = Integer.valueOf(endTimeValuesOnBridge[0]);
                            endTimeOnBridge = Integer.valueOf(endTimeValuesOnBridge[1]);
                        } catch (Exception e) {
                            if (scheduleCreationListener != null)
                                scheduleCreationListener.onError(0, "Error deleting schedule");
                            ongoingScheduleEdits.put(macAddress, false);
                            return;
                        }
                        // An entry is removed only when its start and stop hour and minute all
                        // equal the profile's; a profile run of 07:00 to 07:30 against a bridge
                        // entry of 07:00 to 08:00 counts as failed.
                        if ((startHour != startHourOnBridge || endHour != endHourOnBridge) || (startMinute != startMinuteOnBridge || endMinute != endTimeOnBridge)) {
                            failed[0]++;
                            continue;
                        }
                        // Rebuilds both lists without the tcpIndex entry, adding a comma only when
                        // text is already present. Starts 07:00,12:00,18:00 with index 1 give
                        // 07:00,18:00; with index 0 the first kept entry, 12:00, gets no leading
                        // comma.
                        String schedule_stops = "";
                        String schedule_starts = "";
                        for (int i = 0; i < tcpScheduleStarts.length; i++) {
                            if (i != schedulerAddressProfile.tcpIndex) {
                                if (i > 0 && !schedule_starts.isEmpty()) {
                                    schedule_starts += ",";
                                }
                                schedule_starts += tcpScheduleStarts[i];
                                if (i > 0 && !schedule_stops.isEmpty()) {
                                    schedule_stops += ",";
                                }
                                schedule_stops += tcpScheduleStops[i];
                            }
                        }
                        // The cached scene is changed in place before the deletion request is
                        // sent.
                        tcpScene.setStarttime(schedule_starts);
                        tcpScene.setStoptime(schedule_stops);
                        LmfMood schedulerMood = null;
                        ConfigMood configMood;
                        // Finds the room whose derived scene id, built as in createScheduler and
                        // again skipping the first of several rooms, equals this scene's id. It
                        // then rebuilds that room's light states into the mood sent with the
                        // deletion; if no room matches, the mood stays null.
                        for (ProfileRoom schedulerRoom : LmfRoomManager.getInstance().getRooms()) {
                            if (LmfRoomManager.getInstance().getRooms().size() > 1 && schedulerRoom.getRoomIdentifier() == LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier()) {
                                continue;
                            }
                            if(schedulerAddressProfile.getChange_to().equalsIgnoreCase("off"))
                            {
                                configMood = new ConfigMood();
                                configMood.setTitle("Off");
                            }else{
                                configMood = LmfConfigManager.getInstance().getMoodByName(schedulerAddressProfile.getChange_to().toLowerCase());
                            }
                            String sceneName = configMood.getTitle().toLowerCase() + "_" + schedulerRoom.getRoomIdentifier();

                            byte[] hmacSha256 = null;
                            try {
                                hmacSha256 = LmfBridgeManager.encrypt(sceneName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            final Long sid = Long.parseLong(LmfBridgeManager.byteArrayToHexString(hmacSha256).substring(0, 8), 16);
                            if(tcpScene.getSid()==sid)
                                {
                                    schedulerMood = new LmfMood();
                                    schedulerMood.setName(String.valueOf(sid));
                                    schedulerMood.setId(String.valueOf(sid));
                                    schedulerMood.setMoodName(configMood.getTitle());
                                    Collection<ProfileLight> lights = profileBridge.getLightsForRoom(schedulerRoom.getRoomIdentifier());
                                    for (ProfileLight light : lights) {

                                        LmfBridge bridge = LmfBridgeManager.getInstance().getBridgeByProfile(profileBridge);
                                        LmfLight sdkLight = LmfBridgeManager.getInstance().getLightByProfile(light, bridge);
                                        if (sdkLight == null)
                                            continue;
                                        int fixtureType = light.fixtureType;
                                        int illuminationType = light.illuminationType;


                                        CustomConfigState customLightState = LmfCustomSettingsManager.getInstance().getConfigStateForLight(configMood.getTitle(), light.identifier + "@" + light.getBridgeMac());
                                        ConfigLightState lightState = null;
                                        if (customLightState != null && customLightState.getIsChanged()) {
                                            int red = (int) customLightState.getAttributedColorConfig().getRed();
                                            int green = (int) customLightState.getAttributedColorConfig().getGreen();
                                            int blue = (int) customLightState.getAttributedColorConfig().getBlue();
                                            customLightState.getBrightness();
                                            LmfColor color = new LmfColor(red, green, blue);
                                            LmfLightState state = new LmfLightState(color, true);
                                            state.setLightId(sdkLight.getIdentifier());
                                            sdkLight.setLightState(state);
                                            schedulerMood.addLight(sdkLight);
                                        } else {
                                            lightState = configMood.getLightConfig(fixtureType, illuminationType);
                                            float brightness = lightState.brightness * configMood.getGeneralBrightness();
                                            int red = (int) ((float) ((float) lightState.r) * brightness);
                                            int green = (int) ((float) ((float) lightState.g) * brightness);
                                            int blue = (int) ((float) ((float) lightState.b) * brightness);

                                            LmfColor color = new LmfColor(red, green, blue);
                                            LmfLightState state = new LmfLightState(color, lightState.on);
                                            state.setLightId(sdkLight.getIdentifier());
                                            sdkLight.setLightState(state);
                                            schedulerMood.addLight(sdkLight);
                                        }

                                    }
                                    break;
                            }

                        }
                        // Waits, as in createScheduler, until a callback marks this deletion done
                        // before the next matching scene is handled.
                        final boolean[] deletionComplete = {false};
                        final TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
                        connector.deleteScheduleOnBridge(tcpScene,schedulerMood, new ScheduleCreationListener() {
                            @Override
                            public void onCreated() {

                            }

                            @Override
                            public void onSuccess() {
                                    deletionComplete[0] = true;
                                    success[0]++;
                                    // A callback can report only after loopFinished is set, which
                                    // happens when the loop ends; results that arrive while scenes
                                    // are still being handled are left to the checks after the
                                    // loop.
                                    if (scheduleCreationListener != null && !listener_used[0] && success[0] + failed[0] >=schedulesMatchingState[0] && loopFinished[0]) {
                                        scheduleCreationListener.onSuccess();
                                        listener_used[0] = true;
                                        ongoingScheduleEdits.put(macAddress, false);
                                    }

                            }

                            @Override
                            public void onStateUpdate() {

                            }

                            @Override
                            public void onError(int error, String message) {
                                deletionComplete[0] = true;
                                failed[0]++;
                                if (scheduleCreationListener != null && !listener_used[0] && success[0] + failed[0] >=schedulesMatchingState[0] && loopFinished[0]) {
                                    scheduleCreationListener.onError(0, "Error deleting schedule");
                                    listener_used[0] = true;
                                    ongoingScheduleEdits.put(macAddress, false);
                                }
                            }
                        });

                        while(!deletionComplete[0])
                        {

                        }
                    }
                }
                // After the loop, the job succeeds when every matching scene has a result, at
                // least one deletion succeeded and successes are not fewer than failures: two
                // matches with one success and one failure report success. With no matching scene,
                // 0 of 0 results leads to the error branch.
                loopFinished[0] = true;
                if (scheduleCreationListener != null && !listener_used[0] && success[0] + failed[0] >=schedulesMatchingState[0]) {
                    if (success[0] >= failed[0] && success[0] > 0) {
                        scheduleCreationListener.onSuccess();
                        listener_used[0] = true;
                        ongoingScheduleEdits.put(macAddress, false);
                    } else {
                        scheduleCreationListener.onError(0, "Error deleting schedule");
                        listener_used[0] = true;
                        ongoingScheduleEdits.put(macAddress, false);
                    }
                }
                if (schedulesMatchingState[0] <= failed[0])
                    if (scheduleCreationListener != null && !listener_used[0]) {
                        scheduleCreationListener.onError(0, "Error deleting schedule");
                        listener_used[0]= true;
                        ongoingScheduleEdits.put(macAddress, false);
                    }
                // Frees the bridge when no report was made, as when scheduleCreationListener is
                // null.
                if (!listener_used[0])
                    ongoingScheduleEdits.put(macAddress, false);

            }
                            }).start();

    }

    @Override
    public boolean checkIfSchedulesExist() {
        return false;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void startBridgeUpdate() {

    }

    /**
     * Reports every light as reachable without asking the bridge.
     */
    @Override
    public boolean checkLightsReachable(LmfLight light) {
        return true;
    }

    @Override
    public int getBridgeStatus() {
        return -1;
    }

    @Override
    public void removeSchedulerFromBridge(ProfileScheduler schedulerAddressProfile, ProfileRoom room) {

    }

    /**
     * Turns the cached active-profile scenes into ProfileScheduler records: each one-time scene
     * becomes a sleep timer, and each schedule scene becomes one record per start entry. Only the
     * first schedule scene seen with a given name is read, because its name goes into
     * alreadyFetched, so other scenes with the same target are not listed again. An empty cache
     * starts a new read through createSceneCache and returns an empty list at once.
     */
    @Override
    public ArrayList<ProfileScheduler> getAllSchedules() {
        ArrayList<ProfileScheduler> schedulers = new ArrayList<>();
        ArrayList<String> alreadyFetched = new ArrayList<>();
        if (activeProfileCachedScenes == null || activeProfileCachedScenes.size() < 1) {
            createSceneCache(false, false);
            return schedulers;
        }
            for (TcpScene tcpScene : activeProfileCachedScenes) {
                // A one-time scene is a sleep timer (the app sends timers as such scenes, one per
                // room): it is listed once, with its dated start.
                if (tcpScene.getType().equals("once")) {
                    if (alreadyFetched.contains(tcpScene.getName() + tcpScene.getStarttime()))
                        continue;
                    alreadyFetched.add(tcpScene.getName() + tcpScene.getStarttime());
                    ProfileScheduler timer = new ProfileScheduler();
                    timer.setScheduleType(ScheduleType.SleepTimer.getValue());
                    timer.setIsTimer(true);
                    timer.setChange_to(tcpScene.getName());
                    timer.setStart_time(tcpScene.getStarttime().replace(' ', '/'));
                    timer.setRecurringDaysBinary("0000000");
                    // Timers take the single profile room from LmfRoomManager rather than a room
                    // from the scene.
                    timer.setRoom(LmfRoomManager.getInstance().getSingleProfileRoom().getRoomIdentifier());
                    timer.setNameAndIdentifier(String.valueOf(tcpScene.getSid()));
                    schedulers.add(timer);
                    continue;
                }
                if (alreadyFetched.contains(tcpScene.getName()))
                    continue;
                // Only scenes whose type contains schedule are listed past this point.
                if (!tcpScene.getType().contains("schedule") || String.valueOf(tcpScene.getSid()) == null) {
                    continue;
                }

                String[] tcpScheduleStarts;
                String[] tcpScheduleStops;
                if (tcpScene.getStarttime().contains(",")) {
                    tcpScheduleStarts = tcpScene.getStarttime().split(",");
                    tcpScheduleStops = tcpScene.getStoptime().split(",");
                } else {
                    tcpScheduleStarts = new String[]{tcpScene.getStarttime()};
                    tcpScheduleStops = new String[]{tcpScene.getStoptime()};
                }
                String sceneState = tcpScene.getName();

                for (int i = 0; i < tcpScheduleStarts.length; i++) {
                    ProfileScheduler schedulerAddressProfile = new ProfileScheduler();
                    String tcpReccuringDays = "";
                    // Builds a seven-character day mask in which position j is 1 when the every
                    // text contains digit j, so 1,3,5 gives 0101010.
                    for (int j = 0; j < 7; j++) {
                        if (tcpScene.getEvery().contains(String.valueOf(j))) {
                            tcpReccuringDays = tcpReccuringDays.concat("1");
                        } else {
                            tcpReccuringDays = tcpReccuringDays.concat("0");
                        }
                    }
                    schedulerAddressProfile.setRecurringDays(tcpReccuringDays);
                    schedulerAddressProfile.setRecurringDaysBinary(tcpReccuringDays);
                    Calendar calendar = GregorianCalendar.getInstance();
                    String[] onTimeSetup;
                    try {
                        // Entries without a colon are skipped.
                        if (tcpScheduleStarts[i] == null || !tcpScheduleStarts[i].contains(":")) {
                            continue;
                        }
                        onTimeSetup = tcpScheduleStarts[i].split(":");
                    }catch(Exception e)
                    {
                        continue;
                    }

                    int hourTime = Integer.valueOf(onTimeSetup[0]);
                    int minuteTime = Integer.valueOf(onTimeSetup[1]);
                    // Today's date is combined with the bridge's hour and minute, and
                    // Calendar.MONTH counts from 0, hence the +1. Hours and minutes are
                    // zero-padded but month and day are not, so an entry of 7:5 becomes
                    // year-month-day/07:05.
                    calendar.set(Calendar.HOUR_OF_DAY, hourTime);
                    calendar.set(Calendar.MINUTE, minuteTime);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int month = GregorianCalendar.getInstance().get(Calendar.MONTH) + 1;
                    int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
                    int day = GregorianCalendar.getInstance().get(Calendar.DATE);
                    int minute = calendar.get(Calendar.MINUTE);
                    String hours = String.valueOf(hour);
                    String minutes = String.valueOf(minute);
                    if (hours.length() == 1) {
                        hours = "0" + hours;
                    }
                    if (minutes.length() == 1) {
                        minutes = "0" + minutes;
                    }
                    String startTime = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day) + "/" + hours + ":" + minutes;

                    String myRoom = null;
                    // If the first space-separated token of the stop entry contains r:, the text
                    // after that token's first two characters becomes the room; otherwise the
                    // single profile room is used.
                    String[] roomNumber = tcpScheduleStops[i].split(" ");
                    if (roomNumber[0] != null) {
                        if (roomNumber[0].contains("r:"))
                            myRoom = roomNumber[0].substring(2);
                    } else if (roomNumber[1] != null && roomNumber[1].contains("r:"))
                        myRoom = roomNumber[0].substring(2);

                    schedulerAddressProfile.setChange_to(sceneState);
                    schedulerAddressProfile.setIsTimer(false);
                    schedulerAddressProfile.setStart_time(startTime);
                    if (myRoom != null)
                        schedulerAddressProfile.setRoom(myRoom);
                    else {
                        schedulerAddressProfile.setRoom(LmfRoomManager.getInstance().getSingleProfileRoom().getRoomIdentifier());
                    }
                    alreadyFetched.add(sceneState);
                    // An empty stop entry makes the end time equal to the start entry.
                    if (tcpScheduleStops[i] == null || tcpScheduleStops[i].isEmpty()) {
                        schedulerAddressProfile.setEnd_time(tcpScheduleStarts[i]);
                    } else {
                        schedulerAddressProfile.setEnd_time(tcpScheduleStops[i]);
                    }
                    schedulerAddressProfile.tcpIndex = i;
                    // The identifier is the scene id followed by the entry index, so scene
                    // 169552957 entry 2 gives 1695529572, the form createScheduler assigns.
                    schedulerAddressProfile.setNameAndIdentifier(String.valueOf(tcpScene.getSid()).concat(String.valueOf(schedulerAddressProfile.tcpIndex)));
                    // The bridge keeps no schedule type: the app's own record of the schedule
                    // (a wake-up alarm, say) gives it.
                    for (ProfileScheduler known : LmfSchedulerManager.getInstance().getSchedulers()) {
                        if (known.equals(schedulerAddressProfile))
                            schedulerAddressProfile.setScheduleType(known.getScheduleType());
                    }
                    schedulers.add(schedulerAddressProfile);
                }

            }
            return schedulers;

    }


    /**
     * Passes both flags to the connector together with this bridge: createScheduler passes true
     * for createUndefinedScenes after a success, and getAllSchedules passes false for both when
     * the cache is empty.
     */
    public void createSceneCache(boolean createUndefinedScenes, boolean deleteExcessScenes){
        TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        connector.createSceneCache(getSelf(), createUndefinedScenes, deleteExcessScenes);

    }

    /**
     * Gives the anonymous Runnables and the connector calls a reference to this bridge.
     */
    private LmfTcpBridge getSelf() {
        return this;
    }

    /**
     * Loops until the flag for mac is false, then sets it to true while holding the map's lock, so
     * that among callers of this method the check and the claim happen together and two jobs
     * cannot both take the bridge. Unboxing throws NullPointerException if mac was never put into
     * the map, which the constructor does for its own MAC.
     */
    private static void acquireScheduleEdit(String mac) {
        while (true) {
            synchronized (ongoingScheduleEdits) {
                if (!ongoingScheduleEdits.get(mac)) {
                    ongoingScheduleEdits.put(mac, true);
                    return;
                }
            }
        }
    }

    /**
     * Appends a mapping for the room and creates the room's list on first use; an existing mapping
     * for the same mood is kept, and getSceneForMood returns whichever was added first.
     */
    public void setSceneForMood(ProfileRoom room, long sid, ConfigMood mood)
    {
        SceneForRoom sceneForRoom = new SceneForRoom();
        sceneForRoom.mood = mood;
        sceneForRoom.sid = sid;
        ArrayList<SceneForRoom> moodMappings = null;
        if(!sceneForMood.containsKey(room.getRoomIdentifier())){
            moodMappings = new ArrayList<>();
        }else{
            moodMappings = sceneForMood.get(room.getRoomIdentifier());
        }
        moodMappings.add(sceneForRoom);
        sceneForMood.put(room.getRoomIdentifier(),moodMappings);
        return;
    }
    /**
     * Returns the scene id of the room's first mapping whose mood title matches ignoring case, or
     * 0 when the room has no mappings or none matches.
     */
    public long getSceneForMood(ProfileRoom room, ConfigMood mood)
    {
         long sid = 0;
            if(sceneForMood.get(room.getRoomIdentifier())!=null) {
                for (SceneForRoom mapping:sceneForMood.get(room.getRoomIdentifier())) {
                    if(mapping.mood.getTitle().equalsIgnoreCase(mood.getTitle()))
                        return mapping.sid;
                }
            }
        return sid;
    }


    /**
     * Asks the connector to look for shared bulbs only when both caches exist and the bridge holds
     * more scenes than the active profile; otherwise it returns false without creating a
     * connector.
     */
    public boolean profileBulbsIntersectionExists()
    {
        boolean bulbIntersectionExists = false;
        if(allCachedScenes != null && activeProfileCachedScenes != null && allCachedScenes.size() > activeProfileCachedScenes.size())
        {
            bulbIntersectionExists = new TcpBridgeConnector(getSelf()).findIntersectingBulbs(getSelf());
            return bulbIntersectionExists;
        }
        return bulbIntersectionExists;
    }

    /**
     * Hands this bridge to the connector's removeScenesFromPreviousProfiles on the calling thread.
     */
    public void removeScenesFromPreviousProfile()
    {
        TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        connector.removeScenesFromPreviousProfiles(getSelf());
    }

    /**
     * Sends the batch off command for the given scene ids on a new thread and returns at once.
     */
    public void setLightsOffBatch(ArrayList<LmfLight> lights, ArrayList<String> scenesIds) {
        final TcpBridgeConnector connector = new TcpBridgeConnector(getSelf());
        new Thread(new Runnable() {
            @Override
            public void run() {
                connector.setAllLightsOffBatch(scenesIds);
            }
        }).start();
        return;
    }
}
