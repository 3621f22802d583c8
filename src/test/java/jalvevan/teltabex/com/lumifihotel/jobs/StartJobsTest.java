package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.teltabex.hospitality.R;

import java.awt.Color;

import jalvevan.teltabex.com.lumifihotel.fragments.CommissionInstructionsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ConnectFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.LoginFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.SplashScreenFragment;
import standins.gateway.GatewayStandIn;
import standins.hue.HueBridgeStandIn;

import org.junit.Test;

/** The start: splash, explore mode, a stored profile connecting (Hue and gateway), and what follows a failure. */
public class StartJobsTest extends AppTest {

    /** Without a profile the splash offers connect, explore, commission and login; its buttons open their screens. */
    @Test
    public void splashButtonsLeadToTheirScreens() throws Exception {
        launch(Stored.NONE);
        waitForScreen(SplashScreenFragment.class, 5);
        assertTrue(texts().containsAll(java.util.Arrays.asList("Connect", "Explore", "Commission", "Log in")));
        click("Log in");
        waitForScreen(LoginFragment.class, 2);
        activity.onBackPressed();
        waitForScreen(SplashScreenFragment.class, 2);
        click("Commission");
        waitForScreen(CommissionInstructionsFragment.class, 2);
    }

    /** Explore mode needs no hardware: the bundled profile's rooms and moods on the mood switcher. */
    @Test
    public void exploreShowsTheBundledProfile() throws Exception {
        launch(Stored.NONE);
        waitForScreen(SplashScreenFragment.class, 5);
        click("Explore");
        waitForScreen(MoodSwitcherFragment.class, 5);
        assertTrue(describe(), texts().containsAll(java.util.Arrays.asList("Bedroom", "Energize", "Relax")));
    }

    /** Hue: the stored profile connects at start; picking a mood gives the lights its colour. */
    @Test
    public void storedHueProfileConnectsAndAppliesMoods() throws Exception {
        launch(Stored.HUE);
        waitForScreen(ConnectFragment.class, 5);
        waitForScreen(MoodSwitcherFragment.class, 20);
        assertTrue(describe(), texts().containsAll(java.util.Arrays.asList("relax", "energize", "Suite 201")));
        ViewPager moods = activity.findViewById(R.id.mood_pager);
        moods.setCurrentItem(moods.getCurrentItem() + 1); // relax → energize: RGB 210,230,255 at full brightness
        float[] hsb = Color.RGBtoHSB(210, 230, 255, null);
        for (String light : new String[]{"1", "2"}) { // the colour lights; "All Rooms" is the room shown
            waitUntil(() -> Math.abs(hueLight(light).get("hue").getAsInt() - hsb[0] * 65535) <= 1, 5);
            JsonObject state = hueLight(light);
            assertTrue(state.get("on").getAsBoolean());
            assertEquals(hsb[1] * 254, state.get("sat").getAsInt(), 1);
        }
    }

    /** Gateway: the stored profile connects; a mood picked for one room runs that room's scene on the gateway. */
    @Test
    public void storedGatewayProfileRunsTheRoomScene() throws Exception {
        launch(Stored.GATEWAY);
        waitForScreen(MoodSwitcherFragment.class, 20);
        assertTrue(describe(), texts().containsAll(java.util.Arrays.asList("relax", "focus", "energize", "Room 101")));
        ((ViewPager) activity.findViewById(R.id.room_pager)).setCurrentItem(1); // Room 101
        ViewPager moods = activity.findViewById(R.id.mood_pager);
        moods.setCurrentItem(moods.getCurrentItem() - 1); // relax → focus, brightness 0.9
        waitUntil(() -> GatewayStandIn.commands().contains("SceneRun"), 5);
        waitUntil(() -> GatewayStandIn.isOn("11") && GatewayStandIn.isOn("12"), 5);
        assertEquals(89, GatewayStandIn.level("11"));
        assertFalse(GatewayStandIn.isOn("21"));
    }

    /** Failure path: a bridge that doesn't answer: the Wi-Fi advice dialog over the profile's mood screen. */
    @Test
    public void silentBridgeEndsInTheConnectFailureDialog() throws Exception {
        HueBridgeStandIn.stop();
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        waitUntil(() -> String.join(" ", dialogTexts()).contains("Brightway isn't"), 5);
    }
}
