package jalvevan.teltabex.com.lumifihotel.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.LauncherActivity;
import jalvevan.teltabex.com.lumifihotel.TeltabexHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Kiosk state: the stored kiosk_mode flag, the restarts that switch it, and the kiosk home's enabled state. */
@RunWith(RobolectricTestRunner.class)
public class KioskStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchingOnStoresTheModeAndRestartsOnlyWhenItChanges() {
        assertFalse(KioskUtils.isKioskModeEnabled(app));
        // Asking for the mode already stored counts as no change: the call returns false and
        // starts nothing.
        assertFalse(KioskUtils.setKioskMode(app, false, null));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(KioskUtils.setKioskMode(app, true, null));
        assertTrue(KioskUtils.isKioskModeEnabled(app));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        // assertEquals on the whole flag word means no flag other than these two may be set on the
        // restart intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
        assertEquals("Switching to kiosk mode!", restart.getStringExtra("toast_message"));

        // A second switch to the same mode must not restart again, so a repeated call is harmless.
        assertFalse(KioskUtils.setKioskMode(app, true, null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchingOffDisablesTheKioskHomeAndRestarts() {
        KioskUtils.setKioskMode(app, true, null);
        // The home is enabled on purpose, so the DISABLED check below can only pass if switching
        // off actively disables it.
        KioskUtils.setActivityEnabled(app, TeltabexHomeActivity.class, true);
        shadowOf(app).clearNextStartedActivities();

        assertTrue(KioskUtils.setKioskMode(app, false, null));
        assertFalse(KioskUtils.isKioskModeEnabled(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState());
        assertEquals("Switching to non-kiosk mode!", shadowOf(app).getNextStartedActivity().getStringExtra("toast_message"));
    }

    @Test
    public void launcherEnablesTheKioskHomeOnlyInKioskMode() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(HotelActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // A component never set reports COMPONENT_ENABLED_STATE_DEFAULT, so DISABLED here shows
        // the launcher set the state itself even outside kiosk mode.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState());
        assertTrue(launcher.isFinishing());

        KioskUtils.setKioskMode(app, true, null);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(TeltabexHomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void bootWithoutKioskModeStartsNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered when the main looper runs, so it is idled before
        // checking that no activity was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private int homeState() {
        // Returns the state stored for the kiosk home component, which is DEFAULT until something
        // sets it.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, TeltabexHomeActivity.class));
    }
}
