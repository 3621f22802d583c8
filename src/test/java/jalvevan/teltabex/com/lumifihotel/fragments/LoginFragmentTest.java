/*
 * Drives the app from its first screen through a login as a housekeeping user. It then checks that
 * the project's role settings were stored as a file and loaded as the "grandhotel" super
 * permissions, key by key, together with the project title.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evtetia.lib.ConfigPermissions;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import jalvevan.teltabex.com.lumifihotel.jobs.AppTest;

import org.junit.Test;

/** A login's project roles become that project's super permissions. */
public class LoginFragmentTest extends AppTest {

    @Test
    public void roleValuesBecomeTheProjectsSuperPermissionsKeyByKey() {
        // Starts the app, waits for the "Log in" text, and opens the login screen.
        launch();
        waitUntil(() -> texts().contains("Log in"), 5);
        click("Log in");
        waitForScreen(LoginFragment.class, 3);
        ((EditText) activity.findViewById(R.id.editText_user)).setText("housekeeping@grandhotel.example");
        ((EditText) activity.findViewById(R.id.editText_password)).setText("Clean-2024");
        // The submit button's id really is spelled "loggin".
        click(R.id.loggin_ok_button);
        // no profile connected yet: on to the profile manager, the permissions kept for the project's profile
        waitForScreen(ProfilesFragment.class, 10);
        // The permissions are also written to this file under the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "super_permissions_dir/super_permissions").isFile());

        Map<String, Boolean> granted = new TreeMap<>();
        // The permissions are stored per project, keyed by project id.
        for (ConfigPermissions p : LmfPermissionsManager.getInstance().getSuperPermissions().get("grandhotel")) {
            granted.put(p.getKey(), p.getValue());
        }
        // the housekeeping role: profile_lights {0: true, 1..3: false}, only schedule_list and sleep_timer simple
        Map<String, Boolean> expected = new TreeMap<>();
        // Every other permission key of the role must come out false.
        for (String key : new String[]{"profile_management", "allow_commission", "add_controller", "add_bulb",
                "delete_bulb", "edit_light_names", "connected_schedule", "astrological_clock",
                "numeric_light_setting_input", "profile_reset", "kiosk_mode", "project_type_ui_kit"}) {
            expected.put(key, false);
        }
        for (String key : new String[]{"manual_adjustment", "schedule_list", "sleep_timer", "project_title"}) {
            expected.put(key, true);
        }
        // Comparing whole maps means any missing, extra or differently valued key fails the test,
        // not only the ones listed.
        assertEquals(expected, granted);
        // The project title is kept apart from the boolean permissions.
        assertEquals("Grand Hotel", LmfPermissionsManager.getInstance().getProjectTitle("grandhotel"));
    }
}
