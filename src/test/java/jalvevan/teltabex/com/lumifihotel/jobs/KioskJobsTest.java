/*
 * Drives kiosk mode under Robolectric through the screen toggle, the kiosk home activity, the boot
 * broadcast and the watchdog service. Kiosk state is the "kiosk_mode" boolean in the default
 * shared preferences: setKioskMode writes it before a launch, and kioskMode reads it back after
 * the toggle. homeState reports whether the TeltabexHomeActivity component is enabled, and
 * overlays lists the views held by the shadow window manager. Started activities and services are
 * read from the application shadow, and each getNextStartedActivity call consumes one recorded
 * intent, so the order of these calls matters.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;

import java.util.Collections;

import jalvevan.teltabex.com.lumifihotel.LauncherActivity;
import jalvevan.teltabex.com.lumifihotel.TeltabexHomeActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.KioskModeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskService;
import jalvevan.teltabex.com.lumifihotel.kiosk.TouchBlockerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Kiosk mode on/off, the kiosk home, the start receiver at boot, the kiosk watchdog. */
public class KioskJobsTest extends AppTest {

    /**
     * A single application instance, so that the preferences, package manager and shadows used by
     * the helpers all refer to the same state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default handler as it was before each test, put back after the test.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void keepCrashHandler() {
        // the kiosk home installs a process-wide crash handler that exits; the JVM keeps it after the test
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreCrashHandler() {
        // Without this restore, an uncaught exception in a later test in the same JVM would reach
        // the kiosk home's handler, which exits.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void kioskModeGoesOnAfterThePasswordCheckAndOffFromTheKioskHome() throws Exception {
        // Reports the draw-over-other-apps permission as granted for this test only.
        ShadowSettings.setCanDrawOverlays(true);
        launch(Stored.HARBOR);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("MANAGE KIOSK MODE");
        waitForScreen(KioskModeFragment.class, 5);
        checkPassword("Lights-2023");
        // A wrong password must produce the error toast and leave the toggle hidden;
        // assertNotEquals accepts either INVISIBLE or GONE.
        waitUntil(() -> "Incorrect credentials!".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.toggle_wrapper).getVisibility());

        switchKiosk();
        assertTrue(kioskMode());
        // Turning kiosk mode on restarts through LauncherActivity and passes the toast text as the
        // "toast_message" extra.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Switching to kiosk mode!", restart.getStringExtra("toast_message"));

        // The current activity is paused and stopped before relaunching; with kiosk mode now on,
        // the launch must land in TeltabexHomeActivity.
        controller.pause().stop();
        assertTrue(launch() instanceof TeltabexHomeActivity);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("MANAGE KIOSK MODE");
        waitForScreen(KioskModeFragment.class, 5);
        switchKiosk();
        assertFalse(kioskMode());
        // Turning kiosk mode off from the kiosk home finishes that activity and disables its
        // component.
        assertTrue(activity.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState());
        assertEquals("Switching to non-kiosk mode!", shadowOf(app).getNextStartedActivity().getStringExtra("toast_message"));
    }

    @Test
    public void kioskHomeBlocksTheStatusBarAndKeepsTheMoodScreenOnBack() throws Exception {
        // The flag must be stored before launch so that the first activity started is the kiosk
        // home.
        setKioskMode();
        assertTrue(launch(Stored.HUE) instanceof TeltabexHomeActivity);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState());
        // The kiosk home adds a TouchBlockerView to the window manager and sets the
        // dismiss-keyguard window flag.
        assertTrue(overlays().stream().anyMatch(v -> v instanceof TouchBlockerView));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        waitForScreen(MoodSwitcherFragment.class, 20);

        // On the mood screen, Back must neither change the screen nor finish the activity.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof MoodSwitcherFragment);
        assertFalse(activity.isFinishing());
        // Destroying the home must remove the touch blocker, so that no overlay outlives the
        // activity.
        controller.pause().stop().destroy();
        assertFalse(overlays().stream().anyMatch(v -> v instanceof TouchBlockerView));
    }

    @Test
    public void bootSetsUpTheSdkAndStartsTheLauncherInKioskMode() {
        setKioskMode();
        // The boot broadcast must set up the SDK and start the launcher.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(LmfSDK.getInstance().setupComplete);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        // The launcher is started from a receiver rather than an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void watchdogStartedByTheKioskHomeBringsTheAppBackOverAnotherApp() throws Exception {
        setKioskMode();
        launch(Stored.HUE);
        // The intent the kiosk home used to start the watchdog is reused below to build the
        // service, so the service runs with exactly what the home sent.
        Intent watchdog = shadowOf(app).getNextStartedService();
        assertEquals(KioskService.class.getName(), watchdog.getComponent().getClassName());
        // Cleared so that the only launch seen afterwards comes from the watchdog.
        shadowOf(app).clearNextStartedActivities();

        // Makes the system Settings screen the top task, so that the watchdog finds another app in
        // the foreground.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // startCommand is called with flags 0 and start id 1.
        ServiceController<KioskService> service = Robolectric.buildService(KioskService.class, watchdog).create()
                .startCommand(0, 1);
        try {
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
            assertEquals(LauncherActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Destroyed in finally so that the watchdog stops even when the assertion fails.
            service.destroy();
        }
    }

    /**
     * Fills a fixed username and the given password, then presses OK.
     */
    private void checkPassword(String password) {
        ((EditText) activity.findViewById(R.id.edit_username)).setText("manager@grandhotel.example");
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        click(R.id.ok_button);
    }

    /** Right password, then the toggle and the confirmation's Yes. */
    private void switchKiosk() {
        checkPassword("Lights-2024");
        // The toggle becomes visible only after a correct password, so the test waits for it
        // before clicking.
        waitUntil(() -> activity.findViewById(R.id.toggle_wrapper).getVisibility() == View.VISIBLE, 10);
        click(R.id.toggleButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button queued, so that callers can assert the result
        // straight away.
        idle();
    }

    private void setKioskMode() {
        // commit writes synchronously, so the flag is on disk before the next launch or broadcast
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("kiosk_mode", true).commit();
    }

    private boolean kioskMode() {
        // A missing key reads as false, which means kiosk mode is off.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("kiosk_mode", false);
    }

    private int homeState() {
        // An untouched component reports COMPONENT_ENABLED_STATE_DEFAULT, so the tests compare
        // against ENABLED or DISABLED explicitly.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, TeltabexHomeActivity.class));
    }

    private java.util.List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }
}
