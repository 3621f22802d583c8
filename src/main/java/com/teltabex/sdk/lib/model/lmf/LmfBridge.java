/*
 * Defines the abstract contract every bridge implementation must fulfil. Light and group control,
 * scenes and moods, schedules and timers, and update checks are all abstract. The class itself
 * only stores a few shared values: the bridge type, an authentication string fixed at
 * construction, a connected flag, an outdated-API flag and a numeric status. Apart from the
 * authentication string, each of these is read and written through plain accessors with no
 * validation or side effects.
 */
package com.teltabex.sdk.lib.model.lmf;

import android.os.Handler;

import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.schedule.SunriseObject;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;
import com.evtetia.lib.ProfileTimer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Abstract class for all possible LmfBridge implementations.
 */
public abstract class LmfBridge {

    public abstract void checkForUpdates();

    /**
     * Enum describing the supported Types of LmfBridges
     */
    public enum BridgeType  {
        PHILLIPS_HUE, TCP, XICATO, KETRA
    }

    /**
     * Null until setType is called, because the constructor assigns only the authentication
     * string; code creating a bridge must set the type separately.
     */
    private BridgeType type;
    /**
     * Has no setter, so it keeps the value passed to the constructor for the object's lifetime.
     */
    private String authenticationInformation;
    /**
     * Boxed Boolean starting at false; setIsConnected stores whatever it receives, null included,
     * and getIsConnected returns it unchanged.
     */
    private Boolean isConnected = false;
    /**
     * Package-private, so code in this package can change it directly as well as through
     * setHasOutdatedAPI.
     */
    boolean hasOutdatedAPI = false;

    /**
     * Starts at 0 and changes only through setStatus or direct access from this package. It is
     * independent of the abstract getBridgeStatus, which subclasses answer on their own.
     */
    int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public boolean getHasOutdatedAPI() {
        return hasOutdatedAPI;
    }

    public void setHasOutdatedAPI(boolean hasOutdatedAPI) {
        this.hasOutdatedAPI = hasOutdatedAPI;
    }

    public abstract String getBridgeName();
    public abstract String getMacAddress();
    public abstract int getBridgeStatus();
    public abstract boolean checkIfSchedulesExist();

    /**
     * Stores only the authentication string; type, status and both flags keep their defaults until
     * set.
     */
    public LmfBridge(String authenticationInformation) {
        this.authenticationInformation = authenticationInformation;
    }

    public Boolean getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(Boolean isConnected) {
        this.isConnected = isConnected;
    }


    public String getAuthenticationInformation() {
        return authenticationInformation;
    }

    public abstract String getAPIVersion();

    /**
     * Abstract method, need to be implemented by every subclass
     */

    public abstract void setGroupState(String groupId, LmfColor color);

    public abstract void setGroupStateToOff(String groupId);

    public abstract boolean checkLightsReachable(LmfLight light);

    public abstract void setLightState(LmfLight light);
    public abstract void setLightBrightness(LmfLight light);

    public abstract void setLightTemp(LmfLight light, int ct);

    public abstract void loadAndRegisterLights();

    /**
     * This method sets an array of lmf lights to the target state
     * @param myAllLights
     * @param brightness
     */
    public abstract void setLightsOff(ArrayList<LmfLight> myAllLights, long brightness);

    /**
     * Returns the type of the underlying bridge.
     * @return type dataType
     */
    public BridgeType getType() {
        return type;
    }

    public void setType(BridgeType type) {
        this.type = type;
    }

    public abstract void createScheduler(ProfileScheduler scheduler, ProfileRoom room, LmfMood mood, String type, boolean isAdd, ScheduleCreationListener listener);

    /**
     * Overload of the one above that also takes a ProfileBridge. The deleteScheduler overloads
     * follow the same pattern, adding first a listener and then a ProfileBridge.
     */
    public abstract void createScheduler(ProfileScheduler scheduler, ProfileRoom room, LmfMood mood, String type, boolean isAdd, ScheduleCreationListener listener, ProfileBridge laterBridge);

    public abstract void deleteScheduler(ProfileScheduler scheduler);
    public abstract void deleteScheduler(ProfileScheduler scheduler, ScheduleCreationListener listener);
    public abstract void deleteScheduler(ProfileScheduler scheduler, ScheduleCreationListener listener, ProfileBridge laterBridge);

    public abstract ArrayList<ProfileScheduler> getAllSchedules();

    public abstract void updateAllSunriseSchedulers(ArrayList<SunriseObject> sunriseObjects, JSONObject sunset);

    public abstract void createCleaningScene(LmfMood myLightState);
    public abstract LmfMood getBeforeMood(ProfileRoom room, LmfMood mood);
    public abstract void deleteBeforeScene(ProfileRoom room);
    public abstract boolean createBeaforeCleaning(LmfMood myLightState, boolean shouldExtendTime);

    public abstract void createPreconfiguredSchedules();
    public abstract void setMood(LmfMood lightState, ProfileRoom profileRoom, boolean eventually);

    public abstract void removeAllGroups();
    public abstract void createGroupsOnBridge(LmfMood lmfColor, ProfileRoom room);
    public abstract void removeSchedulerFromBridge(ProfileScheduler schedulerToBeAddedToBridge, ProfileRoom profileRoom);
    public abstract void runCleaningScene(ProfileRoom profileRoom);
    public abstract void runBeforeMood(ProfileRoom profileRoom);
    public abstract void saveMood(LmfMood lightState, ProfileRoom profileRoom, boolean shouldExtend);
    public abstract void removeLightFromScene(LmfMood lightState);
    public abstract void initializeSceneOnBridge(LmfMood newGroup, boolean timeout, Handler handler);
    public abstract void createSceneOnBridge(LmfMood newGroup, ConfigMood configMood, ProfileRoom profileRoom);
    public abstract void createTimer(ProfileTimer timerToBeRecieved);
    public abstract void resetMood(LmfMood lightState, ProfileRoom profileRoom);
    public abstract void startBridgeUpdate();
    public abstract void deleteAllSchedulers();
    public abstract void deleteAllScenes();

}
