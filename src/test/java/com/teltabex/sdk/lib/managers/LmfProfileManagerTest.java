/*
 * Parses a profile JSON with one Hue bridge, one room of two lights, a permission and two kinds of
 * colour settings, and checks what getFromJSON builds from it. A further test stores the profile,
 * empties the colour managers, and shows that making the stored copy active fills
 * LmfDefaultColorsManager and LmfCustomSettingsManager again.
 */
package com.teltabex.sdk.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.DefaultConfigState;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A profile's JSON into Profile, and the stored profile read back with its colour settings. */
@RunWith(RobolectricTestRunner.class)
public class LmfProfileManagerTest {

    private static final String MAC = "00:17:88:aa:bb:cc";

    private static final String PROFILE = "{\"profile_id\":\"p1\",\"profile_name\":\"Suite 12\",\"profile_username\":\"Acme\","
            + "\"bridgemanager\":{\"pairedBridges\":["
            + "{\"name\":\"Hue\",\"type\":\"PhilipsHueBridge\",\"mac\":\"" + MAC + "\",\"apiToken\":\"tok\",\"ip\":\"127.0.0.2\",\"lights\":["
            + "{\"identifier\":\"1\",\"name\":\"Desk\",\"room\":\"r1\",\"bridgeMac\":\"" + MAC + "\"},"
            + "{\"identifier\":\"2\",\"name\":\"Bed\",\"room\":\"r1\",\"bridgeMac\":\"" + MAC + "\"}]}]},"
            + "\"rooms\":[{\"name\":\"Bedroom\",\"identifier\":\"r1\",\"lights\":[\"1\",\"2\"]}],"
            + "\"permissions\":[{\"key\":\"sleep_timer\",\"name\":\"Show sleep timer\",\"plan\":\"time\",\"value\":true}],"
            // a room-wide state in 0..1 and percent, and one light's own state, which wins over it
            + "\"custom_colorsettings\":{\"Relax\":{"
            + "\"group_r1\":{\"color\":{\"red\":1,\"green\":0.5,\"blue\":0},\"brightness\":80,\"ct\":300},"
            + "\"2@" + MAC + "\":{\"color\":{\"red\":10,\"green\":20,\"blue\":30},\"brightness\":0.5},\"general_brightness\":1}},"
            + "\"profile_custom_colors\":{\"relax\":{\"1@" + MAC + "\":{\"color\":{\"red\":200,\"green\":100,\"blue\":50},\"brightness\":0.4,\"ct\":250}}}}";

    @Before
    public void clearManagers() {
        // Both colour managers are singletons filled by setActiveProfile, so each test starts with
        // them empty.
        LmfDefaultColorsManager.getInstance().removeAll();
        LmfCustomSettingsManager.getInstance().removeAll();
    }

    @Test
    public void profileJsonIsReadWithItsBridgesPermissionsAndRoomColours() {
        Profile profile = LmfProfileManager.getFromJSON(PROFILE);

        assertEquals("p1", profile.getId());
        assertEquals("Suite 12", profile.getName());
        // The username is read in lower case, so "Acme" becomes "acme".
        assertEquals("acme", profile.getProfileUsername());
        ProfileBridge bridge = profile.getProfileBridges().getPairedBridges().get(0);
        assertEquals("127.0.0.2", bridge.getIp());
        // Both lights name room r1 in the JSON, so both are found for it.
        assertEquals(2, bridge.getLightsForRoom("r1").size());
        assertEquals("sleep_timer", profile.getProfile_permissions().get(0).getKey());
        assertTrue(profile.getProfile_permissions().get(0).getValue());

        // The mood key is lowered too, so "Relax" in the JSON is found under "relax". The room's
        // group state is spread to each of its lights, which is why the list holds one state per
        // light.
        List<DefaultConfigState> relax = profile.getDefaultSettings().get("relax");
        assertEquals(2, relax.size());
        DefaultConfigState desk = state(relax, "1@" + MAC);
        // The group state is given in 0..1 and in percent: red 1 × 255 = 255, green 0.5 × 255 =
        // 127.5, and brightness 80 becomes 0.8; its ct of 300 passes through unchanged.
        assertEquals(255f, desk.getAttributedColorConfig().getRed(), 0.01f);
        assertEquals(127.5f, desk.getAttributedColorConfig().getGreen(), 0.01f);
        assertEquals(0.8f, desk.getBrightness(), 0.001f);
        assertEquals(300, desk.getCT());
        DefaultConfigState bed = state(relax, "2@" + MAC);
        // The light's own state replaces the room's: red 10 and brightness 0.5 are kept as
        // written, and with no ct given it gets 153 rather than the room's 300.
        assertEquals(10f, bed.getAttributedColorConfig().getRed(), 0.01f);
        assertEquals(0.5f, bed.getBrightness(), 0.001f);
        assertEquals(153, bed.getCT());
    }

    @Test
    public void repeatedBridgesAndBridgesWithoutAColonMacAreDropped() {
        String json = "{\"profile_id\":\"p2\",\"bridgemanager\":{\"pairedBridges\":["
                + "{\"type\":\"PhilipsHueBridge\",\"mac\":\"00:17:88:ff:fe:aa:bb:cc\",\"ip\":\"127.0.0.2\"},"
                + "{\"type\":\"PhilipsHueBridge\",\"mac\":\"00:17:88:AA:BB:CC\",\"ip\":\"127.0.0.2\"},"
                + "{\"type\":\"GreenwaveBridge\",\"mac\":\"001788aabbdd\",\"ip\":\"127.0.0.3\"},"
                + "{\"type\":\"GreenwaveBridge\",\"mac\":\"00:17:88:aa:bb:dd\",\"ip\":\"127.0.0.3\"}]}}";

        List<ProfileBridge> bridges = LmfProfileManager.getFromJSON(json).getProfileBridges().getPairedBridges();

        // Only the first and last entries survive: the second repeats the first's type and ip, and
        // the third's mac has no colons.
        assertEquals(2, bridges.size());
        assertEquals("00:17:88:ff:fe:aa:bb:cc", bridges.get(0).getMac());
        assertEquals("00:17:88:aa:bb:dd", bridges.get(1).getMac());
    }

    @Test
    public void storedProfileKeepsDefaultAndCustomColours() {
        Context context = RuntimeEnvironment.getApplication();
        LmfProfileManager manager = LmfProfileManager.getInstance();
        manager.setActiveProfile(LmfProfileManager.getFromJSON(PROFILE));
        // Writes the profile through the Robolectric application context, then empties the
        // managers so that only the stored copy can refill them.
        manager.storeProfile(context, manager.getActiveProfile());
        clearManagers();

        manager.setActiveProfile(manager.getStoredProfiles(context).get(0));

        // Default colours are looked up here with "Relax" and hold the same scaled values as the
        // parsed profile; the custom lookup below uses "relax".
        DefaultConfigState desk = LmfDefaultColorsManager.getInstance().getConfigStateForLight("Relax", "1@" + MAC);
        assertEquals(255f, desk.getAttributedColorConfig().getRed(), 0.01f);
        assertEquals(127.5f, desk.getAttributedColorConfig().getGreen(), 0.01f);
        assertEquals(0.8f, desk.getBrightness(), 0.001f);
        assertEquals(300, desk.getCT());
        CustomConfigState custom = LmfCustomSettingsManager.getInstance().getConfigStateForLight("relax", "1@" + MAC);
        // Custom colours keep their values as given, with no 0..1 scaling.
        assertEquals(200f, custom.getAttributedColorConfig().getRed(), 0.01f);
        assertEquals(50f, custom.getAttributedColorConfig().getBlue(), 0.01f);
        assertEquals(0.4f, custom.getBrightness(), 0.001f);
        assertEquals(250, custom.getCT());
    }

    /**
     * Finds a state by its entity id, "<light identifier>@<bridge mac>", and fails the test when
     * none matches.
     */
    private static DefaultConfigState state(List<DefaultConfigState> states, String entityId) {
        for (DefaultConfigState state : states) {
            if (state.getEntityId().equals(entityId)) {
                return state;
            }
        }
        throw new AssertionError("no state for " + entityId);
    }
}
