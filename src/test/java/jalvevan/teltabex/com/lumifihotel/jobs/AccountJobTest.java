/*
 * Drives the app through its account screens and checks what the drawer offers afterwards. A wrong
 * login followed by a right one on the stored Hue profile must add the permission rows. A logout
 * must undo a login kept in preferences and the permissions file. The two project-request buttons
 * must each start a view intent for a web page. Each test starts from AppTest's fresh state, waits
 * for screens while the main looper runs, and judges the outcome from drawer rows, dialog texts,
 * default preferences and the intents the activity started.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jalvevan.teltabex.com.lumifihotel.fragments.LoginFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, logout, the project-request link. */
public class AccountJobTest extends AppTest {

    @Test
    public void loginBringsTheUsersPermissionsToTheDrawer() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        // The check runs before any login, so the permission rows must be absent while logged out.
        assertFalse(drawerRows().contains("SCHEDULE MANAGER"));
        openDrawerRow("LOGIN");
        waitForScreen(LoginFragment.class, 3);

        // The server's reply arrives off the main thread, so the toast is polled. A failed login
        // must leave the login screen up and logged_in unset.
        logIn("manager@grandhotel.example", "wrong");
        waitUntil(() -> "Username and/or password incorrect!".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(prefs().getBoolean("logged_in", false));

        logIn("manager@grandhotel.example", "Lights-2024");
        waitForScreen(MoodSwitcherFragment.class, 10);
        assertTrue(prefs().getBoolean("logged_in", false));
        List<String> rows = drawerRows();
        // Every row here depends on the login's permissions, and the failure message lists all
        // rows so a missing one is easy to spot.
        for (String row : new String[]{"EDIT LIGHT", "SCHEDULE MANAGER", "SCHEDULES LIST", "SUNRISE SCHEDULE",
                "SLEEP TIMER", "MANAGE KIOSK MODE", "RESET TO DEFAULTS", "LOGOUT"}) {
            assertTrue(row + " in " + rows, rows.contains(row));
        }
    }

    @Test
    public void logoutTakesTheLoginsPermissionsAway() throws Exception {
        // a login kept from an earlier run of the app
        prefs().edit().putBoolean("logged_in", true).commit();
        // Writing the permissions before launch lets the app start with the schedule and kiosk
        // permissions already granted, without a login on screen.
        LmfPermissionsManager.getInstance().storeSuperPermissions(RuntimeEnvironment.getApplication(), "[{\"project_name\":\"seaside\",\"permissions\":[{\"key\":\"connected_schedule\",\"value\":true},"
                + "{\"key\":\"kiosk_mode\",\"value\":true}]}]");
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        waitUntil(() -> drawerRows().contains("SCHEDULE MANAGER"), 5);
        openDrawerRow("SCHEDULE MANAGER");
        waitUntil(() -> !(screen() instanceof MoodSwitcherFragment), 5);
        // Kept so the test can prove that logout replaces this permitted screen instead of leaving
        // it shown.
        Fragment permitted = screen();

        openDrawerRow("LOGOUT");
        assertTrue(dialogTexts().contains("Are you sure you want to logout?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(MoodSwitcherFragment.class, 5);
        assertFalse(screen() == permitted);
        List<String> rows = drawerRows();
        assertFalse(rows.contains("SCHEDULE MANAGER"));
        assertFalse(rows.contains("MANAGE KIOSK MODE"));
        assertTrue(rows.contains("LOGIN"));
        assertFalse(prefs().getBoolean("logged_in", true));
        // Logout must clear the flag, the permissions preference and the file the manager wrote,
        // so the permissions are gone from storage and not only from the drawer.
        assertFalse(prefs().getBoolean("has_super_permissions", true));
        assertFalse(new File(activity.getFilesDir(), "super_permissions_dir/super_permissions").exists());
    }

    @Test
    public void projectRequestLinksOpenTheRequestPage() throws Exception {
        // No profile is stored, so the app opens on its splash screen with Explore.
        launch();
        waitUntil(() -> texts().contains("Explore"), 5);
        click("Explore");
        waitForScreen(MoodSwitcherFragment.class, 20);
        waitUntil(() -> texts().contains("Request a project"), 5);
        click("Request a project");
        // startedView takes the next started intent off the queue, so each check consumes exactly
        // one; a missing intent gives null and fails the comparison.
        assertEquals(view("http://admin.brightway.example/#/project-request"), startedView());
        assertFalse(texts().contains("Request a project"));

        openDrawerRow("LOGIN");
        waitForScreen(LoginFragment.class, 3);
        // The login screen's button leads to a different request page than the one on the mood
        // screen.
        click(R.id.req_project_button);
        assertEquals(view("http://admin.example-lighting.example/#/project-request"), startedView());
    }

    /**
     * The application's default preferences, the same store the app reads and writes.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void logIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.editText_user)).setText(user);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        click(R.id.loggin_ok_button);
    }

    private List<String> drawerRows() {
        List<String> rows = new ArrayList<>();
        LinearLayout list = activity.drawerFragment.listLayout.get();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Drawer rows without a view of that id are skipped, so only titled rows are returned.
            TextView title = list.getChildAt(i).findViewById(R.id.text);
            if (title != null) {
                rows.add(title.getText().toString());
            }
        }
        return rows;
    }

    private static String view(String url) {
        // Joining action and data lets one assertEquals compare both parts of an intent.
        return Intent.ACTION_VIEW + " " + url;
    }

    private String startedView() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }
}
