package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltabex.hospitality.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jalvevan.teltabex.com.lumifihotel.fragments.BridgeSearchFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.AddRoomFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.BulbCommissioningFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.EditNameFragment2;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.FixtureTypeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.IlluminationFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.OtherIlluminationsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
        HueBridgeStandIn.pressLinkButton();
        waitUntil(() -> texts().contains("CONNECTED, 4 bulb(s)"), 15);
        click("Next");
        waitForScreen(BulbCommissioningFragment.class, 2);
        waitUntil(() -> texts().contains("reachable"), 5);
        click("Quick assign");
        click("Yes");
        waitForScreen(FixtureTypeFragment.class, 2);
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
        waitUntil(() -> texts().contains("BED ROOM") && screen() instanceof OtherIlluminationsFragment, 2);
        click("Next");
        waitForScreen(MoodSwitcherFragment.class, 30);

        JsonObject profile = storedProfile();
        JsonObject bridge = profile.getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges").get(0).getAsJsonObject();
        assertEquals("127.0.0.2", bridge.get("ip").getAsString());
        String token = bridge.get("apiToken").getAsString();
        assertTrue(hue("/config").getAsJsonObject().getAsJsonObject("whitelist").has(token));
        JsonArray rooms = profile.getAsJsonArray("rooms");
        assertEquals(1, rooms.size());
        assertEquals("BED ROOM", rooms.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(4, rooms.get(0).getAsJsonObject().getAsJsonArray("lights").size());
        for (JsonElement light : bridge.getAsJsonArray("lights")) {
            assertEquals("Ceiling", light.getAsJsonObject().get("name").getAsString());
            assertEquals(3, light.getAsJsonObject().get("fixtureType").getAsInt());
            assertEquals(2, light.getAsJsonObject().get("illuminationType").getAsInt());
        }
    }

    /** The active profile as the app stored it. */
    private static JsonObject storedProfile() throws Exception {
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("active_profile_id", "");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profiles/" + id);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A finger down and up on the view (the screens' choices react to touches). */
    private void touch(int id) {
        View v = activity.findViewById(id);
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
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + "; screen " + describe());
    }
}
