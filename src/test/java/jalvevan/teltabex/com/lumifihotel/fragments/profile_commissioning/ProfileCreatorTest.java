/*
 * Builds a commissioning state by hand, with two rooms, a linked bridge with four lights and an
 * unlinked bridge with one. It runs ProfileCreator on it with the explore template and checks the
 * profile passed to its callback. Only lights that are reachable, mapped to a room and on a linked
 * bridge end up in the profile, and only rooms that get such a light are kept. The profile id and
 * name follow set formats, and fixture, illumination and color mode are turned into numbers and
 * codes.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtetia.lib.ConfigPermissions;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile commissioning builds from the explore template: linked bridges, mapped lights, their rooms. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreatorTest {

    /**
     * The linked bridge's MAC, which is also the suffix of its light identifiers.
     */
    private static final String MAC = "00:17:88:5a:1c:02";

    @Test
    public void newProfileHoldsTheMappedReachableLightsOfLinkedBridgesInTheirRooms() throws Exception {
        CommissioningState state = new CommissioningState();
        state.getRoomEntries().add(room("r1", "BED ROOM"));
        state.getRoomEntries().add(room("r2", "KITCHEN"));
        HueBridgeEntry linked = bridge("127.0.0.2", MAC, true);
        linked.lights.add(light(MAC, "1", "Extended color light", true, "r1", "Left"));
        linked.lights.add(light(MAC, "2", "Color temperature light", true, "r1", "Right"));
        // Left without a room mapping, so it is left out of the profile.
        linked.lights.add(light(MAC, "3", "Dimmable light", true, null, null));         // not mapped
        // Mapped to r2 but not reachable, so r2 gets no light from this bridge.
        linked.lights.add(light(MAC, "4", "Dimmable light", false, "r2", "Gone"));      // unreachable
        // Not linked and not selected, so its mapped r2 light is left out too.
        HueBridgeEntry unlinked = bridge("127.0.0.9", "00:17:88:00:00:09", false);
        unlinked.lights.add(light("00:17:88:00:00:09", "1", "Dimmable light", true, "r2", "Other"));
        state.setRoomItems(new java.util.ArrayList<>(Arrays.asList(linked, unlinked)));
        // The template is the app's explore profile from its assets.
        Profile template = LmfProfileManager.getFromJSON(new String(
                Files.readAllBytes(Paths.get("src/main/assets/explore_profile.json")), StandardCharsets.UTF_8));

        CompletableFuture<Profile> built = new CompletableFuture<>();
        // ProfileCreator hands the built profile to its callback, which completes the future.
        new ProfileCreator(built::complete).createProfile(state, template, false);
        // Waits up to ten seconds for the callback.
        Profile profile = built.get(10, TimeUnit.SECONDS);

        // An "lf_" prefix and 30 characters in all.
        assertTrue(profile.getId().startsWith("lf_"));
        assertEquals(30, profile.getId().length());
        // The name is "temp_" followed by the 13 id characters after the prefix, from index 3 up
        // to 16.
        assertEquals("temp_" + profile.getId().substring(3, 16), profile.getName());
        // The template is in explore mode, but the new profile is not.
        assertFalse(profile.isExplore_mode());
        HashSet<String> keys = new HashSet<>();
        for (ConfigPermissions p : profile.getProfile_permissions()) {
            keys.add(p.getKey());
        }
        // Exactly these three permission keys, whatever the template holds.
        assertEquals(new HashSet<>(Arrays.asList("edit_bulbs", "profile_management", "manual_adjustment")), keys);

        // KITCHEN is dropped because none of its lights qualified.
        assertEquals(1, profile.getRoomsDirect().size());
        ProfileRoom room = profile.getRoomsDirect().get(0);
        assertEquals("BED ROOM", room.getRoomName());
        // Room lights are listed as "id@mac", in the order of the bridge entry's lights.
        assertEquals(Arrays.asList("1@" + MAC, "2@" + MAC), room.lights);

        // The unlinked bridge is not among the paired bridges.
        assertEquals(1, profile.getProfileBridges().getPairedBridges().size());
        ProfileBridge bridge = profile.getProfileBridges().getPairedBridges().get(0);
        assertEquals("127.0.0.2", bridge.getIp());
        // The token comes from the bridge entry's apiToken, set in bridge() as "token-" plus the
        // IP.
        assertEquals("token-127.0.0.2", bridge.getApiToken());
        assertEquals(2, bridge.getLights().size());
        ProfileLight left = bridge.getLights().get(0);
        assertEquals("Left", left.getLightName());
        assertEquals("r1", left.getRoomIdentifier());
        // The "downlight" fixture set in light() is stored as 3.
        assertEquals(3, left.fixtureType);
        // The "down_illum" illumination is stored as 2.
        assertEquals(2, left.illuminationType);
        // The extended color light gets "hs" and the color temperature light gets "ct".
        assertEquals("hs", left.colormode);
        assertEquals("ct", bridge.getLights().get(1).colormode);
    }

    private static RoomEntry room(String id, String name) {
        RoomEntry room = new RoomEntry();
        room.roomId = id;
        room.roomName = name;
        return room;
    }

    /**
     * A linked bridge is also marked selected; its token is made from its IP.
     */
    private static HueBridgeEntry bridge(String ip, String mac, boolean linked) {
        PHAccessPoint ap = new PHAccessPoint();
        ap.setIpAddress(ip);
        ap.setMacAddress(mac);
        HueBridgeEntry entry = new HueBridgeEntry(ap);
        entry.linked = linked;
        entry.selected = linked;
        entry.apiToken = "token-" + ip;
        entry.lights = new java.util.ArrayList<>();
        return entry;
    }

    /** A light as the bridge reports it, mapped on the bulbs screen when roomId is given (downlight, down). */
    private static LmfHueProfComLight light(String mac, String id, String type, boolean reachable, String roomId, String name) {
        // Every light is on, with brightness 200 and color temperature 366; only its id, type and
        // reachability vary.
        PHLight light = new PHLight();
        light.setIdentifier(id);
        light.setLightType(type);
        PHLightState state = new PHLightState();
        state.setReachable(reachable);
        state.setBrightness(200);
        state.setCt(366);
        state.setOn(true);
        light.setLastKnownLightState(state);
        LmfHueProfComLight comLight = new LmfHueProfComLight(mac, light);
        // Only lights with a roomId get a ProfCommLight and are marked configured.
        if (roomId != null) {
            comLight.profCommLight = new ProfCommLight();
            comLight.profCommLight.roomId = roomId;
            comLight.profCommLight.setName(name);
            comLight.profCommLight.setFixtureType("downlight");
            comLight.profCommLight.setIlluminationType("down_illum");
            comLight.setConfigured(true);
        }
        return comLight;
    }
}
