package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtetia.lib.ProfileLight;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import jalvevan.teltabex.com.lumifihotel.adapters.EditLightsPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.CleaningModeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.RoomsFragment;
import standins.gateway.GatewayStandIn;
import standins.hue.HueBridgeStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Everyday control on the stand-ins: moods room by room and lights off, the rooms screen, cleaning mode, and
 * editing a mood's lights. Hue profile: Suite 201 = lights 1, 2 (colour), Suite 202 = 3 (white ambience), 4 (dimmable);
 * moods relax (first) and energize (RGB 210,230,255 at full brightness: sat 44, bri 254).
 */
public class MoodsRoomsJobTest extends AppTest {

    /** Hue: a mood reaches only the room shown; changing rooms sends nothing; lights off turns that room off. */
    @Test
    public void moodsGoRoomByRoomAndLightsOffTurnsTheRoomOff() throws Exception {
        roomGroupsOnTheBridge();
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        ViewPager rooms = activity.findViewById(R.id.room_pager);
        ViewPager moods = activity.findViewById(R.id.mood_pager);
        rooms.setCurrentItem(1); // Suite 201
        moods.setCurrentItem(moods.getCurrentItem() + 1); // energize
        waitUntil(() -> hueLight("1").get("sat").getAsInt() == 44 && hueLight("2").get("sat").getAsInt() == 44, 5);
        rooms.setCurrentItem(2); // Suite 202 shows its own mood, unapplied
        assertFalse(within(() -> hueLight("3").get("on").getAsBoolean(), 1));
        moods.setCurrentItem(moods.getCurrentItem() + 1);
        waitUntil(() -> hueLight("3").get("on").getAsBoolean() && hueLight("4").get("on").getAsBoolean(), 5);
        click(R.id.lights_off_button);
        waitUntil(() -> !hueLight("3").get("on").getAsBoolean() && !hueLight("4").get("on").getAsBoolean(), 5);
        assertTrue(hueLight("1").get("on").getAsBoolean());
        assertEquals(44, hueLight("1").get("sat").getAsInt());
    }

    /** Gateway: a mood for All Rooms runs every room's scene in one batch; lights off goes room by room or all. */
    @Test
    public void gatewayMoodsAndLightsOffForOneRoomOrAll() throws Exception {
        launch(Stored.GATEWAY);
        waitForScreen(MoodSwitcherFragment.class, 20);
        ViewPager rooms = activity.findViewById(R.id.room_pager);
        ViewPager moods = activity.findViewById(R.id.mood_pager);
        moods.setCurrentItem(moods.getCurrentItem() + 1); // All Rooms
        waitUntil(() -> GatewayStandIn.isOn("11") && GatewayStandIn.isOn("12") && GatewayStandIn.isOn("21")
                && GatewayStandIn.isOn("22"), 5);
        assertTrue(GatewayStandIn.commands().contains("GWRBatch"));
        rooms.setCurrentItem(2); // Room 102
        click(R.id.lights_off_button);
        waitUntil(() -> !GatewayStandIn.isOn("21") && !GatewayStandIn.isOn("22"), 5);
        assertTrue(GatewayStandIn.isOn("11") && GatewayStandIn.isOn("12"));
        rooms.setCurrentItem(0);
        click(R.id.lights_off_button);
        waitUntil(() -> !GatewayStandIn.isOn("11") && !GatewayStandIn.isOn("12"), 5);
    }

    /** ROOMS: a room's switch turns its lights on in its mood, its bar dims them (0–255 → bri 1–254), off again. */
    @Test
    public void roomsScreenSwitchesAndDimsARoom() throws Exception {
        roomGroupsOnTheBridge();
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("ROOMS");
        waitForScreen(RoomsFragment.class, 5);
        roomRow("Suite 201").findViewById(R.id.on_off_btn).performClick();
        waitUntil(() -> hueLight("1").get("sat").getAsInt() == 174 && hueLight("2").get("sat").getAsInt() == 174, 5); // relax
        SeekBar bar = roomRow("Suite 201").findViewById(R.id.seek_room);
        drag(bar, 0.25f);
        int bri = (int) (bar.getProgress() / 255f * 253) + 1;
        waitUntil(() -> hueLight("1").get("bri").getAsInt() == bri && hueLight("2").get("bri").getAsInt() == bri, 5);
        roomRow("Suite 201").findViewById(R.id.on_off_btn).performClick();
        waitUntil(() -> !hueLight("1").get("on").getAsBoolean() && !hueLight("2").get("on").getAsBoolean(), 5);
        assertFalse(hueLight("3").get("on").getAsBoolean());
    }

    /** Rule: the All Rooms row shows the mean of the rooms (an off room counts 0), and is on only when all are. */
    @Test
    public void allRoomsRowAveragesTheRoomsAndFollowsThemAll() throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("ROOMS");
        waitForScreen(RoomsFragment.class, 5);
        roomRow("Suite 201").findViewById(R.id.on_off_btn).performClick();
        idle();
        assertEquals("60%", rowText("Suite 201", R.id.room_br_percent)); // relax on fixture 1: brightness 0.6
        assertEquals("avg: 30%", rowText("All Rooms", R.id.room_br_percent));
        assertEquals("Off", rowText("All Rooms", R.id.on_off_btn));
        roomRow("Suite 202").findViewById(R.id.on_off_btn).performClick();
        idle();
        assertEquals("On", rowText("All Rooms", R.id.on_off_btn));
    }

    /**
     * Cleaning mode on a room runs its cleaning scene; off brings back the lights as they were before. A second
     * paired bridge that can't be reached, so is never registered, is passed over.
     */
    @Test
    public void cleaningModeOnAndOffRestoresTheMoodBefore() throws Exception {
        store("acehotel_housekeeping");
        File stored = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "profiles"), Stored.HUE.id);
        JsonObject profile = JsonParser.parseString(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonArray bridges = profile.getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges");
        JsonObject unreachable = bridges.get(0).getAsJsonObject().deepCopy();
        unreachable.addProperty("mac", "00:17:88:5a:1c:09");
        unreachable.addProperty("ip", "127.0.0.9");
        unreachable.add("lights", new JsonArray());
        bridges.add(unreachable);
        Files.write(stored.toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        launch();
        waitForScreen(CleaningModeFragment.class, 20);
        waitUntil(() -> texts().contains("Cleaning is OFF"), 15);
        // as the first connect of a profile with cleaning moods leaves the bridge: Suite 201's cleaning scene
        LmfBridgeManager.getInstance().createCleaningMood(LmfRoomManager.getInstance().getRoomByIdentifier("201"));
        JsonObject before = hueLight("1");
        ((ViewPager) activity.findViewById(R.id.roomPager)).setCurrentItem(1); // Suite 201
        click(R.id.offButton);
        waitUntil(() -> texts().contains("Cleaning is ON"), 30);
        assertTrue(hueLight("1").get("sat").getAsInt() != before.get("sat").getAsInt());
        click(R.id.offButton);
        waitUntil(() -> texts().contains("Cleaning is OFF"), 15);
        for (String key : new String[]{"on", "bri", "hue", "sat"}) {
            waitUntil(() -> hueLight("1").get(key).equals(before.get(key)) && hueLight("2").get(key).equals(before.get(key)), 5);
        }
    }

    /** EDIT LIGHT: a room's lights dimmed within its mood and saved into the bridge scene; Reset restores the scene. */
    @Test
    public void editLightsSavesAndResetsTheMoodScene() throws Exception {
        store("seaside", "manual_adjustment", "add_bulb", "delete_bulb");
        launch();
        waitForScreen(MoodSwitcherFragment.class, 20);
        ((ViewPager) activity.findViewById(R.id.room_pager)).setCurrentItem(1); // Suite 201
        ViewPager moods = activity.findViewById(R.id.mood_pager);
        moods.setCurrentItem(moods.getCurrentItem() + 1); // energize
        // the lit mood is then cached as a scene of the lights' states: edit only after that, or it caches the edit
        waitUntil(() -> hueLight("1").get("sat").getAsInt() == 44 && hue("/scenes").getAsJsonObject().size() == 1, 5);
        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
        // the profile lists relax before energize, moods.json the other way round: EDIT LIGHT shows the mood picked
        Field shown = EditLightsPagerAdapter.class.getDeclaredField("mood");
        shown.setAccessible(true);
        assertEquals("energize", ((ConfigMood) shown.get(((ViewPager) activity.findViewById(R.id.lights_pager)).getAdapter())).getTitle());
        SeekBar bar = activity.findViewById(R.id.seek_room);
        drag(bar, 0.25f);
        int bri = (int) (bar.getProgress() / 255f * 253) + 1;
        waitUntil(() -> hueLight("1").get("bri").getAsInt() == bri, 5);
        click("Save");
        waitForScreen(MoodSwitcherFragment.class, 15);
        String scene = sceneWithBri("1", bri);
        assertEquals(bri, lightState(scene, "2").get("bri").getAsInt());
        // only Suite 201's lights take the setting, Suite 202's light 3 none
        assertNotNull(LmfCustomSettingsManager.getInstance().getConfigStateForLight("energize", "1@00:17:88:5a:1c:02"));
        assertNull(LmfCustomSettingsManager.getInstance().getConfigStateForLight("energize", "3@00:17:88:5a:1c:02"));
        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
        click("Reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(MoodSwitcherFragment.class, 15);
        assertEquals(254, lightState(scene, "1").get("bri").getAsInt());
        assertEquals(254, lightState(scene, "2").get("bri").getAsInt());
        assertEquals(254, hueLight("1").get("bri").getAsInt());
    }

    /** A light marked in delete mode and confirmed leaves the stored profile (its bridge and its room). */
    @Test
    public void editLightsDeletesALightFromTheProfile() throws Exception {
        store("seaside", "manual_adjustment", "delete_bulb");
        launch();
        waitForScreen(MoodSwitcherFragment.class, 20);
        ((ViewPager) activity.findViewById(R.id.room_pager)).setCurrentItem(1); // Suite 201
        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
        click("Delete");
        GridView grid = shownGrid(activity.findViewById(R.id.lights_pager));
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ProfileLight) grid.getItemAtPosition(i)).getLightName().equals("Bed right")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        click("Confirm delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(MoodSwitcherFragment.class, 20);
        JsonObject stored = JsonParser.parseString(new String(Files.readAllBytes(new File(
                RuntimeEnvironment.getApplication().getFilesDir(), "profiles/seaside-hue").toPath()))).getAsJsonObject();
        String lights = stored.getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges").get(0).getAsJsonObject()
                .getAsJsonArray("lights").toString();
        assertFalse(lights, lights.contains("Bed right"));
        assertTrue(lights, lights.contains("Bed left"));
        for (JsonElement room : stored.getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("identifier").getAsString().equals("201")) {
                assertEquals("[\"1@00:17:88:5a:1c:02\"]", room.getAsJsonObject().get("lights").toString());
            }
        }
    }

    /** Rule: without add_bulb and delete_bulb in the profile's permissions, EDIT LIGHT offers neither Add nor Delete. */
    @Test
    public void editLightsHidesAddAndDeleteWithoutTheirPermissions() throws Exception {
        store("seaside", "manual_adjustment");
        launch();
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
        assertTrue(describe(), texts().contains("Save"));
        assertFalse(describe(), texts().contains("Delete"));
        assertFalse(describe(), texts().contains("+ Add"));
    }

    /**
     * Stores the Hue profile (seaside.json) under another username with these permissions, as the app stores a
     * profile, for launch().
     */
    private static void store(String username, String... permissions) throws Exception {
        JsonObject profile = JsonParser.parseString(new String(Files.readAllBytes(new File(
                "stubs/servers/standins/cloud/files/profiles/seaside.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        profile.addProperty("profile_username", username);
        JsonArray granted = new JsonArray();
        for (String key : permissions) {
            JsonObject permission = new JsonObject();
            permission.addProperty("key", key);
            permission.addProperty("value", true);
            granted.add(permission);
        }
        profile.add("permissions", granted);
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "profiles");
        dir.mkdirs();
        Files.write(new File(dir, Stored.HUE.id).toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("active_profile_id", Stored.HUE.id).putString(Stored.HUE.id, Stored.HUE.id).commit();
    }

    /** As the stored profile's first connect left the bridge: a group per room, named by the room's identifier. */
    private static void roomGroupsOnTheBridge() throws Exception {
        for (String group : new String[]{"{\"name\":\"201\",\"lights\":[\"1\",\"2\"]}", "{\"name\":\"202\",\"lights\":[\"3\",\"4\"]}"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + HueBridgeStandIn.DEFAULT_HOST + "/api/" + HUE_USER
                    + "/groups").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(group.getBytes(StandardCharsets.UTF_8));
            }
            assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("success"));
        }
    }

    /** A finger drawn along the bar from its middle to that fraction of its width. */
    private static void drag(SeekBar bar, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
        idle();
    }

    private View roomRow(String name) {
        ListView list = activity.findViewById(R.id.rooms_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.room_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + "; " + describe());
    }

    private String rowText(String room, int id) {
        return ((TextView) roomRow(room).findViewById(id)).getText().toString();
    }

    private static GridView shownGrid(View v) {
        if (v instanceof GridView && v.isShown()) {
            return (GridView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = shownGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    /** The id of a bridge scene whose stored state for the light has that brightness. */
    private static String sceneWithBri(String light, int bri) {
        for (Map.Entry<String, JsonElement> e : hue("/scenes").getAsJsonObject().entrySet()) {
            JsonObject state = lightState(e.getKey(), light);
            if (state != null && state.has("bri") && state.get("bri").getAsInt() == bri) {
                return e.getKey();
            }
        }
        throw new AssertionError("no scene keeps light " + light + " at bri " + bri + ": " + hue("/scenes"));
    }

    private static JsonObject lightState(String scene, String light) {
        return hue("/scenes/" + scene).getAsJsonObject().getAsJsonObject("lightstates").getAsJsonObject(light);
    }
}
