/*
 * Runs light-control flows on a stored Hue profile and checks their effects in two places. One is
 * the state of the bridge lights, read through hueLight and the Hue SDK's resource cache. The
 * other is the profile JSON that the app writes under files/profiles. Each test starts with
 * openEditLights, which picks a room page, applies the next mood and opens the edit-lights screen.
 * From there, type, touch and tapLight drive the editors as a user would, and storedProfile reads
 * the saved file back after a save or a rename.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.teltabex.hospitality.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jalvevan.teltabex.com.lumifihotel.fragments.AddRoomFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ControlGroupFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ControlLightFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.EditNameFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.view.EditTextBackEvent;
import jalvevan.teltabex.com.lumifihotel.view.SeekArc;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Light control on the stored Hue profile (Suite 201: colour lights 1, 2; Suite 202: tunable 3, dimmable 4): a group's and a
 * light's controls reach the bridge stand-in, renames and a new room reach the stored profile.
 */
public class LightControlJobsTest extends AppTest {

    @Test
    public void groupTakesTypedColourAndBrightness() throws Exception {
        openEditLights(1, "1");
        click(R.id.edit_button_rl); // Suite 201 holds colour lights only: their editor opens at once
        waitForScreen(ControlGroupFragment.class, 5);
        type(R.id.red_view, "255"); // the first change makes the room's colour group on the bridge
        // The group is looked up by name in the first bridge's resource cache; asserting on the
        // lights alone would not show that the group was created.
        waitUntil(() -> PHHueSDK.getInstance().getAllBridges().get(0).getResourceCache().getAllGroups().stream()
                .anyMatch(g -> g.getName().equals("201_CLR")), 5);
        type(R.id.green_view, "0");
        type(R.id.blue_view, "0");
        // Red is checked on both lights in the group, each having hue 0 and saturation 254, as
        // isRed requires.
        waitUntil(() -> isRed(hueLight("1")) && isRed(hueLight("2")), 5);
        type(R.id.brightness_view, "50"); // percent: 127 of 255, bri 127 of 254
        // 255 × 0.5 = 127.5, which reaches the bridge as 127.
        waitUntil(() -> hueLight("1").get("bri").getAsInt() == 127 && hueLight("2").get("bri").getAsInt() == 127, 5);

        click(R.id.save_button_rl);
        waitForScreen(EditLightsFragment.class, 10);
        // The colour is saved under the current mood's key, "energize", and a key that joins light
        // id 1 to its bridge.
        JsonObject saved = storedProfile().getAsJsonObject("profile_custom_colors").getAsJsonObject("energize")
                .getAsJsonObject("1@00:17:88:5a:1c:02");
        assertEquals(255, saved.getAsJsonObject("color").get("red").getAsInt());
        // The brightness is stored as a fraction of 255: 127 / 255 ≈ 0.498.
        assertEquals(0.498f, saved.get("brightness").getAsFloat(), 0.001f);
    }

    @Test
    public void lightTakesArcTemperatureAndTypedBrightness() throws Exception {
        openEditLights(2, "3");
        tapLight("Desk");
        waitForScreen(ControlLightFragment.class, 5);
        SeekArc arc = activity.findViewById(R.id.seekArc_tuna);
        int mired = Integer.parseInt(((EditText) activity.findViewById(R.id.t_view)).getText().toString());
        // Kelvin is 1000000 divided by mired; for example, a field showing 320 gives 1000000 / 320
        // = 3125K.
        assertTrue(describe(), texts().contains(1000000 / mired + "K")); // the arc's kelvin label shows the mired field
        // The middle of the right edge lies a quarter of the way round from the top centre, where
        // the arc starts.
        touch(arc, arc.getWidth(), arc.getHeight() / 2f); // a quarter round: 2000 K + 4500 / 4
        assertTrue(texts().contains("3125K"));
        // 1000000 / 3125 = 320 mired.
        waitUntil(() -> hueLight("3").get("ct").getAsInt() == 320, 5);
        // 255 × 0.2 = 51 sent as bri.
        type(R.id.t_brightness_view, "20"); // 51 of 255
        waitUntil(() -> hueLight("3").get("bri").getAsInt() == 51, 5);
    }

    @Test
    public void lightRenameIsStored() throws Exception {
        openEditLights(1, "1");
        tapLight("Bed left");
        waitForScreen(ControlLightFragment.class, 5);
        // A tap at (1, 1) falls inside the name control and opens the name editor.
        touch(activity.findViewById(R.id.edit_light_name), 1, 1);
        waitForScreen(EditNameFragment.class, 5);
        type(R.id.editText, "Reading lamp");
        waitForScreen(ControlLightFragment.class, 5);
        assertTrue(texts().contains("Reading lamp"));
        // The renamed light is the first light entry of the first paired bridge in the stored
        // bridgemanager section.
        assertEquals("Reading lamp", storedProfile().getAsJsonObject("bridgemanager").getAsJsonArray("pairedBridges")
                .get(0).getAsJsonObject().getAsJsonArray("lights").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void groupRenameAndNewRoomAreStored() throws Exception {
        openEditLights(1, "1");
        click(R.id.edit_button_rl); // Suite 201 holds colour lights only: their editor opens at once
        waitForScreen(ControlGroupFragment.class, 5);
        touch(activity.findViewById(R.id.edit_light_name), 1, 1);
        waitForScreen(EditNameFragment.class, 5);
        // A new room is added from the name editor; the typed name then renames the current group,
        // whose identifier is 201.
        click(R.id.add_room_button);
        waitForScreen(AddRoomFragment.class, 5);
        tapLight("KIDS ROOM");
        click("Confirm");
        waitForScreen(EditNameFragment.class, 5);
        type(R.id.editText, "Garden suite");
        waitForScreen(ControlGroupFragment.class, 5);
        String rooms = storedProfile().getAsJsonArray("rooms").toString();
        // The rooms JSON is the failure message, so a failing run shows what was stored.
        assertTrue(rooms, rooms.contains("{\"name\":\"Garden suite\",\"identifier\":\"201\""));
        assertTrue(rooms, rooms.contains("\"name\":\"KIDS ROOM\""));
    }

    @Test
    public void numericInputAndRenamingNeedTheirPermissions() throws Exception {
        // Both keys are removed from the profile, so numeric input and renaming are switched off.
        openEditLights(1, "1", "numeric_light_setting_input", "edit_light_names");
        tapLight("Bed left");
        waitForScreen(ControlLightFragment.class, 5);
        // isShown is also false when an ancestor is hidden, so these checks hold whether the views
        // or their containers are hidden.
        assertFalse(activity.findViewById(R.id.rgb_wrapper).isShown());
        assertFalse(activity.findViewById(R.id.edit_light_name).isShown());
        touch(activity.findViewById(R.id.edit_light_name), 1, 1);
        // With renaming off, a tap where the name control sits leaves the light screen open.
        assertTrue(screen() instanceof ControlLightFragment);
    }

    @Test
    public void temperatureArcSpansTheBridgesRangeAndKeyboardBackDropsTyping() throws Exception {
        openEditLights(2, "3");
        tapLight("Desk");
        waitForScreen(ControlLightFragment.class, 5);
        SeekArc arc = activity.findViewById(R.id.seekArc_tuna);
        // The top centre is the arc's start: 1000000 / 2000 = 500 mired.
        touch(arc, arc.getWidth() / 2f, 0); // the arc's start: 2000 K
        waitUntil(() -> hueLight("3").get("ct").getAsInt() == 500, 5);
        // One pixel left of the top centre is just short of a full turn: 1000000 / 6496 ≈ 153.9,
        // which reaches the bridge as 153.
        touch(arc, arc.getWidth() / 2f - 1, 0); // just before its end: 6496 K
        waitUntil(() -> hueLight("3").get("ct").getAsInt() == 153, 5);

        EditTextBackEvent brightness = activity.findViewById(R.id.t_brightness_view);
        String shown = brightness.getText().toString();
        brightness.setText("20");
        // Back is delivered before the keyboard handles it; the field must return to the text it
        // showed before, and the typed 20% (51) must never reach the bridge.
        brightness.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(shown, brightness.getText().toString());
        assertFalse(within(() -> hueLight("3").get("bri").getAsInt() == 51, 1));
    }

    /**
     * Stores the Hue profile (without the named permissions), picks a room on the mood screen, applies the next mood
     * there, waits for the room's light to change, and opens EDIT LIGHT.
     */
    private void openEditLights(int roomPage, String roomLight, String... withoutPermissions) throws Exception {
        // With no permissions to remove, the stored Hue profile is used as it is; otherwise a
        // changed copy is written under the same id before launch.
        if (withoutPermissions.length == 0) {
            launch(Stored.HUE);
        } else {
            JsonObject profile = JsonParser.parseString(new String(Files.readAllBytes(
                    new File("stubs/servers/standins/cloud/files/profiles/seaside.json").toPath()), "UTF-8")).getAsJsonObject();
            // Gson's asList is a live view of the array, so removeIf deletes the matching
            // permission entries from the profile itself.
            profile.getAsJsonArray("permissions").asList().removeIf(p -> Arrays.asList(withoutPermissions)
                    .contains(p.getAsJsonObject().get("key").getAsString()));
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profiles");
            dir.mkdirs();
            Files.write(new File(dir, Stored.HUE.id).toPath(), profile.toString().getBytes("UTF-8"));
            // commit writes synchronously, so both keys are stored before launch reads them: the
            // active id, and a key named by the id.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("active_profile_id", Stored.HUE.id).putString(Stored.HUE.id, Stored.HUE.id).commit();
            launch();
        }
        waitForScreen(MoodSwitcherFragment.class, 20);
        ((ViewPager) activity.findViewById(R.id.room_pager)).setCurrentItem(roomPage);
        idle();
        // The light's state is captured before the mood change, and the wait below blocks until it
        // differs. This makes sure the mood has reached the bridge before editing starts, so the
        // mood's own change is not mistaken for an edit.
        String before = hueLight(roomLight).toString();
        ViewPager moods = activity.findViewById(R.id.mood_pager);
        moods.setCurrentItem(moods.getCurrentItem() + 1);
        waitUntil(() -> !hueLight(roomLight).toString().equals(before), 5);
        openDrawerRow("EDIT LIGHT");
        waitForScreen(EditLightsFragment.class, 5);
    }

    private static boolean isRed(JsonObject state) {
        // Hue 0 is red, and 254 is the highest saturation in the Hue light state.
        return state.get("hue").getAsInt() == 0 && state.get("sat").getAsInt() == 254;
    }

    /** Types into a numeric field and presses the keyboard's Done. */
    private void type(int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        // The IME_ACTION_DONE editor action runs the field's editor-action handling, as the
        // keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** A tap (down and up) at x, y of the view. */
    private static void touch(View view, float x, float y) {
        // Both events share one down time, and the up event comes 50 ms later, so the view
        // receives one short tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the grid or list item that shows this text. */
    private void tapLight(String text) {
        View item = find(activity.getWindow().getDecorView(), text);
        // Climbs from the text view to the direct child of the AdapterView, because
        // performItemClick needs that item view and its position. If no shown view has the text,
        // find returns null and this climb throws a NullPointerException.
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static View find(View v, String text) {
        // The search is depth-first over shown views only, and the first match in child order wins
        // when several views show the same text.
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v.isShown() && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private JsonObject storedProfile() throws Exception {
        // The same file that openEditLights writes: the Hue profile id under files/profiles.
        File file = new File(activity.getFilesDir(), "profiles/" + Stored.HUE.id);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
    }
}
