/*
 * Keeps a single registry of the lighting bridges the app has connected to, and turns room and
 * mood requests from the active profile into calls on each bridge. Most methods walk the profile's
 * paired bridges, map each one by MAC to a registered LmfBridge through getBridgeByProfile, map
 * the room's profile lights through getLightByProfile, and mostly skip anything that does not map.
 * The mood methods give each scene a name and id taken from the SHA-1 of "title_roomId", so
 * setting, saving, resetting, initializing and pruning a mood for a room all address the same
 * scene. Each light's state comes from a custom setting, then a default color, then the mood's
 * fixture configuration. TCP bridges may first swap some moods for project-specific ones. The
 * schedule methods report one combined result once every bridge has answered.
 */
package com.teltabex.sdk.lib.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.MoodNames;
import com.teltabex.sdk.lib.model.config.ConfigLightState;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;
import com.teltabex.sdk.lib.model.lmf.LmfMood;
import com.teltabex.sdk.lib.model.phHue.LmfHueBridge;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.schedule.SunriseObject;
import com.teltabex.sdk.lib.model.tcp.LmfTcpBridge;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.DefaultConfigState;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;
import com.philips.lighting.hue.sdk.PHAccessPoint;

import app.logging.Log2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The only state is the bridges set and the listener set. Methods marked synchronized lock the one
 * shared instance, so resetMood, saveMood, createScheduler, getBeforeMood,
 * createPreconfiguredSchedules and resetAllRoomsCorrespondingToRoom never run at the same time as
 * each other. The unsynchronized methods can still overlap with them.
 */
public class LmfBridgeManager {
    public static final String TAG = "LmfBridgeManager";

    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static LmfBridgeManager instance;


    /**
     * Together with the minor value below, this gives a minimum Hue API of 1.11. A version whose
     * major part is 1 and minor part is below 11, or whose major part is below 1, marks the bridge
     * as outdated.
     */
    int minimumAPiVersionBig = 1;
    int minimumAPiVersionSmall = 11;//for Hue bridges

    /**
     * Registered bridges, matched by LmfBridge equality. Iteration order is that of a HashSet, so
     * loops over it visit bridges in no defined order.
     */
    private Set<LmfBridge> bridges = new HashSet<>();
    /**
     * Each listener is told about every bridge passed to addBridge, including re-adds of a bridge
     * that is already present.
     */
    private Set<AuthenticationPersistenceListener> authenticationPersistenceListeners = new HashSet<>();
    int index = 0;

    /**
     * Lazy singleton: the first call creates the manager and every later call returns that same
     * object.
     */
    public static LmfBridgeManager getInstance() {
        if (instance == null) {
            instance = new LmfBridgeManager();
        }
        return instance;
    }

    /**
     * Registers the bridge, or replaces an equal bridge that is already registered. It then loads
     * the bridge's lights, tells the authentication listeners, and for Hue bridges refreshes
     * update and status information and checks the API version. All of this runs again on every
     * call, even when the bridge was already known.
     */
    public void addBridge(LmfBridge bridge) {
        Log2.info("new Bridge added: " + bridge.toString());
        // HashSet.add leaves an existing equal element in place, so the old instance is removed
        // first to make the newly passed object the one that is stored.
        if (this.bridges.contains(bridge)) {
            Log2.info("Attempt to add Bridge, that was already added before. replacing");

            this.bridges.remove(bridge);
            this.bridges.add(bridge);
        } else {
            Log2.warn("A new bridge is being added");

            this.bridges.add(bridge);
            // Drops a null entry if one was ever stored, so the loops over bridges, which call
            // methods on each element, do not meet it.
            this.bridges.remove(null);
        }

        // Lights are loaded before the listeners run, so a listener that persists the bridge sees
        // it with its lights registered.
        bridge.loadAndRegisterLights();

        for (AuthenticationPersistenceListener authenticationPersistenceListener : this.authenticationPersistenceListeners) {
            authenticationPersistenceListener.persistAuthentication(bridge);
        }
        // Only Hue bridges get the update check, the status refresh and the outdated-API flag.
        // refreshBridgesInfo repeats the last two for bridges already registered.
        if (bridge.getType() == LmfBridge.BridgeType.PHILLIPS_HUE) {
            bridge.checkForUpdates();

            String apiVersion = bridge.getAPIVersion();
            if (apiVersion != null && !apiVersion.isEmpty()) {
                // The status refresh and the version parsing share this try. Any exception from
                // them, such as a version with no dot ("1" leaves only parameters[0]) or a
                // non-numeric part, is swallowed and leaves the outdated flag unchanged.
                try {
                    bridge.setStatus(bridge.getBridgeStatus());

                    // Only the first two dot-separated parts are read. For example, "1.10.0" gives
                    // major 1 and minor 10, which is below 11, so the bridge is flagged. "1.11"
                    // and "2.0" are not flagged. The flag is only ever set to true here, never
                    // cleared.
                    String[] parameters = apiVersion.split("\\.");
                    int ApiMajorVersion = Integer.parseInt(parameters[0]);
                    int ApiMinorVersion = Integer.parseInt(parameters[1]);
                    if (ApiMajorVersion < minimumAPiVersionBig || ApiMajorVersion == minimumAPiVersionBig && ApiMinorVersion < minimumAPiVersionSmall) {
                        bridge.setHasOutdatedAPI(true);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Clears the registered lights in the light manager before emptying the bridge set, so no
     * light stays registered for a bridge that has been dropped.
     */
    public void clearBridges() {
        LmfLightManager.getInstance().clearLights();
        this.bridges.clear();
    }

    /**
     * Returns the live set itself, so changes a caller makes to it change the registry.
     */
    public Set<LmfBridge> getBridges() {
        return bridges;
    }

    /**
     * Turns off the room's lights on every registered paired bridge. The room group is switched
     * off on all of them. TCP bridges also first switch off through the scene of the mood, which
     * may be swapped as below. The mood variable is not reset between bridges, so a swap made for
     * one TCP bridge stays in effect for the bridges after it.
     */
    public void setLightsOff(ProfileRoom room, ConfigMood mood) {
        List<ProfileBridge> pairedBridges = LmfProfileManager.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();
        for (ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);

            if (bridge == null)
                continue;
            // TCP-only mood swap: meeting, socialize, tv and event become energize, lounge, rest
            // and party. Each swap happens only when the project config contains the target mood.
            // The four checks run in order on the current title.
            if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                if (mood.getTitle().equalsIgnoreCase(MoodNames.MEETING.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.ENERGIZE.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.ENERGIZE.getValue());
                if (mood.getTitle().equalsIgnoreCase(MoodNames.SOCIALIZE.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.LOUNGE.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.LOUNGE.getValue());
                if (mood.getTitle().equalsIgnoreCase(MoodNames.TV.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.REST.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.REST.getValue());
                if (mood.getTitle().equalsIgnoreCase(MoodNames.EVENT.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.PARTY.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.PARTY.getValue());
            }
            // Collected on every bridge, but used only on TCP bridges below.
            ArrayList<LmfLight> lightsToTurnOff = new ArrayList<>();
            List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
            for (ProfileLight profileLight : lights) {
                LmfLight light = getLightByProfile(profileLight, bridge);
                if (light == null)
                    continue;
                lightsToTurnOff.add(light);

            }
            // On TCP bridges the lights go off through the mood's scene first. The group-off call
            // after it then runs for every bridge type, including TCP.
            if (bridge.getType() == LmfBridge.BridgeType.TCP)
                bridge.setLightsOff(lightsToTurnOff, ((LmfTcpBridge) bridge).getSceneForMood(room, mood));
            bridge.setGroupStateToOff(room.getRoomIdentifier());

            //on a TCP bridge with several rooms, the first room also turns off the scenes of the other rooms

            if (bridge.getType() == LmfBridge.BridgeType.TCP && LmfRoomManager.getInstance().getRooms().size() > 1 &&
                    (room.getRoomIdentifier().equals(LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier()))) {
                // Scene numbers of every room except the first, turned into strings for the batch
                // call. The first room's own scene was already handled by setLightsOff above.
                ArrayList<String> scenes = new ArrayList<>();
                for (ProfileRoom tempRoom :
                        LmfRoomManager.getInstance().getRooms()) {
                    if (tempRoom.getRoomIdentifier().equals(LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier()))
                        continue;
                    scenes.add(String.valueOf(((LmfTcpBridge) bridge).getSceneForMood(tempRoom, mood)));
                }

                ((LmfTcpBridge) bridge).setLightsOffBatch(lightsToTurnOff, scenes);
            }

        }
    }


    /**
     * Returns true as soon as one registered paired bridge reports existing schedules. It returns
     * false when none do, including when there are no paired bridges.
     */
    public boolean checkSchedulesList() {
        List<ProfileBridge> pairedBridges = LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();

        for (ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge != null && bridge.checkIfSchedulesExist())
                return true;
        }
        return false;
    }

    /**
     * Sends a color temperature value to the first registered bridge whose MAC equals the light's
     * bridge MAC, ignoring case. If no bridge matches, nothing is sent.
     */
    public void setLightTemp(LmfLight light, int cti) {
        for (LmfBridge lmfBridge : getBridges()) {
            if (lmfBridge.getMacAddress().equalsIgnoreCase(light.getBridgeMacAddress())) {
                lmfBridge.setLightTemp(light, cti);
                break;
            }

        }
    }

    /**
     * Replaces the light's stored state with the new color and forwards it as a brightness change.
     * Only the first registered bridge whose MAC matches, ignoring case, receives it.
     */
    public void setLightBrightness(LmfLight light, LmfColor lmfColor) {
        for (LmfBridge lmfBridge : getBridges()) {
            if (!lmfBridge.getMacAddress().equalsIgnoreCase(light.getBridgeMacAddress()))
                continue;

            // Keeps the light's current on/off flag, so changing brightness never switches a light
            // on or off. The light must already have a state, because isOn is read from it.
            LmfLightState lmfLightState = new LmfLightState(lmfColor, light.getLightState().isOn());
            lmfLightState.setLightId(light.getIdentifier());
            light.setLightState(lmfLightState);
            lmfBridge.setLightBrightness(light);
            break;
        }
    }

    /**
     * Builds the full light state of a mood for one room on each registered paired bridge and
     * hands it to bridge.resetMood. The mood is named by its title as passed in, not by a
     * ConfigMood, and no TCP mood swap is applied here.
     */
    public synchronized void resetMood(String moodName, ProfileRoom room) {
        List<ProfileBridge> pairedBridges = LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();
        for (ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            LmfMood mood = new LmfMood();
            // Lowercasing the title makes the name the same as the one setMood and saveMood hash
            // for the same mood and room, so the reset reaches the same scene.
            String moodRoomName = moodName.toLowerCase() + "_" + room.getRoomIdentifier();

            byte[] enc = null;
            try {
                // SHA-1 and UTF-8 are required on every Java platform, so these exceptions are
                // declared but not expected. A failure is only logged.
                enc = (LmfBridgeManager.encrypt(moodRoomName));
            } catch (Exception e) {
                Log2.error(e.toString());
            }
            String hashStr = LmfBridgeManager.byteArrayToHexString(enc);

            // The digest is always 20 bytes, which is 40 hex characters, so the first 8 characters
            // always exist. They encode the first 4 bytes as an unsigned value. For example,
            // "0a1b2c3d" gives 169552957, and "ffffffff" gives 4294967295, which is more than an
            // int can hold, hence Long.
            String hashStrFinal = hashStr.substring(0, 8);
            Long moodHashLong = Long.parseLong(hashStrFinal, 16);

            mood.setName(String.valueOf(moodHashLong));
            mood.setId(String.valueOf(moodHashLong));
            mood.setMoodName(moodName);
            List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
            for (ProfileLight profileLight : lights) {
                LmfLight light = getLightByProfile(profileLight, bridge);
                if (light == null)
                    continue;
                int fixtureType = profileLight.fixtureType;
                int illuminationType = profileLight.illuminationType;
                float brightness = 0;


                String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                // The custom-setting lookup here uses the lowercased mood name, while the
                // default-color lookup below uses moodName as passed in.
                CustomConfigState customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(moodName.toLowerCase(), lightBridge);

                if (customStateForLight != null) {
                    int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                    int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                    int b = (int) customStateForLight.getAttributedColorConfig().getBlue();
                    // In this method the custom brightness is used as stored and is not multiplied
                    // by the mood's general brightness, unlike in setMood and saveMood.
                    brightness = customStateForLight.getBrightness();

                    LmfColor lmfColor = new LmfColor(r, g, b);
                    lmfColor.setFloatBrightness(brightness);
                    lmfColor.setCt(customStateForLight.getCT());
                    LmfLightState lmfLightState;

                    // A brightness of exactly 0 turns the light off. Any other value turns it on,
                    // whatever the stored color is.
                    if (brightness == 0)
                        lmfLightState = new LmfLightState(lmfColor, false);
                    else
                        lmfLightState = new LmfLightState(lmfColor, true);
                    lmfLightState.setLightId(light.getIdentifier());
                    light.setLightState(lmfLightState);
                    mood.addLight(light);

                } else {
                    // Second tier: a default color for this mood and light. It is used only when
                    // no custom setting exists.
                    DefaultConfigState configState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(moodName, lightBridge);
                    if (configState != null) {
                        int r = (int) configState.getAttributedColorConfig().getRed();
                        int g = (int) configState.getAttributedColorConfig().getGreen();
                        int b = (int) configState.getAttributedColorConfig().getBlue();


                        ConfigMood configMood = LmfConfigManager.getInstance().getMoodByName(moodName);
                        // The default brightness is scaled by the mood's general brightness, for
                        // example 0.8 × 0.5 = 0.4. The RGB values stay as stored and the 0.4
                        // travels separately as the float brightness. This needs the mood to be
                        // known to the config manager.
                        brightness = configState.getBrightness() * configMood.getGeneralBrightness();

                        LmfColor lmfColor = new LmfColor(r, g, b);
                        lmfColor.setFloatBrightness(brightness);
                        lmfColor.setCt(configState.getCT());
                        LmfLightState lmfLightState;

                        if (brightness == 0)
                            lmfLightState = new LmfLightState(lmfColor, false);
                        else
                            lmfLightState = new LmfLightState(lmfColor, true);

                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);
                        mood.addLight(light);
                    } else {
                        ConfigMood configMood = LmfConfigManager.getInstance().getMoodByName(moodName);
                        // Last tier: the mood's configuration for this fixture and illumination
                        // type pair.
                        ConfigLightState configLightState = configMood.getLightConfig(fixtureType, illuminationType);
                        brightness = configLightState.brightness * configMood.getGeneralBrightness();
                        int r = configLightState.r;
                        int g = configLightState.g;
                        int b = configLightState.b;

                        // In this tier the brightness is folded into the RGB values instead of
                        // being set separately. For example, r=200, g=100, b=50 at brightness 0.5
                        // gives (100, 50, 25). The int cast truncates, so 101 × 0.5 becomes 50.
                        LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                        lmfColor.setCt(configLightState.getCt());
                        LmfLightState lmfLightState;

                        // At zero brightness the light is off even if the configuration says on.
                        // Otherwise the configuration's on flag decides.
                        if (brightness == 0)
                            lmfLightState = new LmfLightState(lmfColor, false);
                        else
                            lmfLightState = new LmfLightState(lmfColor, configLightState.on);


                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);

                        mood.addLight(light);
                    }

                }
            }

            mood.setRoomId(room.getRoomIdentifier());
            // The mood holds only the lights that could be mapped on this bridge, and the room id
            // is set before the bridge receives it.
            bridge.resetMood(mood, room);

        }
    }

    /**
     * Builds the mood's light states for the room on each registered paired bridge and stores them
     * through bridge.saveMood. Nothing happens when the profile has no bridge list. The context
     * parameter is not read.
     */
    public synchronized void saveMood(Profile profile, ConfigMood moodType, ProfileRoom room, Context context) {

        if (profile.getProfileBridges() != null) {
            List<ProfileBridge> pairedBridges = profile.getProfileBridges().getPairedBridges();
            // This is assigned once, not per bridge, so a TCP swap made for one bridge also
            // applies to the paired bridges after it.
            ConfigMood mood = moodType;

            for (ProfileBridge profileBridge : pairedBridges) {
                LmfBridge bridge = getBridgeByProfile(profileBridge);

                if (bridge == null)
                    continue;
                if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.MEETING.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.ENERGIZE.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.ENERGIZE.getValue());
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.SOCIALIZE.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.LOUNGE.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.LOUNGE.getValue());
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.TV.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.REST.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.REST.getValue());
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.EVENT.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.PARTY.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.PARTY.getValue());
                }
                LmfMood lmfMood = new LmfMood();
                // Uses the same title_roomId hashing as setMood and resetMood, so the stored scene
                // is the one setMood later recalls.
                String moodRoomName = mood.getTitle().toLowerCase() + "_" + room.getRoomIdentifier();

                byte[] enc = null;
                try {
                    enc = (LmfBridgeManager.encrypt(moodRoomName));
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                String hashStr = LmfBridgeManager.byteArrayToHexString(enc);
                String hashStrFinal = hashStr.substring(0, 8);
                Long moodHashLong = Long.parseLong(hashStrFinal, 16);

                lmfMood.setName(String.valueOf(moodHashLong));
                lmfMood.setId(String.valueOf(moodHashLong));
                lmfMood.setMoodName(mood.getTitle());

                List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
                for (ProfileLight profileLight : lights) {
                    LmfLight light = getLightByProfile(profileLight, bridge);
                    if (light == null)
                        continue;
                    int fixtureType = profileLight.fixtureType;
                    int illuminationType = profileLight.illuminationType;
                    float brightness = 0;

                    String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                    CustomConfigState customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);

                    if (customStateForLight != null) {
                        int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                        int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                        int b = (int) customStateForLight.getAttributedColorConfig().getBlue();
                        // Unlike resetMood, the custom brightness here is scaled by the mood's
                        // general brightness. For example, 0.6 × 0.5 gives 0.3.
                        brightness = customStateForLight.getBrightness() * mood.getGeneralBrightness();

                        LmfColor lmfColor = new LmfColor(r, g, b);
                        lmfColor.setFloatBrightness(brightness);
                        lmfColor.setCt(customStateForLight.getCT());
                        LmfLightState lmfLightState;

                        if (brightness == 0)
                            lmfLightState = new LmfLightState(lmfColor, false);
                        else
                            lmfLightState = new LmfLightState(lmfColor, true);

                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);
                        lmfMood.addLight(light);

                    } else {
                        DefaultConfigState configState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);
                        if (configState != null) {
                            int r = (int) configState.getAttributedColorConfig().getRed();
                            int g = (int) configState.getAttributedColorConfig().getGreen();
                            int b = (int) configState.getAttributedColorConfig().getBlue();
                            brightness = configState.getBrightness() * mood.getGeneralBrightness();

                            LmfColor lmfColor = new LmfColor(r, g, b);
                            lmfColor.setFloatBrightness(brightness);
                            lmfColor.setCt(configState.getCT());
                            LmfLightState lmfLightState;

                            if (brightness == 0)
                                lmfLightState = new LmfLightState(lmfColor, false);
                            else
                                lmfLightState = new LmfLightState(lmfColor, true);

                            lmfLightState.setLightId(light.getIdentifier());
                            light.setLightState(lmfLightState);
                            lmfMood.addLight(light);
                        } else {
                            // Final fallback. It needs the mood to have a configuration for this
                            // fixture and illumination pair.
                            ConfigLightState configState2 = mood.getLightConfig(fixtureType, illuminationType);
                            brightness = configState2.brightness * mood.getGeneralBrightness();

                            int r = configState2.r;
                            int g = configState2.g;
                            int b = configState2.b;

                            LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                            lmfColor.setCt(configState2.getCt());
                            LmfLightState lmfLightState;

                            if (brightness == 0)
                                lmfLightState = new LmfLightState(lmfColor, false);
                            else
                                lmfLightState = new LmfLightState(lmfColor, configState2.on);

                            lmfLightState.setLightId(light.getIdentifier());
                            light.setLightState(lmfLightState);
                            lmfMood.addLight(light);
                        }
                    }
                }

                lmfMood.setRoomId(room.getRoomIdentifier());

                // The true flag is passed on every call from this manager.
                bridge.saveMood(lmfMood, room, true);
            }

        }
    }


    /**
     * Forwards the room's group color to every registered paired bridge. Unregistered paired
     * bridges are skipped.
     */
    public void setGroupState(String roomId, LmfColor lmfColor) {
        List<ProfileBridge> pairedBridges = LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();
        for (ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            bridge.setGroupState(roomId, lmfColor);
        }
    }

    /**
     * Stores the new color on the light, keeping its on/off flag, and sends it to the first
     * registered bridge whose MAC matches, ignoring case.
     */
    public void setLightState(LmfLight light, LmfColor lmfColor) {
        for (LmfBridge lmfBridge : getBridges()) {
            if (!lmfBridge.getMacAddress().equalsIgnoreCase(light.getBridgeMacAddress()))
                continue;

            LmfLightState lmfLightState = new LmfLightState(lmfColor, light.getLightState().isOn());
            lmfLightState.setLightId(light.getIdentifier());
            light.setLightState(lmfLightState);
            lmfBridge.setLightState(light);
            break;
        }


    }

    /**
     * Copies the light's name onto every profile light with the same identifier, ignoring case, on
     * the paired bridge whose MAC matches. Only the profile model changes; no bridge is contacted.
     */
    public void updateProfileLight(ProfileLight light) {

        List<ProfileBridge> pairedBridges = LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();

        for (ProfileBridge profileBridge :
                pairedBridges) {
            if (light.getBridgeMac().equalsIgnoreCase(profileBridge.getMac())) {
                for (ProfileLight profileLight :
                        profileBridge.getLights()) {
                    if (profileLight.identifier.equalsIgnoreCase(light.identifier)) {
                        profileLight.setLightName(light.getLightName());

                    }
                }
            }
        }

    }

    /**
     * Applies a mood to a room on every registered paired bridge. A null profile, mood or room
     * returns before anything is logged or sent. Each bridge gets its own LmfMood with per-light
     * states and a flag telling it whether any custom color was used. The context parameter is not
     * read.
     */
    public void setMood(Profile profile, ConfigMood moodType, ProfileRoom room, Context context) {
        if (profile == null || moodType == null || room == null)
            return;

        // An analytics event is recorded for every call that gets past the null check, even when
        // no bridge is reachable.
        Answers.getInstance().logCustom(new CustomEvent("Set mood"));

        if (profile.getProfileBridges() != null) {

            List<ProfileBridge> pairedBridges = profile.getProfileBridges().getPairedBridges();
            ConfigMood mood = moodType;


            for (ProfileBridge profileBridge : pairedBridges) {
                LmfBridge bridge = getBridgeByProfile(profileBridge);

                if (bridge == null)
                    continue;

                // Reset for every bridge, so a TCP mood swap made for one bridge does not carry
                // over to the next one.
                mood = moodType;
                if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.MEETING.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.ENERGIZE.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.ENERGIZE.getValue());
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.SOCIALIZE.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.LOUNGE.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.LOUNGE.getValue());
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.TV.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.REST.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.REST.getValue());
                    if (mood.getTitle().equalsIgnoreCase(MoodNames.EVENT.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.PARTY.getValue()) != null)
                        mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.PARTY.getValue());
                }

                LmfMood lmfMood = new LmfMood();
                String moodRoomName = mood.getTitle().toLowerCase() + "_" + room.getRoomIdentifier();

                byte[] enc = null;
                try {
                    enc = (LmfBridgeManager.encrypt(moodRoomName));
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                String hashStr = LmfBridgeManager.byteArrayToHexString(enc);
                String hashStrFinal = hashStr.substring(0, 8);
                Long moodHashLong = Long.parseLong(hashStrFinal, 16);

                lmfMood.setName(String.valueOf(moodHashLong));
                lmfMood.setId(String.valueOf(moodHashLong));
                lmfMood.setMoodName(mood.getTitle());


                // Becomes true only when at least one light in this room on this bridge uses a
                // changed custom setting. It is passed to bridge.setMood as its third argument.
                boolean sendColor = false;

                List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
                for (ProfileLight profileLight : lights) {
                    LmfLight light = getLightByProfile(profileLight, bridge);
                    if (light == null)
                        continue;
                    int fixtureType = profileLight.fixtureType;
                    int illuminationType = profileLight.illuminationType;
                    float brightness = 0;

                    //check if light is customized for this mood
                    String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                    CustomConfigState customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);

                    Log2.error("MOODTITLE=" + mood.getTitle());

                    // A custom setting counts here only if it is marked changed. An unchanged one
                    // falls through to the default-color and config tiers.
                    if (customStateForLight != null && customStateForLight.getIsChanged()) {
                        int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                        int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                        int b = (int) customStateForLight.getAttributedColorConfig().getBlue();
                        brightness = customStateForLight.getBrightness() * mood.getGeneralBrightness();

                        LmfColor lmfColor = new LmfColor(r, g, b);
                        lmfColor.setFloatBrightness(brightness);
                        lmfColor.setCt(customStateForLight.getCT());
                        LmfLightState lmfLightState;

                        if (brightness == 0)
                            lmfLightState = new LmfLightState(lmfColor, false);
                        else
                            lmfLightState = new LmfLightState(lmfColor, true);

                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);
                        lmfMood.addLight(light);

                        sendColor = true;
                    } else {
                        //check default moods
                        DefaultConfigState configState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);
                        if (configState != null) {
                            int r = (int) configState.getAttributedColorConfig().getRed();
                            int g = (int) configState.getAttributedColorConfig().getGreen();
                            int b = (int) configState.getAttributedColorConfig().getBlue();
                            brightness = configState.getBrightness() * mood.getGeneralBrightness();

                            LmfColor lmfColor = new LmfColor(r, g, b);
                            lmfColor.setFloatBrightness(brightness);
                            lmfColor.setCt(configState.getCT());
                            LmfLightState lmfLightState;

                            if (brightness == 0)
                                lmfLightState = new LmfLightState(lmfColor, false);
                            else
                                lmfLightState = new LmfLightState(lmfColor, true);

                            lmfLightState.setLightId(light.getIdentifier());
                            light.setLightState(lmfLightState);
                            lmfMood.addLight(light);
                        } else {
                            ConfigLightState configState2 = mood.getLightConfig(fixtureType, illuminationType);
                            brightness = configState2.brightness * mood.getGeneralBrightness();

                            int r = configState2.r;
                            int g = configState2.g;
                            int b = configState2.b;

                            LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                            lmfColor.setCt(configState2.getCt());
                            LmfLightState lmfLightState;

                            if (brightness == 0)
                                lmfLightState = new LmfLightState(lmfColor, false);
                            else
                                lmfLightState = new LmfLightState(lmfColor, configState2.on);

                            lmfLightState.setLightId(light.getIdentifier());
                            light.setLightState(lmfLightState);
                            lmfMood.addLight(light);

                        }

                    }
                }

                lmfMood.setRoomId(room.getRoomIdentifier());

                // Called once per bridge, with only the lights that could be mapped on that
                // bridge.
                bridge.setMood(lmfMood, room, sendColor);

            }

        }
    }

    /**
     * Asks each registered paired bridge to remove the schedule for the room. The context
     * parameter is not read and no result is reported.
     */
    public void removeSchedulerFromBridge(ProfileScheduler scheduler, ProfileRoom room, Context context) {
        Profile activeProfile = LmfProfileManager.getInstance().getActiveProfile();

        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();

        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            bridge.removeSchedulerFromBridge(scheduler, room);
        }


    }

    /**
     * Creates a schedule on every registered paired bridge and reports one result to the listener
     * once every bridge has answered. The target mood comes from the schedule's change_to value:
     * "off" in any case gives a synthetic mood titled Off, and an unknown name falls back to the
     * first configured mood.
     */
    public synchronized void createScheduler(ProfileScheduler scheduler, final ProfileRoom room, Context context, String time, boolean sunrise, final ScheduleCreationListener listener) {

        ConfigMood mood;
        if (scheduler.getChange_to().equalsIgnoreCase("off")) {
            mood = new ConfigMood();
            mood.setTitle("Off");
        } else {

            // The name is lowercased before lookup. The fallback needs at least one configured
            // mood, because get(0) on an empty list throws.
            mood = LmfConfigManager.getInstance().getMoodByName(scheduler.getChange_to().toLowerCase());
            if (mood == null)
                mood = LmfConfigManager.getInstance().getMoods().get(0);

        }

        Profile activeProfile = LmfProfileManager.getInstance().getActiveProfile();

        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();
        final List<ProfileBridge> connectedBridges = new ArrayList<ProfileBridge>();

        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            connectedBridges.add(profileBridge);
        }

        // Without a registered bridge, the listener gets error code 0 at once and nothing is
        // scheduled.
        if (connectedBridges.size() == 0) {
            if (listener != null)
                listener.onError(0, "No connected bridges found!");
            return;
        }

        // The one-element arrays are shared by all the anonymous listeners below. The counter
        // counts answers, and the flag records whether any bridge succeeded. Arrays are used
        // because captured locals must be effectively final.
        final ConfigMood requestedMood = mood;
        final String requestedChangeTo = scheduler.getChange_to();
        final int bridgesNr = connectedBridges.size();
        final int[] index = {0};
        final boolean[] success = new boolean[1];

        for (final ProfileBridge profileBridge : connectedBridges) {
            final LmfBridge bridge = getBridgeByProfile(profileBridge);
            // Both the mood and the scheduler's change_to are restored for each bridge, because
            // the TCP branch swaps the mood and writes the swapped title into the shared scheduler
            // object.
            mood = requestedMood;
            scheduler.setChange_to(requestedChangeTo);

            if (bridge.getType() == LmfBridge.BridgeType.TCP) {

                if (mood.getTitle().equalsIgnoreCase(MoodNames.MEETING.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.ENERGIZE.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.ENERGIZE.getValue());
                if (mood.getTitle().equalsIgnoreCase(MoodNames.SOCIALIZE.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.LOUNGE.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.LOUNGE.getValue());
                if (mood.getTitle().equalsIgnoreCase(MoodNames.TV.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.REST.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.REST.getValue());
                if (mood.getTitle().equalsIgnoreCase(MoodNames.EVENT.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.PARTY.getValue()) != null)
                    mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.PARTY.getValue());

                // The TCP bridge reads the swapped mood title from the scheduler itself, because
                // it is given null instead of a prepared LmfMood.
                scheduler.setChange_to(mood.getTitle());

                // The TCP bridge's scene cache is rebuilt first when it is null or empty, so the
                // schedule can refer to existing scenes.
                if (((LmfTcpBridge) bridge).activeProfileCachedScenes == null || ((LmfTcpBridge) bridge).activeProfileCachedScenes.size() < 1)
                    ((LmfTcpBridge) bridge).createSceneCache(true, false);

                bridge.createScheduler(scheduler, room, null, time, sunrise, new ScheduleCreationListener() {
                    @Override
                    public void onCreated() {
                    }

                    @Override
                    public void onStateUpdate() {
                    }

                    @Override
                    public void onSuccess() {
                        // Each answer adds one. When the count reaches the number of bridges, the
                        // caller hears onSuccess. For example, with 2 bridges, the second answer
                        // triggers it.
                        index[0] += 1;
                        success[0] = true;
                        if (index[0] >= bridgesNr) {
                            if (listener != null) {
                                listener.onSuccess();
                            }

                        }
                    }

                    // An error still counts as an answer. When it is the last one, the overall
                    // result is success if any earlier bridge succeeded. For example, with 3
                    // bridges giving 1 success and 2 errors, the caller hears onSuccess. Only when
                    // all 3 fail does it hear error code 0 with "Failed!".
                    @Override
                    public void onError(int code, String message) {
                        index[0] += 1;
                        if (index[0] >= bridgesNr) {
                            if (listener != null) {
                                if (success[0])
                                    listener.onSuccess();
                                else
                                    listener.onError(0, "Failed!");
                            }

                        }
                    }
                }, profileBridge);

            } else {
                LmfMood lmfMood = new LmfMood();

                if (mood != null) {
                    // The room id must be at least 5 characters long, or substring throws. For
                    // example, mood "Relax", room id "abcdef12" and room name "Living Room" give
                    // the name "relax_abcde" and the id "relaxLiving".
                    lmfMood.setName(mood.getTitle().toLowerCase() + "_" + room.getRoomIdentifier().substring(0, 5));
                    lmfMood.setId(mood.getTitle().toLowerCase() + room.getRoomName().split(" ")[0]);
                    lmfMood.setMoodName(mood.getTitle().toLowerCase());
                } else {
                    lmfMood.setName("Unknown" + "_" + room.getRoomIdentifier().substring(0, 5));
                    lmfMood.setId("Unknown" + room.getRoomName().split(" ")[0]);
                    lmfMood.setMoodName("Unknown");
                }


                List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
                for (ProfileLight profileLight : lights) {
                    LmfLight light = getLightByProfile(profileLight, bridge);
                    if (light == null)
                        continue;
                    int fixtureType = profileLight.fixtureType;
                    int illuminationType = profileLight.illuminationType;

                    String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                    // The custom lookup is guarded on mood, while the default-color lookup below
                    // calls mood.getTitle without that guard.
                    CustomConfigState customStateForLight = null;
                    if (mood != null)
                        customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);

                    if (customStateForLight != null) {
                        int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                        int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                        int b = (int) customStateForLight.getAttributedColorConfig().getBlue();
                        float brightness = customStateForLight.getBrightness();

                        LmfColor lmfColor = new LmfColor(r, g, b);
                        lmfColor.setFloatBrightness(brightness);
                        // For a schedule, a custom or default color always switches the light on,
                        // even at zero brightness. Only the config tier below takes its on flag
                        // from the configuration.
                        LmfLightState lmfLightState = new LmfLightState(lmfColor, true);
                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);
                        lmfMood.addLight(light);
                    } else {

                        DefaultConfigState configState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);

                        if (configState != null) {
                            int r = (int) configState.getAttributedColorConfig().getRed();
                            int g = (int) configState.getAttributedColorConfig().getGreen();
                            int b = (int) configState.getAttributedColorConfig().getBlue();

                            Log2.debug("R " + r + " G " + g + " B " + b + "BRIGHTCUST " + configState.getBrightness());
                            LmfColor lmfColor = new LmfColor(r, g, b);
                            lmfColor.setFloatBrightness(configState.getBrightness());
                            LmfLightState lmfLightState = new LmfLightState(lmfColor, true);
                            lmfLightState.setLightId(light.getIdentifier());
                            light.setLightState(lmfLightState);
                            lmfMood.addLight(light);
                        } else {
                            ConfigLightState configState2 = mood.getLightConfig(fixtureType, illuminationType);
                            float brightness = configState2.brightness * mood.getGeneralBrightness();
                            int r = configState2.r;
                            int g = configState2.g;
                            int b = configState2.b;

                            // The brightness is folded into the RGB values, and no color
                            // temperature is set on schedule states in any tier.
                            LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                            LmfLightState lmfLightState = new LmfLightState(lmfColor, configState2.on);
                            lmfLightState.setLightId(light.getIdentifier());
                            light.setLightState(lmfLightState);
                            lmfMood.addLight(light);
                        }
                    }
                }


                // Unlike the TCP call, no profile entry is passed, and the prepared mood goes with
                // the request.
                bridge.createScheduler(scheduler, room, lmfMood, time, sunrise, new ScheduleCreationListener() {
                    @Override
                    public void onCreated() {
                        // In this branch onCreated counts as an answer in the same way as
                        // onSuccess, and the last answer also records an analytics event.
                        index[0] += 1;
                        success[0] = true;

                        if (index[0] >= bridgesNr) {
                            Answers.getInstance().logCustom(new CustomEvent("Created new schedule"));

                            if (listener != null)
                                listener.onSuccess();
                        }
                    }

                    @Override
                    public void onStateUpdate() {
                    }

                    @Override
                    public void onSuccess() {
                        index[0] += 1;
                        success[0] = true;

                        if (index[0] >= bridgesNr) {
                            Answers.getInstance().logCustom(new CustomEvent("Created new schedule"));

                            if (listener != null) {
                                listener.onSuccess();
                            }

                        }
                    }

                    @Override
                    public void onError(int code, String message) {

                        // As in the TCP listener, the last answer succeeds overall if any bridge
                        // succeeded before it.
                        index[0] += 1;
                        if (index[0] >= bridgesNr) {
                            if (listener != null) {
                                if (success[0]) {
                                    listener.onSuccess();
                                    Answers.getInstance().logCustom(new CustomEvent("Created new schedule"));

                                } else {
                                    listener.onError(0, "Failed!");
                                    Answers.getInstance().logCustom(new CustomEvent("Failed to create new schedule"));

                                }
                            }

                        }
                    }
                });
            }
        }

    }

    /**
     * Deletes the schedule on each registered paired bridge without reporting a result.
     */
    public void removeSchedulerFromBridge(ProfileScheduler scheduler) {
        Profile activeProfile = LmfProfileManager.getInstance().getActiveProfile();

        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();


        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            bridge.deleteScheduler(scheduler);
        }
    }

    /**
     * Finds the registered light for a profile light among the lights the light manager holds for
     * this bridge. It returns null for a null bridge, a null identifier or no match. Callers rely
     * on that null to skip unmapped lights, and to make an unregistered bridge produce empty
     * groups.
     */
    public LmfLight getLightByProfile(ProfileLight lightToReteive, LmfBridge bridge) {
        if (bridge == null) {
            return null;
        }
        for (LmfLight light : LmfLightManager.getInstance().getLightsForBridge(bridge)) {
            // Two forms match, both ignoring case. In the first, the light id is the profile
            // identifier joined to the bridge MAC with "@". In the second, the MACs match and the
            // ids are equal. For example, profile identifier "3" on MAC "aa:bb" matches a light
            // with id "3@AA:BB", or a light with id "3" whose bridge MAC is "AA:BB".
            if ((lightToReteive.identifier != null && (lightToReteive.identifier + "@" + lightToReteive.getBridgeMac()).equalsIgnoreCase(light.getIdentifier())) ||
                    ((lightToReteive.identifier != null && lightToReteive.getBridgeMac().equalsIgnoreCase(light.getBridgeMacAddress()) && lightToReteive.identifier.equalsIgnoreCase(light.getIdentifier()))))
                return light;
        }
        return null;
    }


    /**
     * Removes scenes on every registered TCP bridge, whether or not the active profile pairs it.
     * Other bridge types are left alone.
     */
    public void deleteScenes() {
        for (LmfBridge lmfBridge : getBridges()) {
            if(lmfBridge instanceof LmfTcpBridge)
                ((LmfTcpBridge) lmfBridge).removescenes();
        }
    }

    /**
     * Returns the first registered bridge, in set iteration order, whose MAC
     * LmfUtils.checkMacAdress accepts against the profile's MAC, or null if there is none. Nearly
     * every profile-driven method goes through this lookup.
     */
    public LmfBridge getBridgeByProfile(ProfileBridge bridge) {
        for (LmfBridge lmfBridge : getBridges()) {
            if (LmfUtils.checkMacAdress(lmfBridge.getMacAddress(), bridge.getMac())) {
                return lmfBridge;
            }
        }

        return null;
    }

    /**
     * Builds a new, unregistered bridge object from a stored profile entry: "GreenwaveBridge"
     * gives a TCP bridge and "PhilipsHueBridge" gives a Hue bridge, with the API token used as the
     * username. Any other type string gives null. The type comparison is exact, including case.
     */
    public LmfBridge getLmfBridgeFromProfile(ProfileBridge bridge) {
        if (bridge.getType().equals("GreenwaveBridge")) {
            return new LmfTcpBridge(bridge.getIp(), bridge.getApiToken(), bridge.getMac());
        }
        if (bridge.getType().equals("PhilipsHueBridge")) {
            PHAccessPoint bridgeAccess = new PHAccessPoint();
            bridgeAccess.setUsername(bridge.getApiToken());
            bridgeAccess.setIpAddress(bridge.getIp());
            bridgeAccess.setMacAddress(bridge.getMac());
            return new LmfHueBridge(bridgeAccess, bridge.getApiToken(), bridge.getName());
        }
        return null;
    }

    /**
     * Creates every mood's scene for every room on each connected paired bridge, running one task
     * per bridge in parallel and blocking until all have finished. Afterwards the handler, if
     * given, receives what=1. The context parameter is not read.
     */
    public void initializeScenesOnBridge(Context context, final Handler handler) {
        Log2.error("start of initialize");
        final Profile activeProfile = LmfSDK.getInstance().getActiveProfile();

        // One thread per paired bridge, counting those that will be skipped. newFixedThreadPool
        // throws IllegalArgumentException for a size of 0, so at least one paired bridge is
        // needed.
        ExecutorService executor = Executors.newFixedThreadPool(activeProfile.getProfileBridges().getPairedBridges().size());
        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();

        for (final ProfileBridge profileBridge : activeProfile.getProfileBridges().getPairedBridges()) {
            final LmfBridge bridge = LmfBridgeManager.getInstance().getBridgeByProfile(profileBridge);
            // Unregistered or disconnected bridges get no task at all.
            if (bridge == null || !bridge.getIsConnected())
                continue;

            Callable<Object> task = new Callable<Object>() {
                @Override
                public Object call() {
                    // A TCP bridge's scene cache is rebuilt before the scenes are created. Any
                    // failure there is dropped, and the scene creation still goes ahead.
                    if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                        try {

                            ((LmfTcpBridge) bridge).createSceneCache(true, false);
                        } catch (Exception e) {
                        }
                    }
                    // The mood loop variable is swapped in place for TCP bridges, so the swapped
                    // mood's title and configuration drive the hashing and the light states below.
                    List<ConfigMood> moods = LmfConfigManager.getInstance().getMoods();
                    for (ConfigMood mood : moods) {

                        if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                            if (mood.getTitle().equalsIgnoreCase(MoodNames.MEETING.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.ENERGIZE.getValue()) != null)
                                mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.ENERGIZE.getValue());
                            if (mood.getTitle().equalsIgnoreCase(MoodNames.SOCIALIZE.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.LOUNGE.getValue()) != null)
                                mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.LOUNGE.getValue());
                            if (mood.getTitle().equalsIgnoreCase(MoodNames.TV.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.REST.getValue()) != null)
                                mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.REST.getValue());
                            if (mood.getTitle().equalsIgnoreCase(MoodNames.EVENT.getValue()) && LmfConfigManager.getInstance().getProjectMoodByName(MoodNames.PARTY.getValue()) != null)
                                mood = LmfConfigManager.getInstance().getMoodByName(MoodNames.PARTY.getValue());

                        }
                        List<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();

                        for (ProfileRoom room : rooms) {
                            LmfMood lmfMood = new LmfMood();

                            // The same title_roomId hashing as setMood, so the scenes made here
                            // are the ones setMood and saveMood later address.
                            String moodRoomName = mood.getTitle().toLowerCase() + "_" + room.getRoomIdentifier();

                            byte[] enc = null;
                            try {
                                enc = (LmfBridgeManager.encrypt(moodRoomName));
                            } catch (Exception e) {
                                Log2.error(e.toString());
                            }
                            String hashStr = LmfBridgeManager.byteArrayToHexString(enc);
                            String hashStrFinal = hashStr.substring(0, 8);
                            Long moodHashLong = Long.parseLong(hashStrFinal, 16);

                            lmfMood.setName(String.valueOf(moodHashLong));
                            lmfMood.setId(String.valueOf(moodHashLong));
                            lmfMood.setMoodName(mood.getTitle());
                            boolean sendColor = false;

                            List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
                            for (ProfileLight profileLight : lights) {
                                LmfLight light = LmfBridgeManager.getInstance().getLightByProfile(profileLight, bridge);
                                if (light == null)
                                    continue;
                                int fixtureType = profileLight.fixtureType;
                                int illuminationType = profileLight.illuminationType;
                                float brightness = 0;

                                String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                                CustomConfigState customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);
                                if (customStateForLight != null) {
                                    int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                                    int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                                    int b = (int) customStateForLight.getAttributedColorConfig().getBlue();

                                    Log2.debug("R " + r + " G " + g + " B " + b + "BRIGHTCUST " + customStateForLight.getBrightness());
                                    LmfColor lmfColor = new LmfColor(r, g, b);
                                    lmfColor.setFloatBrightness(customStateForLight.getBrightness());
                                    lmfColor.setCt(customStateForLight.getCT());
                                    // The custom tier here neither requires the changed flag nor
                                    // scales by general brightness, and the custom and default
                                    // tiers always switch the light on.
                                    LmfLightState lmfLightState = new LmfLightState(lmfColor, true);
                                    lmfLightState.setLightId(light.getIdentifier());
                                    light.setLightState(lmfLightState);
                                    lmfMood.addLight(light);
                                    // sendColor becomes true when any light in this room uses a
                                    // custom setting. It is passed to the Hue call below.
                                    sendColor = true;
                                } else {

                                    DefaultConfigState configState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);

                                    if (configState != null) {
                                        int r = (int) configState.getAttributedColorConfig().getRed();
                                        int g = (int) configState.getAttributedColorConfig().getGreen();
                                        int b = (int) configState.getAttributedColorConfig().getBlue();

                                        Log2.debug("DEFAULT MOODS RGB R " + r + " G " + g + " B " + b + "BRIGHTCUST " + configState.getBrightness());
                                        LmfColor lmfColor = new LmfColor(r, g, b);
                                        lmfColor.setFloatBrightness(configState.getBrightness());
                                        lmfColor.setCt(configState.getCT());
                                        LmfLightState lmfLightState = new LmfLightState(lmfColor, true);
                                        lmfLightState.setLightId(light.getIdentifier());
                                        light.setLightState(lmfLightState);
                                        lmfMood.addLight(light);
                                    } else {
                                        ConfigLightState configState2 = mood.getLightConfig(fixtureType, illuminationType);
                                        brightness = configState2.brightness * mood.getGeneralBrightness();

                                        int r = configState2.r;
                                        int g = configState2.g;
                                        int b = configState2.b;

                                        LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                                        lmfColor.setCt(configState2.getCt());
                                        LmfLightState lmfLightState = new LmfLightState(lmfColor, configState2.on);
                                        lmfLightState.setLightId(light.getIdentifier());
                                        light.setLightState(lmfLightState);
                                        lmfMood.addLight(light);
                                    }

                                }
                            }
                            Log2.debug("Bridge Manager: " + lmfMood.getMoodName() + lmfMood.getId());

                            lmfMood.setRoomId(room.getRoomIdentifier());

                            // Hue scenes are initialized one by one. A failure is logged so the
                            // remaining moods and rooms still run.
                            if (bridge.getType() == LmfBridge.BridgeType.PHILLIPS_HUE) {
                                Log2.error("isChanged is " + sendColor);
                                try {
                                    bridge.initializeSceneOnBridge(lmfMood, sendColor, handler);
                                } catch (Exception e) {
                                    Log2.error("initializeSceneOnBridge error=" + e.toString());
                                }
                            }

                            if (bridge.getType() == LmfBridge.BridgeType.TCP) {
                                int roomsCount = LmfRoomManager.getInstance().getRooms().size();
                                // On TCP bridges a scene is created for every room when there is
                                // one room. With several rooms, the first room is skipped when its
                                // identifier is the same String object as the first room's; the !=
                                // compares references, not contents.
                                if (roomsCount == 1 || (room.getRoomIdentifier() != LmfRoomManager.getInstance().getRooms().get(0).getRoomIdentifier()))
                                    bridge.createSceneOnBridge(lmfMood, mood, room);
                            }
                        }
                    }
                    return "poppydoopy";
                }
            };

            //collect the task, all tasks are run together below
            tasks.add(task);

        }
        try {
            // invokeAll blocks until every task has finished, normally or with an exception.
            // Exceptions stay inside the discarded futures.
            executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            Log2.error(e.toString());
        }


        try {
            System.out.println("attempt to shutdown executor");
            executor.shutdown();
            // By this point every task has finished, so the 6-second wait and shutdownNow only
            // release the idle pool threads.
            executor.awaitTermination(6, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            System.err.println("tasks interrupted");
        } finally {
            if (!executor.isTerminated()) {
                System.err.println("cancel non-finished tasks");
            }
            executor.shutdownNow();
            System.out.println("shutdown finished");
        }
        Log2.error("end of initialize");
        // The completion message is sent from the calling thread after the pool is shut down.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = "Finished initialization";
            handler.sendMessage(msg);
        }
    }

    /**
     * Creates bulb groups on each paired bridge: for every room, one with all the room's lights,
     * one with color lights (_CLR suffix) and one with tunable-white lights (_TNB suffix), then
     * the same three kinds spanning all rooms under Profile.ALL_ROOM_ID. A group is created only
     * when it has at least one light. The handler parameter is not read.
     */
    public void initializeGroupsOnBridge(Handler handler) {

        List<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();

        //all the rooms
        for (ProfileRoom room : rooms) {
            for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
                LmfMood roomMood = new LmfMood();
                LmfMood roomMoodColor = new LmfMood();
                LmfMood roomMoodWhite = new LmfMood();
                roomMood.setId(room.getRoomIdentifier());
                roomMood.setName(room.getRoomName());
                roomMood.setMoodName("none");

                roomMoodColor.setId(room.getRoomIdentifier() + "_CLR");
                roomMoodColor.setName(room.getRoomName());
                roomMoodColor.setMoodName("none");

                roomMoodWhite.setId(room.getRoomIdentifier() + "_TNB");
                roomMoodWhite.setName(room.getRoomName());
                roomMoodWhite.setMoodName("none");

                // If the bridge is not registered this is null. getLightByProfile then returns
                // null for every light, all three groups stay empty, and no call is made on it.
                LmfBridge bridge = getBridgeByProfile(profileBridge);

                for (ProfileLight light : profileBridge.getLights()) {//for all the bulbs in the bridge
                    if (light.getRoomIdentifier().equalsIgnoreCase(room.getRoomIdentifier())) {//if the bulb is in the current room
                        LmfLight lmfLight = getLightByProfile(light, bridge);//for every bulb in the room, get its parameters

                        if (lmfLight == null)
                            continue;
                        roomMood.addLight(lmfLight);//put the bulb in the rooms group

                        // A light can belong only to the color or the tunable-white group. Lights
                        // of any other type appear only in the plain room group.
                        if (lmfLight.getLightType().equals(LmfLight.LightType.COLOR)) {
                            roomMoodColor.addLight(lmfLight);//put the bulb in the rooms group
                        }
                        if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                            roomMoodWhite.addLight(lmfLight);//put the bulb in the rooms group

                        }
                    }
                }

                if (roomMood.getLights().size() > 0) {
                    bridge.createGroupsOnBridge(roomMood, room);//create the group of bulbs for the current room, on the current bridge
                }
                if (roomMoodColor.getLights().size() > 0) {
                    bridge.createGroupsOnBridge(roomMoodColor, room);//create the group of bulbs for the current room, on the current bridge
                }
                if (roomMoodWhite.getLights().size() > 0) {
                    bridge.createGroupsOnBridge(roomMoodWhite, room);//create the group of bulbs for the current room, on the current bridge

                }

            }
        }

        // The all-rooms groups take every light on the bridge, whatever room it is assigned to.
        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            LmfMood allRooms = new LmfMood();
            allRooms.setId(Profile.ALL_ROOM_ID);
            allRooms.setMoodName("none");

            LmfMood allRoomsColor = new LmfMood();
            allRoomsColor.setId(Profile.ALL_ROOM_ID + "_CLR");
            allRoomsColor.setMoodName("none");

            LmfMood allRoomsWhite = new LmfMood();
            allRoomsWhite.setId(Profile.ALL_ROOM_ID + "_TNB");
            allRoomsWhite.setMoodName("none");

            for (ProfileLight light : profileBridge.getLights()) {//for all the bulbs in the bridge
                LmfLight lmfLight = getLightByProfile(light, bridge);//for every bulb in the room, get its parameters
                if (lmfLight == null)
                    continue;
                allRooms.addLight(lmfLight);//put the bulb in the rooms group

                if (lmfLight.getLightType().equals(LmfLight.LightType.COLOR)) {
                    allRoomsColor.addLight(lmfLight);
                }
                if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                    allRoomsWhite.addLight(lmfLight);
                }
            }

            if (allRooms.getLights().size() > 0) {
                // The room object comes from the room manager's ALL_ROOM_ID entry, which may be
                // null if the room manager has none.
                bridge.createGroupsOnBridge(allRooms, LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID));
            }

            if (allRoomsWhite.getLights().size() > 0) {
                bridge.createGroupsOnBridge(allRoomsWhite, LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID));
            }

            if (allRoomsColor.getLights().size() > 0) {
                bridge.createGroupsOnBridge(allRoomsColor, LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID));
            }

        }

    }

    /**
     * Reports whether every profile light in every room on the connected registered bridges is
     * mapped and reachable. It stops at the first failure. With no profile bridge list it returns
     * false, but with no connected bridges it returns true, because nothing is checked.
     */
    public boolean checkBulbsReachable() {
        boolean isReachabie = true;
        Profile activeProfile = LmfSDK.getInstance().getActiveProfile();

        if (activeProfile.getProfileBridges() == null)
            return false;
        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();
        for (ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null || !bridge.getIsConnected())
                continue;
            List<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();
            for (ProfileRoom room : rooms) {
                List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
                for (ProfileLight profileLight : lights) {
                    LmfLight light = getLightByProfile(profileLight, bridge);
                    // A profile light that cannot be mapped counts as unreachable, unlike
                    // elsewhere, where it is skipped.
                    if (light == null)
                        return false;
                    isReachabie = bridge.checkLightsReachable(light);
                    if (!isReachabie)
                        return false;
                }
            }
        }
        return isReachabie;
    }

    /**
     * Builds a cleaning scene for the room on each paired bridge from the "meeting" mood's fixture
     * configuration, with brightness folded into the RGB values. It hashes "cleaning_mode_"
     * followed by the room id for the scene's name and id. The "meeting" mood must exist in the
     * config.
     */
    public void createCleaningMood(ProfileRoom room) {
        ConfigMood moodType = LmfConfigManager.getInstance().getMoodByName("meeting");

        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

            LmfBridge bridge = getBridgeByProfile(profileBridge);
            LmfMood lmfMood = new LmfMood();
            ArrayList<LmfLight> lmfLights = new ArrayList<>();


            List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
            for (ProfileLight profileLight : lights) {
                LmfLight light = getLightByProfile(profileLight, bridge);
                if (light == null)
                    continue;
                lmfLights.add(light);
                //update the light
                ConfigLightState configState2 = moodType.getLightConfig(profileLight.fixtureType, profileLight.illuminationType);
                float brightness = configState2.brightness * moodType.getGeneralBrightness();
                int r = configState2.r;
                int g = configState2.g;
                int b = configState2.b;

                LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                LmfLightState lmfLightState = new LmfLightState(lmfColor, configState2.on);
                lmfLightState.setLightId(light.getIdentifier());
                light.setLightState(lmfLightState);
                lmfMood.addLight(light);
            }


            // The cleaning scene gets its own hashed id from "cleaning_mode_" + room id, so it
            // never collides with a title_roomId mood scene as long as no mood is titled
            // "cleaning_mode".
            String moodName = "cleaning_mode_" + room.getRoomIdentifier();

            byte[] enc = null;
            try {
                enc = (LmfBridgeManager.encrypt(moodName));
            } catch (Exception e) {
                Log2.error(e.toString());
            }
            String hashStr = LmfBridgeManager.byteArrayToHexString(enc);

            String hashStrFinal = hashStr.substring(0, 8);
            Long moodHashLong = Long.parseLong(hashStrFinal, 16);

            lmfMood.setName(String.valueOf(moodHashLong));
            lmfMood.setId(String.valueOf(moodHashLong));
            lmfMood.setMoodName("cleaning");

            lmfMood.setRoomId(room.getRoomIdentifier());

            // An unregistered bridge still gets an empty mood built, but no scene is sent to it.
            if (lmfMood != null && bridge != null)
                bridge.createCleaningScene(lmfMood);

        }
    }


    /**
     * Deletes every scene on the registered paired bridges. Compare deleteScenes, which works on
     * registered TCP bridges only.
     */
    public void deleteAllScenes() {
        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);

            if (bridge != null)
                bridge.deleteAllScenes();
        }
    }

    /**
     * A paired bridge that is not registered here is skipped.
     */
    public void runCleaningMode(ProfileRoom room) {
        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge != null)
                bridge.runCleaningScene(room);
        }
    }

    /**
     * A paired bridge that is not registered here is skipped.
     */
    public void runBeforeMood(ProfileRoom room) {
        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge != null)
                bridge.runBeforeMood(room);
        }
    }

    /**
     * Stores the room's current state as the scene restored after cleaning. It returns the result
     * of the last createBeaforeCleaning call made, or false if none was made. For example, two
     * bridges answering true then false give false.
     */
    public boolean createBeforeMood(ProfileRoom room, LmfMood beforeMood) {

        boolean result = false;
        // With no snapshot, each bridge captures the current state of its own room lights itself,
        // marked by the true flag. With a snapshot, the given lights are split per bridge and sent
        // with false.
        if (beforeMood == null) {

            for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

                LmfMood lmfMood = new LmfMood();
                ArrayList<LmfLight> lmfLights = new ArrayList<>();

                LmfBridge bridge = getBridgeByProfile(profileBridge);
                // A paired bridge that is not registered here is skipped.
                if (bridge == null)
                    continue;

                //get the room lights
                List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
                for (ProfileLight profileLight : lights) {
                    LmfLight light = getLightByProfile(profileLight, bridge);
                    if (light == null)
                        continue;
                    lmfLights.add(light);
                    lmfMood.addLight(light);
                }
                //create the obj
                String moodName = "before_cleaning_" + room.getRoomIdentifier();

                //create a name for the mood
                byte[] enc = null;
                try {
                    enc = (LmfBridgeManager.encrypt(moodName));
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                String hashStr = LmfBridgeManager.byteArrayToHexString(enc);

                // As with the mood scenes, the first 4 digest bytes of "before_cleaning_" + room
                // id give the decimal name and id.
                String hashStrFinal = hashStr.substring(0, 8);
                Long moodHashLong = Long.parseLong(hashStrFinal, 16);

                lmfMood.setName(String.valueOf(moodHashLong));
                lmfMood.setId(String.valueOf(moodHashLong));
                lmfMood.setMoodName("cleaning");

                result = bridge.createBeaforeCleaning(lmfMood, true);
                try {
                    // A one-second pause after each bridge call, so bridges are contacted one
                    // after another with a gap.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log2.error(e.toString());
                }
            }
        } else {
            for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

                LmfBridge bridge = getBridgeByProfile(profileBridge);
                //create the obj
                String moodName = "before_cleaning_" + room.getRoomIdentifier();

                //create a name for the mood
                byte[] enc = null;
                try {
                    enc = (LmfBridgeManager.encrypt(moodName));
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                String hashStr = LmfBridgeManager.byteArrayToHexString(enc);

                String hashStrFinal = hashStr.substring(0, 8);
                Long moodHashLong = Long.parseLong(hashStrFinal, 16);

                LmfMood roomMood = new LmfMood();
                // Only the snapshot lights whose bridge MAC matches this profile bridge, ignoring
                // case, are sent to it. A bridge with none of them gets no call.
                for (LmfLight light : beforeMood.getLights()) {
                    if (light.getBridgeMacAddress().equalsIgnoreCase(profileBridge.getMac()))
                        roomMood.addLight(light);
                }
                // In this branch the hash also becomes the mood name and the room id is set. The
                // snapshot branch above uses "cleaning" as mood name and sets no room id.
                roomMood.setMoodName(String.valueOf(moodHashLong));
                roomMood.setId(String.valueOf(moodHashLong));
                roomMood.setName(String.valueOf(moodHashLong));
                roomMood.setRoomId(room.getRoomIdentifier());
                if (roomMood.getLights() != null && roomMood.getLights().size() > 0) {
                    result = bridge.createBeaforeCleaning(roomMood, false);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log2.error(e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collects the current state of the room's lights from each bridge into one mood, waiting one
     * second before each bridge query. The returned mood carries only the merged lights, with no
     * name or room id set here.
     */
    public synchronized LmfMood getBeforeMood(ProfileRoom room) {
        LmfMood beforeSceneMood = new LmfMood();

        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

            LmfMood roomMood = new LmfMood();
            LmfBridge bridge = getBridgeByProfile(profileBridge);

            // Bridges with no lights in this room are skipped. An unregistered bridge maps no
            // lights, so its roomMood stays empty and it is not queried.
            if (profileBridge.getLightsForRoom(room.getRoomIdentifier()) != null && profileBridge.getLightsForRoom(room.getRoomIdentifier()).size() > 0) {

                roomMood.setName("before_cleaning");
                for (ProfileLight profileLight : profileBridge.getLightsForRoom(room.getRoomIdentifier())) {
                    LmfLight light = getLightByProfile(profileLight, bridge);
                    if (light != null)
                        roomMood.addLight(light);
                }

                if (roomMood.getLights() != null && roomMood.getLights().size() > 0) {
                    roomMood.setRoomId(room.getRoomIdentifier());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LmfMood bridgeMood = bridge.getBeforeMood(room, roomMood);

                    // Merges the lights each bridge reports into the combined mood, in the order
                    // the paired bridges are visited.
                    beforeSceneMood.getLights().addAll(bridgeMood.getLights());
                }

            }

        }
        return beforeSceneMood;
    }

    /**
     * A paired bridge that is not registered here is skipped.
     */
    public void deleteBeforeMood(ProfileRoom room) {
        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge != null)
                bridge.deleteBeforeScene(room);
        }
    }

    /**
     * Returns the 20-byte SHA-1 digest of the UTF-8 bytes of the value. It is not encryption: the
     * mood methods use it only to derive stable scene ids.
     */
    public static byte[] encrypt(String value)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        md.update(value.getBytes("UTF-8"));
        return md.digest();
    }

    /**
     * Turns bytes into lowercase hex, two characters per byte. For example, bytes {-1, 10, 0} give
     * "ff0a00". An empty array gives "", and a null array throws NullPointerException at b.length.
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            // Masking gives the unsigned value: byte -1 becomes 255, which prints as "ff". Values
            // below 16 get a leading zero, so 10 becomes "0a" rather than "a".
            int v = b[i] & 255;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Deletes all schedules on the registered paired bridges. Unregistered ones are skipped.
     */
    public void removeAllSchedulersFromAllBridges() {
        Profile activeProfile = LmfProfileManager.getInstance().getActiveProfile();
        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();
        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            bridge.deleteAllSchedulers();
        }
    }

    /**
     * Passes the same sunrise list and API schedule object to every registered paired bridge.
     */
    public void updateAllSunriseSchedulersFromAllBridges(ArrayList<SunriseObject> sunrise, JSONObject scheduleForApi) {
        Profile activeProfile = LmfProfileManager.getInstance().getActiveProfile();
        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();
        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            bridge.updateAllSunriseSchedulers(sunrise, scheduleForApi);
        }
    }


    /**
     * Concatenates the schedules of every registered paired bridge. A bridge returning null adds
     * nothing, and with none registered the result is an empty list.
     */
    public ArrayList<ProfileScheduler> getAllSchedules() {
        ArrayList<ProfileScheduler> allSchedules = new ArrayList<>();

        Profile activeProfile = LmfProfileManager.getInstance().getActiveProfile();
        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();
        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;

            ArrayList<ProfileScheduler> profileSchedulerArrayList = bridge.getAllSchedules();

            if (profileSchedulerArrayList != null)
                allSchedules.addAll(profileSchedulerArrayList);
        }

        return allSchedules;


    }

    /**
     * Deletes the schedule on every registered paired bridge and reports one combined result,
     * using the same counting as createScheduler. The result is success if any bridge succeeded,
     * and error code 0 only if all failed or none is registered.
     */
    public void removeSchedulerFromBridge(ProfileScheduler scheduler, final ScheduleCreationListener listener) {
        Profile activeProfile = LmfSDK.getInstance().getActiveProfile();

        List<ProfileBridge> pairedBridges = activeProfile.getProfileBridges().getPairedBridges();
        final List<ProfileBridge> connectedBridges = new ArrayList<ProfileBridge>();

        for (final ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            connectedBridges.add(profileBridge);
        }

        if (connectedBridges.size() == 0) {
            if (listener != null)
                listener.onError(0, "No connected bridges found!");
            return;
        }

        // Counter and success flag shared by the per-bridge listeners. They are arrays because
        // anonymous classes can only capture effectively final locals.
        final int bridgesNr = connectedBridges.size();
        final int[] index = {0};
        final boolean[] success = new boolean[1];

        for (final ProfileBridge profileBridge : connectedBridges) {
            final LmfBridge bridge = getBridgeByProfile(profileBridge);

            ScheduleCreationListener bridgeListener = new ScheduleCreationListener() {
                @Override
                public void onCreated() {

                }

                @Override
                public void onStateUpdate() {

                }

                @Override
                public void onSuccess() {
                    index[0] += 1;
                    success[0] = true;
                    if (index[0] >= bridgesNr) {
                        if (listener != null) {
                            listener.onSuccess();
                        }

                    }
                }

                @Override
                public void onError(int code, String message) {
                    index[0] += 1;
                    if (index[0] >= bridgesNr) {
                        if (listener != null) {
                            if (success[0])
                                listener.onSuccess();
                            else
                                listener.onError(0, "Delete schedule failed!");
                        }

                    }
                }
            };
            // As in createScheduler, a TCP bridge takes its profile entry along (its two-argument
            // variant does nothing).
            if (bridge.getType() == LmfBridge.BridgeType.TCP)
                bridge.deleteScheduler(scheduler, bridgeListener, profileBridge);
            else
                bridge.deleteScheduler(scheduler, bridgeListener);


        }
    }

    /**
     * True if any registered bridge, paired or not, carries the outdated-API flag set by addBridge
     * or refreshBridgesInfo.
     */
    public boolean getOutdatedBridgesExist() {
        for (LmfBridge bridge :
                bridges) {
            if (bridge.getHasOutdatedAPI())
                return true;
        }

        return false;
    }

    /**
     * Re-reads status and API version for each registered Hue bridge, using the same 1.11
     * threshold as addBridge. A parse failure is swallowed, and the flag is only ever set to true
     * here.
     */
    public void refreshBridgesInfo() {
        for (LmfBridge bridge :
                bridges) {
            if (bridge.getType() == LmfBridge.BridgeType.PHILLIPS_HUE) {
                String apiVersion = bridge.getAPIVersion();
                // Unlike addBridge, the status is refreshed here before the version check and even
                // when no version is known.
                bridge.setStatus(bridge.getBridgeStatus());
                if (apiVersion != null && !apiVersion.isEmpty()) {
                    try {
                        String[] parameters = apiVersion.split("\\.");
                        int ApiMajorVersion = Integer.parseInt(parameters[0]);
                        int ApiMinorVersion = Integer.parseInt(parameters[1]);
                        if (ApiMajorVersion < minimumAPiVersionBig || ApiMajorVersion == minimumAPiVersionBig && ApiMinorVersion < minimumAPiVersionSmall) {
                            bridge.setHasOutdatedAPI(true);

                        }
                    } catch (Exception e) {
                    }
                } else
                    continue;
            }
        }
    }

    /**
     * Each registered paired bridge creates its own preconfigured schedules; nothing is built
     * here.
     */
    public synchronized void createPreconfiguredSchedules() {
        for (ProfileBridge profileBridge : LmfProfileManager.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;

            bridge.createPreconfiguredSchedules();

        }
    }

    /**
     * Delegates straight to the bridge, which need not be registered here.
     */
    public void startBridgeVersionUpdate(LmfBridge bridgeToUpdate) {
        bridgeToUpdate.startBridgeUpdate();
    }

    /**
     * For each configured mood, builds a one-light mood for this light in the given room, with the
     * usual title_roomId hash, and asks each registered paired bridge to drop that light from the
     * matching scene. Moods are used as configured, with no TCP swap.
     */
    public void removeLightFromScenesForRoom(ProfileLight profileLight, ProfileRoom roomToRemoveLightFrom) {
        for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            List<ConfigMood> moods = LmfConfigManager.getInstance().getMoods();
            for (ConfigMood mood :
                    moods) {

                LmfMood lmfMood = new LmfMood();
                String moodName = mood.getTitle().toLowerCase() + "_" + roomToRemoveLightFrom.getRoomIdentifier();

                byte[] enc = null;
                try {
                    enc = (encrypt(moodName));
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
                String hashStr = byteArrayToHexString(enc);

                String hashStrFinal = hashStr.substring(0, 8);
                Long moodHashLong = Long.parseLong(hashStrFinal, 16);

                lmfMood.setName(String.valueOf(moodHashLong));
                lmfMood.setId(String.valueOf(moodHashLong));
                lmfMood.setMoodName(mood.getTitle());

                // The light is looked up again for every mood, and if it does not map on this
                // bridge, every mood is skipped.
                LmfLight light = getLightByProfile(profileLight, bridge);
                if(light == null)
                    continue;
                int fixtureType = profileLight.fixtureType;
                int illuminationType = profileLight.illuminationType;
                float brightness = 0;

                String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                CustomConfigState customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), lightBridge);

                // A changed custom setting here has its brightness folded into the RGB values and
                // always switches the light on. There is no default-color tier in this method.
                if (customStateForLight != null && customStateForLight.getIsChanged()) {
                    int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                    int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                    int b = (int) customStateForLight.getAttributedColorConfig().getBlue();
                    brightness = customStateForLight.getBrightness() * mood.getGeneralBrightness();

                    LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                    LmfLightState lmfLightState = new LmfLightState(lmfColor, true);
                    lmfLightState.setLightId(light.getIdentifier());
                    light.setLightState(lmfLightState);
                    lmfMood.addLight(light);
                } else {

                    ConfigLightState configState2 = mood.getLightConfig(fixtureType, illuminationType);
                    brightness = configState2.brightness * mood.getGeneralBrightness();

                    int r = configState2.r;
                    int g = configState2.g;
                    int b = configState2.b;

                    LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                    LmfLightState lmfLightState = new LmfLightState(lmfColor, configState2.on);
                    lmfLightState.setLightId(light.getIdentifier());
                    light.setLightState(lmfLightState);

                    lmfMood.addLight(light);


                }
                Log2.debug("Bridge Manager: " + lmfMood.getMoodName() + lmfMood.getId());

                lmfMood.setRoomId(roomToRemoveLightFrom.getRoomIdentifier());

                bridge.removeLightFromScene(lmfMood);
            }

        }

    }

    /**
     * Rebuilds the scene cache on each registered paired TCP bridge, passing the flag through as
     * the first argument. Other bridge types are skipped.
     */
    public void refreshSchedulesCache(boolean alarm) {
        for (ProfileBridge profileBridge : LmfProfileManager.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge != null && bridge.getType() == LmfBridge.BridgeType.TCP)
                ((LmfTcpBridge) bridge).createSceneCache(alarm, false);
        }

    }

    /**
     * True if any registered paired TCP bridge reports an intersection. Every bridge is asked,
     * because the loop does not stop at the first hit.
     */
    public boolean checkIfProfileBulbsIntersectionExists() {
        boolean result = false;

        for (ProfileBridge profileBridge : LmfProfileManager.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {

            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge != null && bridge.getType() == LmfBridge.BridgeType.TCP) {

                if(((LmfTcpBridge) bridge).profileBulbsIntersectionExists())
                    result = true;
            }
        }
        return result;
    }

    /**
     * Removes earlier profiles' scenes on every registered TCP bridge, whether or not the active
     * profile pairs it.
     */
    public void removeScenesFromPreviousProfile() {
        for (LmfBridge lmfBridge : getBridges()) {
            if(lmfBridge instanceof LmfTcpBridge)
                ((LmfTcpBridge) lmfBridge).removeScenesFromPreviousProfile();
        }
    }

    /**
     * Builds and resets the room's mood on each registered paired bridge in the same way as
     * resetMood. It uses the same hashed name, the same three tiers and the same off-at-zero rule,
     * but sets no color temperature in any tier.
     */
    public synchronized void resetAllRoomsCorrespondingToRoom(String moodName, ProfileRoom room) {
        List<ProfileBridge> pairedBridges = LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges();
        for (ProfileBridge profileBridge : pairedBridges) {
            LmfBridge bridge = getBridgeByProfile(profileBridge);
            if (bridge == null)
                continue;
            LmfMood mood = new LmfMood();
            String moodRoomName = moodName.toLowerCase() + "_" + room.getRoomIdentifier();

            byte[] enc = null;
            try {
                enc = (LmfBridgeManager.encrypt(moodRoomName));
            } catch (Exception e) {
                Log2.error(e.toString());
            }
            String hashStr = LmfBridgeManager.byteArrayToHexString(enc);

            String hashStrFinal = hashStr.substring(0, 8);
            Long moodHashLong = Long.parseLong(hashStrFinal, 16);

            mood.setName(String.valueOf(moodHashLong));
            mood.setId(String.valueOf(moodHashLong));
            mood.setMoodName(moodName);
            List<ProfileLight> lights = profileBridge.getLightsForRoom(room.getRoomIdentifier());
            for (ProfileLight profileLight : lights) {
                LmfLight light = getLightByProfile(profileLight, bridge);
                if (light == null)
                    continue;
                int fixtureType = profileLight.fixtureType;
                int illuminationType = profileLight.illuminationType;
                float brightness = 0;


                String lightBridge = profileLight.identifier + "@" + profileLight.getBridgeMac();
                CustomConfigState customStateForLight = LmfCustomSettingsManager.getInstance().getConfigStateForLight(moodName.toLowerCase(), lightBridge);

                if (customStateForLight != null) {
                    int r = (int) customStateForLight.getAttributedColorConfig().getRed();
                    int g = (int) customStateForLight.getAttributedColorConfig().getGreen();
                    int b = (int) customStateForLight.getAttributedColorConfig().getBlue();
                    // As in resetMood, the custom brightness is used as stored, without the mood's
                    // general brightness.
                    brightness = customStateForLight.getBrightness();

                    LmfColor lmfColor = new LmfColor(r, g, b);
                    lmfColor.setFloatBrightness(brightness);
                    LmfLightState lmfLightState;

                    if (brightness == 0)
                        lmfLightState = new LmfLightState(lmfColor, false);
                    else
                        lmfLightState = new LmfLightState(lmfColor, true);
                    lmfLightState.setLightId(light.getIdentifier());
                    light.setLightState(lmfLightState);
                    mood.addLight(light);

                } else {
                    DefaultConfigState configState = LmfDefaultColorsManager.getInstance().getConfigStateForLight(moodName, lightBridge);
                    if (configState != null) {
                        int r = (int) configState.getAttributedColorConfig().getRed();
                        int g = (int) configState.getAttributedColorConfig().getGreen();
                        int b = (int) configState.getAttributedColorConfig().getBlue();


                        ConfigMood configMood = LmfConfigManager.getInstance().getMoodByName(moodName);
                        brightness = configState.getBrightness() * configMood.getGeneralBrightness();

                        LmfColor lmfColor = new LmfColor(r, g, b);
                        lmfColor.setFloatBrightness(brightness);
                        LmfLightState lmfLightState;

                        if (brightness == 0)
                            lmfLightState = new LmfLightState(lmfColor, false);
                        else
                            lmfLightState = new LmfLightState(lmfColor, true);

                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);
                        mood.addLight(light);
                    } else {
                        ConfigMood configMood = LmfConfigManager.getInstance().getMoodByName(moodName);
                        ConfigLightState configLightState = configMood.getLightConfig(fixtureType, illuminationType);
                        brightness = configLightState.brightness * configMood.getGeneralBrightness();
                        int r = configLightState.r;
                        int g = configLightState.g;
                        int b = configLightState.b;

                        LmfColor lmfColor = new LmfColor((int) (r * brightness), (int) (g * brightness), (int) (b * brightness));
                        LmfLightState lmfLightState;

                        if (brightness == 0)
                            lmfLightState = new LmfLightState(lmfColor, false);
                        else
                            lmfLightState = new LmfLightState(lmfColor, configLightState.on);


                        lmfLightState.setLightId(light.getIdentifier());
                        light.setLightState(lmfLightState);

                        mood.addLight(light);
                    }

                }
            }

            mood.setRoomId(room.getRoomIdentifier());
            bridge.resetMood(mood, room);

        }
    }

    /**
     * Rebuilds one group on every paired bridge from a group id. A room match rebuilds that room's
     * group, and otherwise an id related to Profile.ALL_ROOM_ID rebuilds the all-rooms group. A
     * _CLR or _TNB suffix limits the group to color or tunable-white lights.
     */
    public void refreshGroup(String roomIdentifier) {
        boolean isRoomIdentifierAll = true;

        List<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();
        for (ProfileRoom room : rooms) {
            // && binds tighter than ||. A room qualifies when its id contains the given id, or the
            // given id contains the room's id, as long as ALL_ROOM_ID is not involved. For
            // example, "R1_CLR" matches room "R1". Because this is substring matching, several
            // rooms can qualify and each is rebuilt.
            if(room.getRoomIdentifier().contains(roomIdentifier) && !Profile.ALL_ROOM_ID.contains(roomIdentifier) || (roomIdentifier.contains(room.getRoomIdentifier()) && !roomIdentifier.contains(Profile.ALL_ROOM_ID))){
                isRoomIdentifierAll = false;
                for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
                    LmfMood roomMood = new LmfMood();

                    // The suffix is taken from the requested id, so "R1_CLR" rebuilds "R1" +
                    // "_CLR" with color lights only.
                    if (roomIdentifier.contains("_CLR")) {
                        roomMood.setId(room.getRoomIdentifier().concat("_CLR"));
                    } else {
                        if (roomIdentifier.contains("_TNB")) {
                            roomMood.setId(room.getRoomIdentifier().concat("_TNB"));
                        } else {
                            roomMood.setId(room.getRoomIdentifier());
                        }
                    }
                    roomMood.setName(room.getRoomName());
                    roomMood.setMoodName("none");

                    LmfBridge bridge = getBridgeByProfile(profileBridge);

                    for (ProfileLight light : profileBridge.getLights()) {//for all the bulbs in the bridge
                        if (light.getRoomIdentifier().equalsIgnoreCase(room.getRoomIdentifier())) {//if the bulb is in the current room
                            LmfLight lmfLight = getLightByProfile(light, bridge);//for every bulb in the room, get its parameters

                            if (lmfLight == null)
                                continue;

                            if (roomIdentifier.contains("_CLR")) {
                                if (lmfLight.getLightType().equals(LmfLight.LightType.COLOR)) {
                                    roomMood.addLight(lmfLight);//put the bulb in the rooms group
                                }
                            } else {
                                if (roomIdentifier.contains("_TNB")) {

                                    if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                                        roomMood.addLight(lmfLight);//put the bulb in the rooms group
                                    }

                                } else {

                                    roomMood.addLight(lmfLight);//put the bulb in the rooms group

                                }
                            }
                        }
                    }

                    if (roomMood.getLights().size() > 0) {
                        bridge.createGroupsOnBridge(roomMood, room);//create the group of bulbs for the current room, on the current bridge
                    }

                }
            }
        }

        // The all-rooms group is rebuilt only when no single room matched the id.
        if(isRoomIdentifierAll && (Profile.ALL_ROOM_ID.contains(roomIdentifier) || roomIdentifier.contains(Profile.ALL_ROOM_ID))) {
            for (ProfileBridge profileBridge : LmfSDK.getInstance().getActiveProfile().getProfileBridges().getPairedBridges()) {
                LmfBridge bridge = getBridgeByProfile(profileBridge);
                LmfMood allRooms = new LmfMood();
                if (roomIdentifier.contains("_CLR")) {
                    allRooms.setId(Profile.ALL_ROOM_ID.concat("_CLR"));
                } else {
                    if (roomIdentifier.contains("_TNB")) {
                        allRooms.setId(Profile.ALL_ROOM_ID.concat("_TNB"));
                    } else {
                        allRooms.setId(Profile.ALL_ROOM_ID);
                    }
                }

                allRooms.setMoodName("none");

                for (ProfileLight light : profileBridge.getLights()) {//for all the bulbs in the bridge
                    LmfLight lmfLight = getLightByProfile(light, bridge);//for every bulb in the room, get its parameters
                    if (lmfLight == null)
                        continue;

                    if (roomIdentifier.contains("_CLR")) {
                        if (lmfLight.getLightType().equals(LmfLight.LightType.COLOR)) {
                            allRooms.addLight(lmfLight);//put the bulb in the rooms group
                        }
                    } else {
                        if (roomIdentifier.contains("_TNB")) {
                            if (lmfLight.getLightType().equals(LmfLight.LightType.TUNABLE_WHITE)) {
                                allRooms.addLight(lmfLight);//put the bulb in the rooms group
                            }
                        } else {
                            allRooms.addLight(lmfLight);//put the bulb in the rooms group
                        }
                    }
                }

                if (allRooms.getLights().size() > 0) {
                    bridge.createGroupsOnBridge(allRooms, LmfRoomManager.getInstance().getRoomByIdentifier(Profile.ALL_ROOM_ID));
                }
            }
        }
    }

    public void createGropusOnBridge(ProfileRoom mainRoom) {

    }


    /**
     * Implemented by code that stores a bridge's credentials. addBridge calls it for every
     * listener each time a bridge is added, after the bridge's lights are loaded.
     */
    public interface AuthenticationPersistenceListener {
        void persistAuthentication(LmfBridge bridge);
    }



}
