package jalvevan.teltabex.com.lumifihotel.kiosk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.LauncherActivity;
import jalvevan.teltabex.com.lumifihotel.TeltabexHomeActivity;

/**
 * Kiosk functions Utils
 */
public class KioskUtils {


    /**
     * Turns a manifest activity on or off at runtime. DONT_KILL_APP keeps the running process
     * alive while the state changes.
     */
    public static void setActivityEnabled(Context c, Class<? extends Activity> activity, boolean enabled) {
        PackageManager pm = c.getPackageManager();
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName component = new ComponentName(c, activity);
        pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Force restart of Application
     * @param c Application context
     * @param reason string to be shown
     */
    public static void restartApplication (Context c, String reason){
        Log2.error("restartApplication called!");
        // NEW_TASK permits starting from a non-activity context. CLEAR_TOP finishes any activities
        // above an existing LauncherActivity, so it comes to the front. The reason is passed on as
        // the "toast_message" extra.
        Intent iHome = new Intent(c, LauncherActivity.class);
        iHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        iHome.putExtra("toast_message", reason);
        c.startActivity(iHome);
    }


    /**
     * Dismisses the keyguard while the window is shown.
     */
    public static void setWindowFlags(final Window window) {

        // This takes effect only while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    public static void addOverlay(TouchBlockerView overlay, Context c){
        WindowManager manager = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE));

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // A system-level window across the top of the screen catches touches there before the
        // status bar does. NOT_TOUCH_MODAL lets touches outside the strip reach the windows below.
        // NOT_FOCUSABLE keeps key input away from it.
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        // Draws over status bar
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // XXX calculate tab bar size based on theme
        int height = (int) (40 * c.getResources().getDisplayMetrics().scaledDensity);
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is 40 scaled pixels, so at scaledDensity 2.0 it is 80 px.
        localLayoutParams.height = height;
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        try {
            // Any exception from addView is ignored, and the overlay is then simply not shown.
            manager.addView(overlay, localLayoutParams);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing for null. Errors from removeView are ignored, for example when the view was
     * never added.
     */
    public static void removeOverlay(TouchBlockerView overlay, Context c) {
        if (overlay == null) {
            return;
        }

        WindowManager manager = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE));
        try {
            manager.removeView(overlay);
        } catch (Exception e) {
        }

    }

    /**
     * Set the kiosk mode
     *
     * @param c Application context
     * @param enabled whether kiosk mode enabled
     * @return true if action succeeded, false otherwise
     */
    public static boolean setKioskMode(final Context c, boolean enabled, TeltabexHomeActivity lhar) {

        // Enable kiosk mode
        if (enabled) {

            // already enabled?
            if (isKioskModeEnabled(c)) {
                // Returns false without a restart when the requested state already holds. The
                // disable path does the same.
                Log2.error("kiosk already enabled, returning?!");
                return false;
            }

            // Persist kiosk mode as being enabled
            PreferenceManager.getDefaultSharedPreferences(c)
                    .edit().putBoolean("kiosk_mode", enabled).commit();

            // The preference is committed synchronously before the restart, so the relaunched app
            // reads the new mode.
            KioskUtils.restartApplication(c, "Switching to kiosk mode!");

            return true;
        }

        // Disable kiosk mode

        if (!isKioskModeEnabled(c)) {
            return false;
        }

        // Persist kiosk mode as being disabled
        PreferenceManager.getDefaultSharedPreferences(c)
                .edit().putBoolean("kiosk_mode", enabled).commit();

        // Activity must be registered as disabled for auto-start to do not work
        setActivityEnabled(c, TeltabexHomeActivity.class, false);
        // Failures in exitKiosk are ignored so the restart below still runs. lhar may be null.
        try {
            if (lhar != null) {
                lhar.exitKiosk();
            }

        } catch (Exception e) {
        }

        KioskUtils.restartApplication(c, "Switching to non-kiosk mode!");

        return true;
    }


    /**
     * Check if "kiosk mode" has been initiated.
     * @param c Application context
     * @return true if "current mode" is Kiosk
     */
    public static boolean isKioskModeEnabled(final Context c) {

        // Defaults to false when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("kiosk_mode", false);
    }
}
