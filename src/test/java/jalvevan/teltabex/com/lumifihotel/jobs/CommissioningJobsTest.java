/*
 * Runs the commissioning flows end to end against the Hue bridge and gateway servers. It pairs a
 * new profile from the splash screen, finds lights by search or by serial number and places them
 * in rooms, swaps a profile bulb for a new one, updates an outdated bridge, and clears another
 * profile's gateway scenes on a first connect. Each test steps through the screens with touches,
 * clicks and dialog answers, waiting for each next fragment. It then checks the result in two
 * places: the profile JSON the app wrote under the active_profile_id preference, and the state
 * read back over HTTP from the bridge or gateway server.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.teltabex.hospitality.R;
import com.evtetia.lib.ProfileLight;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import jalvevan.teltabex.com.lumifihotel.fragments.BridgeSearchFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.BridgeUpdatesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScanProfileFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.findlights.BridgeSelectionFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.findlights.FindLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.AddRoomFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.BulbCommissioningFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.EditNameFragment2;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.FixtureTypeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.IlluminationFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.ThreeIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.PhysicalReplaceBulbsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.ReplaceBulbsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.gateway.GatewayStandIn;
import standins.hue.HueBridgeStandIn;

/** D: commissioning a profile, finding and replacing bulbs, bridge updates, old gateway scenes. */
public class CommissioningJobsTest extends AppTest {

    @Test
    public void commissionsNewProfileFromSplash() throws Exception {
        launch(Stored.NONE);
        waitUntil(() -> texts().contains("Commission"), 5);
        click("Commission");
        click("OK");
        waitForScreen(BridgeSearchFragment.class, 2);
        waitUntil(() -> texts().contains("PRESS PHYSICAL BRIDGE BUTTON TO GET TOKEN"), 10);
        // Pairing only gets a token once the link button is pressed; before that the screen asks
        // for it.
        HueBridgeStandIn.pressLinkButton();
        // The count comes from the bridge data the server loaded, here four bulbs.
        waitUntil(() -> texts().contains("CONNECTED, 4 bulb(s)"), 15);
        click("Next");
        waitForScreen(BulbCommissioningFragment.class, 2);
        waitUntil(() -> texts().contains("reachable"), 5);
        GridView grid = (GridView) activity.findViewById(R.id.lights_grid);   // a long press blinks the bulb
        // The long-click listener is called directly; the blink it starts is seen on the bridge as
        // light 1's ct reaching 155.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        waitUntil(() -> lightState("1").get("ct").getAsInt() == 155, 5);
        // Lifting the finger on the grid ends the blink, and the bulb turns off on the bridge.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitUntil(() -> !lightState("1").get("on").getAsBoolean(), 5);
        // Quick assign applies the choices that follow to every bulb, which is why each stored
        // light later carries the same name and types.
        click("Quick assign");
        click("Yes");
        waitForScreen(FixtureTypeFragment.class, 2);
        // touch is used instead of click because these choices react to touch events, not to
        // performClick.
        touch(R.id.downlight_fixture);
        click("Next");
        waitForScreen(IlluminationFragment.class, 2);
        touch(R.id.downward_image);
        click("Next");
        waitForScreen(OtherIlluminationsFragment.class, 2);
        touch(R.id.edit_light_name);
        waitForScreen(EditNameFragment2.class, 2);
        ((EditText) activity.findViewById(R.id.editText)).setText("Ceiling");
        click("Confirm");
        waitForScreen(OtherIlluminationsFragment.class, 2);
        touch(R.id.edit_room_name);
        waitForScreen(AddRoomFragment.class, 2);
        pickRow(R.id.all_rooms, "BED ROOM");
        click("Next");
        // Both conditions are needed: the room name must be shown on the screen the flow returns
        // to.
        waitUntil(() -> texts().contains("BED ROOM") && screen() instanceof OtherIlluminationsFragment, 2);
        click("Next");
        waitForScreen(MoodSwitcherFragment.class, 30);

        // The profile is read back from the file the app wrote, not from memory.
        JsonObject profile = storedProfile();
        JsonObject bridge = profile.getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges").get(0).getAsJsonObject();
        // The bridge is stored at the address the search found.
        assertEquals("127.0.0.2", bridge.get("ip").getAsString());
        String token = bridge.get("apiToken").getAsString();
        // The stored token must be on the bridge's whitelist, proving that pairing happened on the
        // bridge and not only in the profile.
        assertTrue(hue("/config").getAsJsonObject().getAsJsonObject("whitelist").has(token));
        JsonArray rooms = profile.getAsJsonArray("rooms");
        assertEquals(1, rooms.size());
        assertEquals("BED ROOM", rooms.get(0).getAsJsonObject().get("name").getAsString());
        // Quick assign put all four bulbs into the one room chosen.
        assertEquals(4, rooms.get(0).getAsJsonObject().getAsJsonArray("lights").size());
        for (JsonElement light : bridge.getAsJsonArray("lights")) {
            assertEquals("Ceiling", light.getAsJsonObject().get("name").getAsString());
            assertEquals(3, light.getAsJsonObject().get("fixtureType").getAsInt());
            assertEquals(2, light.getAsJsonObject().get("illuminationType").getAsInt());
        }
    }

    @Test
    public void findsNewLightsAndPlacesOneInTheProfile() throws Exception {
        openFindLights();
        // Waiting for light 7 lets the search finish filling the grid before light 6 is picked.
        waitUntil(() -> gridLights().contains("7"), 20);
        assertEquals("Hue color lamp 1", hue("/lights/6").getAsJsonObject().get("name").getAsString());
        pickLight("6");
        click("Next");
        waitForScreen(FixtureTypeFragment.class, 2);
        touch(R.id.table_fixture);
        click("Next");
        waitForScreen(ThreeIlluminationsFragment.class, 2);
        touch(R.id.glowing_image);
        click("Next");
        waitForScreen(OtherIlluminationsFragment.class, 2);
        touch(R.id.edit_light_name);
        ((EditText) activity.findViewById(R.id.editText)).setText("Reading lamp");
        click("Confirm");
        touch(R.id.edit_room_name);
        pickRow(R.id.all_rooms, "Suite 202");
        click("Next");
        waitUntil(() -> texts().contains("Suite 202") && texts().contains("Reading lamp"), 2);
        click("Next");
        answer("Finish");
        waitForScreen(MoodSwitcherFragment.class, 30);

        JsonObject profile = storedProfile();
        // The third room is the one chosen, and its lights are stored as the light id and the
        // bridge id joined by "@".
        JsonObject room = profile.getAsJsonArray("rooms").get(2).getAsJsonObject();
        assertEquals("202", room.get("identifier").getAsString());
        assertTrue(room.getAsJsonArray("lights").contains(new JsonPrimitive("6@00:17:88:5a:1c:02")));
        // The new light is stored fifth on the paired bridge; the test expects the table and
        // glowing choices to be stored as 1 and 1.
        JsonObject light = profile.getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges").get(0).getAsJsonObject()
                .getAsJsonArray("lights").get(4).getAsJsonObject();
        assertEquals("6", light.get("identifier").getAsString());
        assertEquals("Reading lamp", light.get("name").getAsString());
        assertEquals(1, light.get("fixtureType").getAsInt());
        assertEquals(1, light.get("illuminationType").getAsInt());
    }

    @Test
    public void findsALightBySerialNumber() throws Exception {
        openFindLights();
        // Also waits until no dialog is open, so the click reaches the screen.
        waitUntil(() -> gridLights().contains("7") && dialogTexts().isEmpty(), 20);
        click("Enter serials");
        click(R.id.add_serial);
        ((EditText) activity.findViewById(R.id.serial_view)).setText("a1b108");
        click(R.id.save_button);
        // Confirming the saved serial starts the search for it, which adds light 8 to the grid.
        answer("Yes");
        waitUntil(() -> gridLights().contains("8"), 20);
        assertEquals("Hue ambiance lamp 1", hue("/lights/8").getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void replacesABulbInTheProfileAndItsScenes() throws Exception {
        // POSTing to /lights makes the server add a new light 6, as another client of the bridge
        // would.
        hueSend("POST", "/lights", "{}");   // the new bulb joins the bridge (as the Hue app would add it)
        // hueHas turns request errors into false, so polling goes on until the light exists.
        waitUntil(() -> hueHas("/lights/6"), 10);
        openAddOrReplace("Replace");
        waitForScreen(ReplaceBulbsFragment.class, 20);
        // This screen lists the profile's lights as ProfileLight items, picked by their stored
        // name.
        pickItem(light -> light instanceof ProfileLight && ((ProfileLight) light).getLightName().equals("Bathroom"));
        click("Next");
        answer("OK");
        waitForScreen(PhysicalReplaceBulbsFragment.class, 2);
        // The second screen lists the bridge's bulbs as LmfHueProfComLight items, picked by bridge
        // id.
        pickItem(light -> light instanceof LmfHueProfComLight && ((LmfHueProfComLight) light).getBulbIdentifier().equals("6"));
        click("Next");
        waitUntil(() -> dialogTexts().contains("Finish"), 5);
        answer("Finish");
        waitForScreen(MoodSwitcherFragment.class, 30);

        JsonObject profile = storedProfile();
        JsonArray suite202 = profile.getAsJsonArray("rooms").get(2).getAsJsonObject().getAsJsonArray("lights");
        // Bulb 4 leaves the room and bulb 6 takes its place.
        assertTrue(suite202.contains(new JsonPrimitive("6@00:17:88:5a:1c:02")));
        assertFalse(suite202.contains(new JsonPrimitive("4@00:17:88:5a:1c:02")));
        // The fourth stored light now has id 6 but keeps the name Bathroom, so the replacement
        // happens in place.
        JsonObject light = profile.getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges").get(0).getAsJsonObject()
                .getAsJsonArray("lights").get(3).getAsJsonObject();
        assertEquals("6", light.get("identifier").getAsString());
        assertEquals("Bathroom", light.get("name").getAsString());
        // The scenes on the bridge are rewritten later, so the test waits until some scene holds
        // light 6 and then requires that none still holds 4.
        waitUntil(() -> scenesWithLight("6") > 0, 20);
        assertEquals(0, scenesWithLight("4"));
    }

    @Test
    public void warnsOfAnOutdatedBridgeAndInstallsItsUpdate() throws Exception {
        // The property makes the server load older bridge data; clearing it in finally leaves
        // later starts on their default data.
        System.setProperty("hue.standin.data", "stubs/servers/standins/hue/bridge-1.10.json");
        try {
            HueBridgeStandIn.start(HueBridgeStandIn.DEFAULT_HOST, HueBridgeStandIn.DEFAULT_PORT);
        } finally {
            System.clearProperty("hue.standin.data");
        }
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        waitUntil(() -> dialogTexts().contains("Bridge software outdated"), 5);
        // The dialog's second text is its message, naming the outdated bridge.
        assertTrue(dialogTexts().get(1).startsWith("Bridge 00:17:88:5a:1c:02 has an older software version"));
        answer("OK");
        openDrawerRow("BRIDGE UPDATES");
        waitForScreen(BridgeUpdatesFragment.class, 2);
        assertTrue(texts().contains("Hue bridge (1.10.0)"));
        waitUntil(() -> texts().contains("Tap to install update"), 10);
        ListView bridges = (ListView) activity.findViewById(R.id.bridges_list);
        bridges.performItemClick(bridges.getChildAt(0), 0, 0);
        answer("OK");
        waitUntil(() -> texts().contains("Installing update"), 10);
        // The update shows on the bridge itself as its apiversion moving to 1.17.0.
        waitUntil(() -> hue("/config").getAsJsonObject().get("apiversion").getAsString().equals("1.17.0"), 15);
        waitUntil(() -> texts().contains("No update available") && texts().contains("Hue bridge (1.17.0)"), 10);
    }

    @Test
    public void removesOtherProfilesScenesOnAGatewayProfilesFirstConnect() throws Exception {
        launch(Stored.NONE);
        waitUntil(() -> texts().contains("Connect"), 5);
        click("Connect");
        ScanProfileFragment scan = waitForScreen(ScanProfileFragment.class, 3);
        // The barcode text is passed straight to the detector callback, as if the camera had read
        // it.
        scan.onBarcodeDetected("META|http://files.hotelservice.example/profiles/grandhotel.json");   // the camera read the QR code
        // Requiring more than one text makes sure the buttons are shown beside the message before
        // answering.
        waitUntil(() -> dialogTexts().size() > 1 && dialogTexts().get(0).startsWith("Scenes from a different profile"), 30);
        assertTrue(GatewayStandIn.sceneNames().containsAll(Arrays.asList("Evening", "Night")));
        answer("OK");
        // Confirming removes only the other profile's scenes; the gateway's own scenes must
        // remain.
        waitUntil(() -> !GatewayStandIn.sceneNames().contains("Evening") && !GatewayStandIn.sceneNames().contains("Night"), 10);
        assertTrue(GatewayStandIn.sceneNames().containsAll(Arrays.asList("relax", "energize", "focus")));
    }

    /** From the stored Hue profile: EDIT LIGHT, "+", Add, the profile's bridge, to the find-lights screen. */
    private void openFindLights() throws Exception {
        // Leads the same way as the replace flow, then picks the profile's first bridge in the
        // list.
        openAddOrReplace("Add");
        waitForScreen(BridgeSelectionFragment.class, 2);
        waitUntil(() -> texts().contains("CONNECTED"), 10);
        ListView bridges = (ListView) activity.findViewById(R.id.bridges_list_list);
        bridges.performItemClick(bridges.getChildAt(0), 0, 0);
        click("Confirm");
        answer("Next");
        waitForScreen(FindLightsFragment.class, 10);
    }

    private void openAddOrReplace(String choice) throws Exception {
        launch(Stored.HUE);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
        click(R.id.plus_btn);
        answer("OK");
        answer(choice);
    }

    /** Taps the first item of the lights grid that matches. */
    private void pickItem(Predicate<Object> which) {
        GridView grid = (GridView) activity.findViewById(R.id.lights_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (which.test(grid.getAdapter().getItem(i))) {
                // The adapter position minus the first visible position gives the child view, so
                // the matching item must be on screen; i is passed as both position and id.
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such light; screen " + describe());
    }

    /** How many of the bridge stand-in's scenes hold that light. */
    private static int scenesWithLight(String id) {
        int n = 0;
        try {
            // Counts scenes whose lights array holds the id as a string; any request or parse
            // error fails the test.
            for (java.util.Map.Entry<String, JsonElement> e : hue("/scenes").getAsJsonObject().entrySet()) {
                if (e.getValue().getAsJsonObject().getAsJsonArray("lights").contains(new JsonPrimitive(id))) {
                    n++;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return n;
    }

    private static JsonObject lightState(String id) {
        try {
            return hue("/lights/" + id).getAsJsonObject().getAsJsonObject("state");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * hue throws on a missing path, which counts here as not present.
     */
    private static boolean hueHas(String path) {
        try {
            return hue(path).isJsonObject();
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends a request to the bridge stand-in as its whitelisted user (another client of the bridge). */
    private static void hueSend(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HueBridgeStandIn.DEFAULT_HOST + "/api/" + HUE_USER + path).openConnection();
        c.setRequestMethod(method);
        // setDoOutput lets the body be written; reading the reply sends the request and throws on
        // an error status.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        c.getInputStream().readAllBytes();
    }

    /** The bridge ids of the lights the lights grid lists (a small window shows only its first rows). */
    private ArrayList<String> gridLights() {
        ArrayList<String> ids = new ArrayList<>();
        Adapter adapter = ((GridView) activity.findViewById(R.id.lights_grid)).getAdapter();
        // Reads the adapter instead of the child views, so items that are not drawn count too; a
        // grid with no adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((LmfHueProfComLight) adapter.getItem(i)).getBulbIdentifier());
        }
        return ids;
    }

    /** Taps the light with that bridge id on a lights grid. */
    private void pickLight(String id) {
        GridView grid = (GridView) activity.findViewById(R.id.lights_grid);
        // Only drawn children are searched, and the tap goes to the item's flag_frame view, not to
        // the row.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.light_id)).getText().toString().equals(id)) {
                grid.getChildAt(i).findViewById(R.id.flag_frame).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no light " + id + "; screen " + describe());
    }

    /** Taps the button with that text on the dialog shown last. */
    private void answer(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by substring and ignores case, so the exact-equality check
        // below picks the button with exactly that text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog button " + text + "; screen " + describe());
    }

    /** The active profile as the app stored it. */
    private static JsonObject storedProfile() throws Exception {
        // The profile file is named by the id kept in the active_profile_id preference.
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("active_profile_id", "");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profiles/" + id);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A finger down and up on the view (the screens' choices react to touches). */
    private void touch(int id) {
        View v = activity.findViewById(id);
        // A down and an up at the same point make a tap the screens' touch listeners react to.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Taps the list row showing that text. */
    private void pickRow(int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.item);
            if (label != null && label.getText().toString().equals(text)) {
                // The child index plus the first visible position gives the adapter position the
                // list reports.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + "; screen " + describe());
    }
}
