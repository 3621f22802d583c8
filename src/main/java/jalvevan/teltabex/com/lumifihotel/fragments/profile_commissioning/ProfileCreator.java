/*
 * Builds a commissioning profile on a background thread and hands it to a presenter. createProfile
 * waits one second and has the state fill in its rooms. For a new profile it also sets a
 * time-based name, a padded id and a fixed permission list. It then attaches the state's rooms and
 * turns each commissionable bridge entry, with its configured reachable lights, into bridge and
 * light records. Rooms are linked to lights before removeEmptyRooms runs, and the result goes to
 * onProfileChosen. gatherLights separately collects reachable lights from bridge entries that are
 * enabled, selected and linked.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning;

import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.evtetia.lib.ConfigPermissions;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileBridgeList;
import com.evtetia.lib.ProfileLight;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.ProfileChooserListener;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProfileCreator {
    private ProfileChooserListener presenter;

    public ProfileCreator(ProfileChooserListener presenter) {
        this.presenter = presenter;
    }

    /**
     * When existing is true, the profile keeps its name, id, permissions and stage flag, and only
     * its rooms and bridges are rebuilt. onProfileChosen is called on the new worker thread, not
     * on the caller's thread.
     */
    public void createProfile(final CommissioningState state, final Profile profile, final boolean existing) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The pause of one second comes before the state is read; an interrupt only prints
                // its stack trace, and the work goes on.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                state.populateRooms();
                if (!existing) {
                    String id = "", name = "";
                    // Name and id share one millisecond timestamp: 13 digits give an id of lf_
                    // plus 13 digits, which is 16 characters, so 14 random alphanumerics are added
                    // to reach 30.
                    Long tsLong = Calendar.getInstance().getTimeInMillis();
                    name = "temp_" + tsLong;
                    id = "lf_" + tsLong;
                    Log2.error("created profile id bef=" + id);
                    // pad the id with random characters up to 30 characters
                    id = id + CommonUtils.randomAlphanumeric(30 - id.length());
                    Log2.error("created profile id=" + id);
                    Log2.error("profileid lenght=" + id);
                    profile.setExplore_mode(false);
                    profile.setName(name);
                    profile.setID(id);
                    profile.setCustomColorSettings(null);
                    profile.setDefaultColorSettings(null);
                    // Each permission is a key set to true, stored in the order it is added.
                    ArrayList<ConfigPermissions> mProfilePermission = new ArrayList<ConfigPermissions>();
                    ConfigPermissions permission1 = new ConfigPermissions();
                    permission1.setKey("edit_bulbs");
                    permission1.setValue(true);
                    mProfilePermission.add(permission1);
                    ConfigPermissions permission2 = new ConfigPermissions();
                    permission2.setKey("profile_management");
                    permission2.setValue(true);
                    mProfilePermission.add(permission2);
                    ConfigPermissions permission3 = new ConfigPermissions();
                    permission3.setKey("manual_adjustment");
                    permission3.setValue(true);
                    mProfilePermission.add(permission3);
                    ConfigPermissions permission4 = new ConfigPermissions();
                    permission4.setKey("profile_management");
                    permission4.setValue(true);
                    mProfilePermission.add(permission4);
                    profile.setProfile_permissions(mProfilePermission);
                }
                // Rooms come from populateRooms above; the bridge loop below then adds lights to
                // them by room id.
                profile.setRooms(state.getProfileRooms());
                ProfileBridgeList profileBridgeList = new ProfileBridgeList();
                List<ProfileBridge> bridges = new ArrayList<>();
                // One bridge record is made for each commissionable entry, with the MAC, IP and
                // API token taken from the entry and a fixed type and name.
                for (HueBridgeEntry entry : state.getCommissionableRooms()) {
                    ProfileBridge bridge = new ProfileBridge();
                    bridge.setUserEnabled(true);
                    bridge.setType("PhilipsHueBridge");
                    bridge.setMac(entry.accessPoint.getMacAddress());
                    bridge.setIp(entry.accessPoint.getIpAddress());
                    bridge.setName("Philips Hue Bridge");
                    bridge.setApiToken(entry.apiToken);
                    List<ProfileLight> lights = new ArrayList<>();
                    for (LmfHueProfComLight profCommLight : entry.getReachableLights()) {
                        // Only reachable lights marked as configured become profile lights; the
                        // bridge record is still added even if none qualify, with an empty light
                        // list.
                        if (profCommLight.isConfigured()) {
                            ProfileLight light = new ProfileLight(profCommLight.profCommLight.illuminationType, profCommLight.profCommLight.fixtureType, profCommLight.profCommLight.name);
                            light.setBridgeMac(bridge.getMac());
                            light.setIdentifier(profCommLight.getBulbIdentifier());
                            light.setType("PhilipsHueLight");
                            // A light type string that contains color, in any letter case, gets
                            // mode hs; every other type gets ct. setLightTypeFromColorMode is
                            // called only after the mode is set.
                            if (profCommLight.getLightTypeAsString().toLowerCase().contains("color"))
                                light.setColormode("hs");
                            else
                                light.setColormode("ct");
                            light.setLightTypeFromColorMode();
                            light.setRoom(profCommLight.profCommLight.getRoomId());
                            // The room stores the value of getIdAndBridgeMac, which is read after
                            // setBridgeMac and setIdentifier have run above.
                            profile.addLightToRoom(profCommLight.profCommLight.getRoomId(), light.getIdAndBridgeMac());
                            lights.add(light);
                        }
                    }
                    bridge.setLights(lights);
                    bridges.add(bridge);
                }
                // Runs only after every light has been added to its room, so it sees the final
                // room contents.
                profile.removeEmptyRooms();
                profileBridgeList.setPairedBridges(bridges);
                profile.setProfileBridges(profileBridgeList);
                if (!existing) {
                    profile.setIsStage(false);
                }
                presenter.onProfileChosen(profile);
            }
        }).start();
    }

    /**
     * Only entries that are enabled, selected and linked at once contribute; lights from several
     * bridges are joined in input order, and an empty list is returned when nothing qualifies.
     */
    public ArrayList<LmfHueProfComLight> gatherLights(ArrayList<HueBridgeEntry> bridgeEntries) {
        ArrayList<LmfHueProfComLight> lights = new ArrayList<>();
        if (bridgeEntries.size() > 0) {
            for (HueBridgeEntry entry : bridgeEntries) {
                if (entry.enabled && entry.selected && entry.linked) {
                    lights.addAll(entry.getReachableLights());
                }
            }
        }
        return lights;
    }

    public void release() {

    }
}
