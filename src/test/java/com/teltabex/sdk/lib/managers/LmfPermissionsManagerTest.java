/*
 * Uses the shared LmfPermissionsManager and LmfProfileManager singletons. Before each test the
 * super permissions are emptied and a profile with username acme is made active, granting
 * sleep_timer and denying kiosk_mode. The first test reads checks from that profile alone. The
 * second adds super permissions and shows that, for the profile's own project, they replace the
 * profile's values.
 */
package com.teltabex.sdk.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtetia.lib.ConfigPermissions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feature checks from the profile's permissions, and a login's super permissions over them. */
@RunWith(RobolectricTestRunner.class)
public class LmfPermissionsManagerTest {

    private final LmfPermissionsManager permissions = LmfPermissionsManager.getInstance();

    @Before
    public void activateProfile() {
        // The manager is a singleton, so super permissions added in one test would otherwise carry
        // into the next.
        permissions.clearSuperPermissions();
        LmfProfileManager.getInstance().setActiveProfile(LmfProfileManager.getFromJSON(
                "{\"profile_id\":\"p1\",\"profile_username\":\"acme\",\"bridgemanager\":{\"pairedBridges\":[]},"
                        + "\"permissions\":[{\"key\":\"sleep_timer\",\"name\":\"Sleep timer\",\"plan\":\"time\",\"value\":true},"
                        + "{\"key\":\"kiosk_mode\",\"value\":false}]}"));
    }

    @Test
    public void profilePermissionGrantsOnlyAKeyWhoseValueIsTrue() {
        assertTrue(permissions.showTimer());
        assertTrue(permissions.showWakeup());
        assertFalse(permissions.showKioskModeMenu());
        // The profile has no schedule key, so the schedule list stays hidden.
        assertFalse(permissions.showScheduleList());
    }

    @Test
    public void superPermissionsOfTheProfilesProjectDecideAlone() {
        // as the login stores a role's permissions
        permissions.addSuperPermissions("acme", superSet("[{\"key\":\"kiosk_mode\",\"value\":true},"
                + "{\"key\":\"sleep_timer\",\"value\":false},{\"key\":\"project_title\",\"name\":\"Acme Hotel\",\"value\":true}]"));

        assertFalse(permissions.showTimer());
        assertTrue(permissions.showKioskModeMenu());
        assertEquals("Acme Hotel", permissions.getProjectTitle("acme"));
        // The profile manager stays hidden while only the profile's own project has super
        // permissions; adding an entry for a second project, even an empty one, turns it on.
        assertFalse(permissions.showProfileManager());

        permissions.addSuperPermissions("other", superSet("[]"));
        assertTrue(permissions.showProfileManager());
    }

    /**
     * Gson needs the TypeToken to know the set's element type, which erasure would otherwise hide.
     */
    private static HashSet<ConfigPermissions> superSet(String json) {
        return new Gson().fromJson(json, new TypeToken<HashSet<ConfigPermissions>>() {
        }.getType());
    }
}
