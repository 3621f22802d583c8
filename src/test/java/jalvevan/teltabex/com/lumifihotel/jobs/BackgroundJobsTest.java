/*
 * Checks the app's background work from the outside. It covers the connectivity broadcast that
 * shows and hides the Wi-Fi dialog and reconnects, and the kiosk-mode uncaught-exception handler
 * that restarts the launcher and exits. It also covers the SDK's connect timeout against a server
 * that accepts but never replies, and the Hue heartbeat following a bridge that stops and starts
 * again. The long waits work because waitUntil moves the looper clock along with wall time while
 * background threads run.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jalvevan.teltabex.com.lumifihotel.LauncherActivity;
import jalvevan.teltabex.com.lumifihotel.TeltabexHomeActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ConnectFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import standins.gateway.GatewayStandIn;
import standins.hue.HueBridgeStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What runs in the background: the Wi-Fi watcher, the crash restart, the connect timeout and the bridge heartbeat. */
public class BackgroundJobsTest extends AppTest {

    /** Wi-Fi lost shows the Wi-Fi dialog; Wi-Fi back connects the profile again. */
    @Test
    public void wifiBackReconnects() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        // changeWifi updates the connectivity info and sends the system broadcast, so the app's
        // watcher reacts as it would on a device.
        changeWifi(false);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.ENSURE_WIFI)));
        changeWifi(true);
        assertTrue(dialogTexts().isEmpty());
        // The connect screen has to appear within 2 s and then give way to the mood screen, which
        // shows that a new connect really ran.
        waitForScreen(ConnectFragment.class, 2);
        waitForScreen(MoodSwitcherFragment.class, 20);
    }

    /** In kiosk mode an uncaught exception shows a toast, starts the launcher again and ends the process (2). */
    @Test
    public void crashInKioskModeRestartsTheApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("kiosk_mode", true).commit();
        launch(Stored.NONE);
        assertTrue(activity instanceof TeltabexHomeActivity);
        Thread.UncaughtExceptionHandler restart = Thread.getDefaultUncaughtExceptionHandler();
        List<Integer> exits = new ArrayList<>();
        // Each exit status is recorded and the exit is refused by throwing, so the app's
        // System.exit(2) cannot end the test JVM. The empty checkPermission leaves every other
        // action allowed.
        System.setSecurityManager(new SecurityManager() { // System.exit(2) must not end the test JVM
            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Throwing on a new thread sends the exception to the default handler the app
            // installed, not to JUnit.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crash.start();
            crash.join(10000);
        } finally {
            // Both are reset in finally so later tests in the same JVM inherit neither the
            // security manager nor the app's handler.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // Exactly one exit attempt, with status 2.
        assertEquals(List.of(2), exits);
        // The restart intent is started from the application, so it is read from the application's
        // shadow and not the activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        waitUntil(() -> "Error.Restarting.".equals(ShadowToast.getTextOfLatestToast()), 2);
    }

    /** A gateway that takes the connection but never answers: the SDK gives up after 55 s, the failure dialog. */
    @Test
    public void silentGatewayTimesOutAfter55Seconds() throws Exception {
        // Stops the gateway so the silent server can accept the connections instead.
        GatewayStandIn.stop();
        List<Socket> held = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(443, 50, java.net.InetAddress.getByName("127.0.0.3"))) {
            Thread accept = new Thread(() -> {
                try {
                    // Accepted sockets are held open so the client sees a live connection that
                    // never answers. The loop ends when closing the server makes accept throw.
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (Exception closed) {
                }
            });
            accept.setDaemon(true);
            accept.start();
            launch(Stored.GATEWAY);
            waitForScreen(ConnectFragment.class, 5);
            // within is used instead of waitUntil because the connect screen must still be up
            // after 45 s. A false result is expected here and does not fail the test.
            assertFalse(within(() -> !(screen() instanceof ConnectFragment), 45));
            // The 45 s already waited plus up to 15 s more covers the 55 s timeout with room to
            // spare.
            waitUntil(() -> String.join(" ", dialogTexts()).contains("Brightway isn't"), 15);
            assertTrue(screen() instanceof MoodSwitcherFragment || within(() -> screen() instanceof MoodSwitcherFragment, 2));
        } finally {
            // The held sockets are closed even when an assertion fails.
            for (Socket s : held) {
                s.close();
            }
        }
    }

    /** The Hue heartbeat notices a bridge that stops answering and one that answers again. */
    @Test
    public void heartbeatFollowsTheBridge() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        // The stored Hue profile pairs one bridge, so the first one the SDK reports is the one the
        // server serves.
        LmfBridge bridge = LmfSDK.getInstance().getBridges().iterator().next();
        assertTrue(bridge.getIsConnected());
        HueBridgeStandIn.stop();
        // The heartbeat has up to 30 s to notice that the bridge stopped; restarting it on the
        // same host and port must then bring the flag back.
        waitUntil(() -> !bridge.getIsConnected(), 30);
        HueBridgeStandIn.start(HueBridgeStandIn.DEFAULT_HOST, HueBridgeStandIn.DEFAULT_PORT);
        waitUntil(bridge::getIsConnected, 15);
    }
}
