package jalvevan.teltabex.com.lumifihotel.jobs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltabex.hospitality.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.LauncherActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.cloud.CloudStandIn;
import standins.ftp.FtpStandIn;
import standins.gateway.GatewayStandIn;
import standins.hue.HueBridgeStandIn;

/**
 * The shared harness of the job tests: stand-ins with fresh state for every test, a stored profile installed as the
 * app stores it, the app launched from LauncherActivity, and waiting while the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    /** The profile stored before the launch: the Hue one (bridge stand-in), the gateway one, or none. */
    public enum Stored {
        HUE("seaside.json", "seaside-hue"), GATEWAY("grandhotel.json", "grandhotel-gateway"), NONE(null, null),
        /** A Hue profile with a control panel (username harbor_1hotelcp) and the kiosk permission. */
        HARBOR("harbor.json", "harbor-hue");

        final String file;
        public final String id;

        Stored(String file, String id) {
            this.file = file;
            this.id = id;
        }
    }

    /** The bridge stand-in's whitelisted user, for reading its state: hue("/lights/1"). */
    public static final String HUE_USER = "7a3f52c1d8e94b60a1c2e3f4d5b6a7c8";

    protected ActivityController<? extends HotelActivity> controller;
    protected HotelActivity activity;

    @Before
    public void freshStandInsAndApp() throws Exception {
        resetStatics();
        HueBridgeStandIn.start(HueBridgeStandIn.DEFAULT_HOST, HueBridgeStandIn.DEFAULT_PORT);
        GatewayStandIn.stop();
        GatewayStandIn.start();
        CloudStandIn.stop();
        CloudStandIn.start();
        FtpStandIn.start();
        setWifi(true);
    }

    /** Stores the profile (files/profiles/<id>, pref active_profile_id) and launches the app; returns HotelActivity. */
    protected HotelActivity launch(Stored stored) throws Exception {
        if (stored.file != null) {
            Context context = RuntimeEnvironment.getApplication();
            File dir = new File(context.getFilesDir(), "profiles");
            dir.mkdirs();
            Files.copy(new File("stubs/servers/standins/cloud/files/profiles/" + stored.file).toPath(),
                    new File(dir, stored.id).toPath());
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("active_profile_id", stored.id).putString(stored.id, stored.id).commit();
        }
        return launch();
    }

    /** Launches LauncherActivity and follows the activity it starts (HotelActivity, or TeltabexHomeActivity in kiosk mode). */
    protected HotelActivity launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends HotelActivity> started;
        try {
            started = Class.forName(next.getComponent().getClassName()).asSubclass(HotelActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(started, next).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Moves the app's clock (Handler delays, CountDownTimer, SystemClock) on by ms, running what falls due. */
    protected static void advance(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits until cond holds, at most seconds (wall time): idles the main looper and moves its clock along with the
     * wall clock while the background threads (SDK, AsyncTask, stand-ins) run. Fails with the screen shown.
     */
    protected void waitUntil(BooleanSupplier cond, double seconds) {
        if (!within(cond, seconds)) {
            throw new AssertionError("condition not met in " + seconds + " s; screen " + describe());
        }
    }

    /** As waitUntil, but says whether cond came true instead of failing. */
    protected static boolean within(BooleanSupplier cond, double seconds) {
        long steps = (long) (seconds * 1000 / 20);
        for (long i = 0; i <= steps; i++) {
            advance(20);
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Waits until the current screen is of that class, and returns it. */
    protected <T extends Fragment> T waitForScreen(Class<T> type, double seconds) {
        waitUntil(() -> type.isInstance(screen()), seconds);
        return type.cast(screen());
    }

    /** The fragment in HotelActivity's container (the current screen). */
    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Texts of the shown TextViews (buttons included) of the window, top to bottom in view order. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The message and button texts of the dialog shown last, or an empty list. */
    protected static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** Clicks the shown view with that id. */
    protected void click(int id) {
        View v = activity.findViewById(id);
        if (v == null || !v.isShown()) {
            throw new AssertionError("no shown view " + id + "; screen " + describe());
        }
        v.performClick();
        idle();
    }

    /** Clicks the shown TextView with that text (case ignored), or its nearest clickable parent. */
    protected void click(String text) {
        List<View> found = new ArrayList<>();
        collectViews(activity.getWindow().getDecorView(), text, found);
        if (found.isEmpty()) {
            throw new AssertionError("no shown \"" + text + "\"; screen " + describe());
        }
        View v = found.get(0);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Opens the drawer with the action bar's menu button and taps the row with that title. */
    protected void openDrawerRow(String title) {
        activity.drawerLayout.openDrawer(Gravity.LEFT, false);
        idle();
        click(title);
        // The row and the screen it opens close the drawer with its slide, which never settles here (Robolectric
        // draws no frames, so DrawerLayout.computeScroll never runs): end the close at once, as the slide would.
        activity.drawerLayout.closeDrawer(Gravity.LEFT, false);
        idle();
    }

    /** Wi-Fi up or down as the app sees it (ConnectivityManager's Wi-Fi network info). */
    protected static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
    }

    /** Wi-Fi changes and the system says so (CONNECTIVITY_ACTION). */
    protected void changeWifi(boolean connected) {
        setWifi(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** GET from the bridge stand-in's API as its whitelisted user, e.g. hue("/lights/1").get("state"). */
    protected static JsonElement hue(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + HueBridgeStandIn.DEFAULT_HOST + "/api/"
                    + HUE_USER + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The state of the bridge stand-in's light id (on, bri, hue, sat, ct, ...). */
    protected static JsonObject hueLight(String id) {
        return hue("/lights/" + id).getAsJsonObject().getAsJsonObject("state");
    }

    /** The current screen's class and texts, and an open dialog's texts. */
    protected String describe() {
        Fragment f = activity == null ? null : screen();
        return (f == null ? "none" : f.getClass().getSimpleName()) + " " + (activity == null ? "" : texts())
                + (dialogTexts().isEmpty() ? "" : " dialog " + dialogTexts());
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void collectViews(View v, String text, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectViews(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /**
     * A fresh process as far as the app's statics go: Robolectric gives each test a fresh Application but keeps
     * static fields. The SDK's singletons are dropped (their next getInstance makes new ones), after stopping the
     * threads they own where the code has a means for it, and the static flags go back to their first values.
     */
    static void resetStatics() throws Exception {
        Object discover = get("com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover", "instance");
        if (discover != null) {
            discover.getClass().getMethod("kill").invoke(discover);
        }
        Object hue = get("com.philips.lighting.hue.sdk.PHHueSDK", "instance");
        if (hue != null) { // its heartbeats would go on re-reading the last test's bridges
            Field timer = hue.getClass().getDeclaredField("timer");
            timer.setAccessible(true);
            ((ExecutorService) timer.get(hue)).shutdownNow();
        }
        for (String c : new String[]{"com.teltabex.sdk.lib.LmfSDK", "com.teltabex.sdk.lib.tools.MoodsQueue",
                "com.teltabex.sdk.lib.sdk.ph.LmfPHHueSDK", "com.teltabex.sdk.lib.sdk.tcp.LmfTcpSDK",
                "com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover", "com.philips.lighting.hue.sdk.PHHueSDK",
                "jalvevan.teltabex.com.lumifihotel.service.AppState", "jalvevan.teltabex.com.lumifihotel.TeltabexApplication"}) {
            set(c, "instance", null);
        }
        for (String m : new String[]{"Bridge", "Config", "Connection", "CustomSettings", "DefaultColors", "Light",
                "Permissions", "Profile", "Room", "SceneMap", "Scheduler", "Timer"}) {
            set("com.teltabex.sdk.lib.managers.Lmf" + m + "Manager", "instance", null);
        }
        set("com.teltabex.sdk.lib.managers.LmfConnectionManager", "isTcpProfile", false);
        set("com.teltabex.sdk.lib.managers.LmfPermissionsManager", "selectedProject", "");
        set("com.teltabex.sdk.lib.model.phHue.LmfHueBridge", "extraGroupsPending", false);
        set("jalvevan.teltabex.com.lumifihotel.service.ServiceUnbinder", "connecting", false);
        HotelActivity.profileConnected = false;
        HotelActivity.profileUsername = "";
        HotelActivity.logoBitmap = null;
        HotelActivity.outdatedWarningShown = false;
        HotelActivity.drawerOffset = 0;
    }

    private static Field field(String type, String name) throws Exception {
        Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        if (!Modifier.isStatic(f.getModifiers())) {
            throw new IllegalArgumentException(type + "." + name);
        }
        return f;
    }

    private static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
