/*
 * ServerCallBridge is a bridge built from a JSON string; the constructor reads its MAC address,
 * API flag, type and connection state. Every other bridge operation here does nothing or returns
 * null, 0 or false, so this object can only describe a bridge and cannot control lights or
 * schedules.
 */
package jalvevan.teltabex.com.lumifihotel.model;

import android.os.Handler;

import com.google.gson.Gson;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.schedule.SunriseObject;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;
import com.evtetia.lib.ProfileTimer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCallBridge extends LmfBridge {

    String macAddress;

    /**
     * The raw string is passed to the parent first, then parsed again here for the fields this
     * class sets.
     */
    public ServerCallBridge(String result) {
        super(result);

        try {

            Gson gson = new Gson();
            JSONObject object = new JSONObject(result);

            // The key is spelled "mac_adress", and the server response has to use that same
            // spelling.
            macAddress = object.getString("mac_adress");

            setHasOutdatedAPI(object.getBoolean("hasOutdatedAPI"));
            // The value under "type" is parsed by Gson as JSON into BridgeType.
            setType(gson.<BridgeType>fromJson(object.getString("type"), BridgeType.class));
            setIsConnected(object.getBoolean("isConnected"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void startBridgeUpdate() {

    }

    @Override
    public void saveMood(LmfMood mood, ProfileRoom room, boolean save) {

    }

    @Override
    public void loadAndRegisterLights() {

    }

    @Override
    public String getMacAddress() {
        // This is the only value read from the JSON that this class returns through its own
        // getter.
        return macAddress;
    }

    @Override
    public String getAPIVersion() {
        // Callers get null for the API version and bridge name, and 0 for the status.
        return null;
    }

    @Override
    public String getBridgeName() {
        return null;
    }

    @Override
    public int getBridgeStatus() {
        return 0;
    }

    @Override
    public void setMood(LmfMood mood, ProfileRoom room, boolean save) {

    }

    @Override
    public void resetMood(LmfMood mood, ProfileRoom room) {

    }

    @Override
    public void setLightState(LmfLight light) {

    }

    @Override
    public void updateAllSunriseSchedulers(ArrayList<SunriseObject> sunriseObjects, JSONObject sunset) {

    }

    @Override
    public ArrayList<ProfileScheduler> getAllSchedules() {
        // Callers that read the schedule list must handle null here, not an empty list.
        return null;
    }

    @Override
    public void deleteAllSchedulers() {

    }

    @Override
    public void removeAllGroups() {

    }

    @Override
    public void deleteAllScenes() {

    }

    @Override
    public void createGroupsOnBridge(LmfMood mood, ProfileRoom room) {

    }

    @Override
    public void initializeSceneOnBridge(LmfMood mood, boolean isSingleLightScene, Handler handler) {

    }

    @Override
    public void createSceneOnBridge(LmfMood lmfLightSettings, ConfigMood mood, ProfileRoom room) {

    }

    @Override
    public void createCleaningScene(LmfMood mood) {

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
    public LmfMood getBeforeMood(ProfileRoom room, LmfMood activeMood) {
        return null;
    }

    @Override
    public void setLightBrightness(LmfLight light) {

    }

    @Override
    public void createPreconfiguredSchedules() {

    }

    @Override
    public void createScheduler(ProfileScheduler scheduler, ProfileRoom room, LmfMood lmfLightSettings, String solarNotes, boolean moodReset, ScheduleCreationListener listener, ProfileBridge b) {

    }

    @Override
    public void createTimer(ProfileTimer timer) {

    }

    @Override
    public void removeSchedulerFromBridge(ProfileScheduler scheduler, ProfileRoom room) {

    }

    @Override
    public void checkForUpdates() {

    }

    @Override
    public boolean checkIfSchedulesExist() {
        // Every check in this group reports false, so callers see no schedules, no reachable
        // lights and no created scene.
        return false;
    }

    @Override
    public boolean checkLightsReachable(LmfLight light) {
        return false;
    }

    @Override
    public boolean createBeaforeCleaning(LmfMood lmfMood, boolean active) {
        return false;
    }

    @Override
    public void removeLightFromScene(LmfMood mood) {

    }

    @Override
    public void deleteScheduler(ProfileScheduler scheduler) {

    }

    @Override
    public void deleteScheduler(ProfileScheduler scheduler, ScheduleCreationListener listener) {

    }

    @Override
    public void deleteScheduler(ProfileScheduler scheduler, ScheduleCreationListener listener, ProfileBridge bridge) {

    }

    @Override
    public void setLightTemp(LmfLight lmfLight, int temp) {

    }

    @Override
    public void setGroupState(String targetGroupId,LmfColor color) {

    }

    @Override
    public void setGroupStateToOff(String groupId) {

    }

    @Override
    public void setLightsOff(ArrayList<LmfLight> lightsOff, long transitionTime) {

    }

    /**
     * This overload without a ProfileBridge also does nothing, like the seven-argument form above.
     */
    @Override
    public void createScheduler(final ProfileScheduler scheduler,ProfileRoom room, LmfMood lmfLightSettings, String solarNotes, boolean moodReset, ScheduleCreationListener listener) {

    }

}
