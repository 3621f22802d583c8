/*
 * Drives the scheduling screens reached from the drawer and checks what each one writes to the Hue
 * bridge's REST API or to the gateway's schedule list. It also covers the sun-times alarm and the
 * reset. Every test first calls launchScheduling, which writes the profile with the scheduling
 * permissions and optionally another project name, then launches. Some tests put schedules, scenes
 * or groups on the bridge before launching through hueBridge. The popup, setTimes, pickMood and
 * tapTimeline helpers play the editors' taps in the order each screen needs. A Hue schedule's
 * description, read back through hueSchedules, carries the profile id, mood, type and times. The
 * gateway's schedules are checked as "name start-end" strings, one per room.
 */
package jalvevan.teltabex.com.lumifihotel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtetia.lib.ProfileScheduler;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfConnectionManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.tcp.LmfTcpBridge;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import jalvevan.teltabex.com.lumifihotel.adapters.MoodPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleAndTimerEditFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleListFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment2;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment3;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleTimerEditFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.SunriseSunsetFragment;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standins.gateway.GatewayStandIn;

/** Schedule jobs and the sun-times alarm, from the drawer, on the bridge and gateway stand-ins. */
public class ScheduleJobsTest extends AppTest {

    /** A mood at 07:30-09:15 on Monday and Wednesday, moved to 10:00-11:30, then deleted: the bridge follows. */
    @Test
    public void hueScheduleManagerPutsMovesAndDeletesASchedule() throws Exception {
        // On a Hue profile the manager is ScheduleManagerFragment2. "MO" selects Monday before "+
        // Add", so Monday is already set when the popup opens, and tapping "we" adds Wednesday.
        launchScheduling(Stored.HUE, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SCHEDULE MANAGER");
        ScheduleManagerFragment2 manager = waitForScreen(ScheduleManagerFragment2.class, 5);
        click("MO");
        click("+ Add");
        View popup = popup();
        pickMood(popup, "energize");
        // On this screen the end field is reached through the parent of end_time, and the picker
        // starts on the start time.
        setTimes(popup, popup.findViewById(R.id.end_time).getParent(), 7, 30, 9, 15);
        // From the times step, Next moves to the days, then to the summary that shows the mood,
        // and then confirms.
        popup.findViewById(R.id.next_button).performClick();
        popup.findViewById(R.id.we_textView).performClick();
        popup.findViewById(R.id.next_button).performClick();
        assertEquals("Mood: energize", ((TextView) popup.findViewById(R.id.mood_confirm)).getText().toString());
        popup.findViewById(R.id.next_button).performClick(); // Confirm
        waitUntil(() -> hueSchedules().contains("\"localtime\":\"W80/T07:30:00\""), 10); // Monday 64 + Wednesday 16
        // The description stores the start padded but the end as the picker gave it, so 9:15 has
        // no leading zero.
        assertTrue(hueSchedules(), hueSchedules().contains("seaside-hue;1;0;07:30;9:15"));

        // Hour 8 falls inside 07:30–09:15, so the tap opens that schedule's editor. Three Nexts
        // keep its mood and days and save only the new times.
        tapTimeline(manager, 8);
        setTimes(popup(), popup().findViewById(R.id.end_time).getParent(), 10, 0, 11, 30);
        for (int i = 0; i < 3; i++) {
            popup().findViewById(R.id.next_button).performClick();
        }
        waitUntil(() -> hueSchedules().contains("\"localtime\":\"W80/T10:00:00\""), 10);
        assertTrue(hueSchedules(), hueSchedules().contains("seaside-hue;1;0;10:00;11:30")); // still energize

        tapTimeline(manager, 10.5f);
        popup().findViewById(R.id.delete_button).performClick();
        confirmDialog();
        waitUntil(() -> hueSchedules().equals("{}"), 10);
    }

    /** On the gateway a schedule is the mood's scene in each room turned into a daily schedule scene. */
    @Test
    public void gatewayScheduleManagerPutsMovesAndDeletesASchedule() throws Exception {
        launchScheduling(Stored.GATEWAY, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SCHEDULE MANAGER");
        ScheduleManagerFragment3 manager = waitForScreen(ScheduleManagerFragment3.class, 5);
        // a delete with no listener (and no match) frees the gateway for the next edit
        LmfTcpBridge gateway = (LmfTcpBridge) LmfBridgeManager.getInstance().getBridges().iterator().next();
        // Waits until the gateway has cached its scenes, so that the delete and the schedule that
        // follows have scenes to look up.
        waitUntil(() -> gateway.activeProfileCachedScenes != null && !gateway.activeProfileCachedScenes.isEmpty(), 10);
        ProfileScheduler unknown = new ProfileScheduler();
        unknown.setChange_to("energize");
        unknown.setStart_time("2026-01-01/07:30");
        unknown.setEnd_time("9:15");
        gateway.deleteScheduler(unknown, null, null);
        click("+ Add");
        View popup = popup();
        pickMood(popup, "energize");
        setTimes(popup, popup.findViewById(R.id.end_time), 7, 30, 9, 15);
        popup.findViewById(R.id.save_button).performClick();
        // Night 23:00-06:00 is already on the gateway. The new schedule shows up twice, once for
        // each room's scene.
        waitUntil(() -> GatewayStandIn.schedules().toString().equals("[Night 23:00-06:00, energize 07:30-9:15, energize 07:30-9:15]"), 20);

        // Taps wait for the progress overlay to hide, because the manager is still busy with the
        // previous save until then.
        waitUntil(() -> !manager.getView().findViewById(R.id.progress_wrapper).isShown(), 10);
        tapTimeline(manager, 8);
        setTimes(popup(), popup().findViewById(R.id.end_time), 10, 0, 11, 30);
        popup().findViewById(R.id.save_button).performClick();
        waitUntil(() -> GatewayStandIn.schedules().toString().equals("[Night 23:00-06:00, energize 10:00-11:30, energize 10:00-11:30]"), 20);

        waitUntil(() -> !manager.getView().findViewById(R.id.progress_wrapper).isShown(), 10);
        tapTimeline(manager, 10.5f);
        popup().findViewById(R.id.delete_button).performClick();
        confirmDialog();
        waitUntil(() -> GatewayStandIn.schedules().toString().equals("[Night 23:00-06:00]"), 20);
    }

    /** The list shows the bridge's schedule; a tap opens its editor, a swipe and the menu's button delete it. */
    @Test
    public void scheduleListOpensTheEditorAndSwipeDeletes() throws Exception {
        // Puts one of the profile's schedules on the bridge before launch, so the list loads it
        // from the bridge rather than from an edit in this run.
        hueBridge("POST", "/schedules", "{\"name\":\"1234\",\"description\":\"seaside-hue;2;0;07:30;9:15\",\"localtime\":\"W80/T07:30:00\","
                + "\"command\":{\"address\":\"/api/" + HUE_USER + "/groups/0/action\",\"method\":\"PUT\",\"body\":{\"on\":false}}}");
        launchScheduling(Stored.HUE, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SCHEDULES LIST");
        ScheduleListFragment list = waitForScreen(ScheduleListFragment.class, 5);
        ListView rows = list.getView().findViewById(R.id.list_item);
        waitUntil(() -> rows.getCount() == 1, 5);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("Edit your schedule", ((TextView) popup().findViewById(R.id.popup_title)).getText().toString());
        popup().findViewById(R.id.cancel_button).performClick();
        advance(600);

        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        int y = row.getTop() + row.getHeight() / 2;
        // A 190 px drag to the left from 10 px inside the right edge opens the row's swipe menu.
        // The menu is the row's second child.
        touch(rows, MotionEvent.ACTION_DOWN, rows.getWidth() - 10, y);
        touch(rows, MotionEvent.ACTION_MOVE, rows.getWidth() - 200, y);
        touch(rows, MotionEvent.ACTION_UP, rows.getWidth() - 200, y);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick(); // the menu's delete button
        waitUntil(() -> hueSchedules().equals("{}") && rows.getCount() == 0, 10);
    }

    /**
     * A 30-minute sleep timer turns the room group off; a wake-up alarm at 06:45 runs relax (the next 06:45); each
     * switched off again and saved leaves the bridge.
     */
    @Test
    public void sleepTimerAndWakeUpAlarmReachTheBridge() throws Exception {
        // Puts the profile's room group on the bridge. The sleep schedule's command has to switch
        // off group 1, the group this POST creates.
        hueBridge("POST", "/groups", "{\"name\":\"99999_seaside-hue\",\"lights\":[\"1\",\"2\",\"3\",\"4\"]}");
        launchScheduling(Stored.HUE, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SLEEP TIMER");
        ScheduleAndTimerEditFragment timer = waitForScreen(ScheduleAndTimerEditFragment.class, 5);
        ((ToggleButton) timer.getView().findViewById(R.id.toggleButton1)).setChecked(true);
        click(R.id.time_picker_button);
        ListView minutes = timer.getView().findViewById(R.id.listView_minutes);
        minutes.performItemClick(minutes.getAdapter().getView(2, null, minutes), 2, 2); // 30 MINUTES
        click("Save");
        waitForScreen(MoodSwitcherFragment.class, 10);
        waitUntil(() -> hueSchedules().contains("seaside-hue;0;2"), 5); // Off, type sleep timer
        // The sleep timer is the bridge's first schedule here, so it is read under id "1".
        JsonObject sleep = hue("/schedules").getAsJsonObject().getAsJsonObject("1");
        assertTrue(sleep.toString(), sleep.get("command").toString().contains("/groups/1/action\",\"method\":\"PUT\",\"body\":{\"on\":false}"));
        // Its one-time localtime must fall 30 minutes from now, with one minute of tolerance.
        assertEquals(30, minutesAhead(sleep.get("localtime").getAsString(), "yyyy-MM-dd'T'HH:mm:ss"), 1);

        openDrawerRow("WAKE UP ALARM");
        ScheduleAndTimerEditFragment alarm = waitForScreen(ScheduleAndTimerEditFragment.class, 5);
        ((ToggleButton) alarm.getView().findViewById(R.id.toggleButton)).setChecked(true);
        TimePicker picker = alarm.getView().findViewById(R.id.time_picker_start);
        picker.setHour(6);
        picker.setMinute(45);
        click("Save");
        waitForScreen(MoodSwitcherFragment.class, 10);
        waitUntil(() -> hueSchedules().contains("seaside-hue;2;3;06:45;07:45"), 5); // relax, type wake-up
        assertTrue(hueSchedules(), hueSchedules().contains("seaside-hue;0;2")); // the sleep timer stays
        // The wake-up alarm goes on the next 06:45. If the time is already 06:45 or later, that is
        // tomorrow's date. The expected localtime is then that date followed by T06:45:00.
        Calendar next = Calendar.getInstance();
        if (next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE) >= 6 * 60 + 45) {
            next.add(Calendar.DATE, 1);
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(next.getTime());
        assertTrue(hueSchedules(), hueSchedules().contains("\"localtime\":\"" + day + "T06:45:00\""));

        switchOffAndSave("SLEEP TIMER", R.id.toggleButton1); // reopened, switched on and off, saved
        waitUntil(() -> !hueSchedules().contains("seaside-hue;0;2"), 5);
        assertTrue(hueSchedules(), hueSchedules().contains("seaside-hue;2;3;06:45;07:45")); // the alarm stays
        switchOffAndSave("WAKE UP ALARM", R.id.toggleButton);
        waitUntil(() -> hueSchedules().equals("{}"), 5);
    }

    /** Reopens the timer's screen, switches it off and saves: the Hue screen opens off, the gateway's on with the timer set. */
    private void switchOffAndSave(String row, int toggleId) {
        // A Hue profile's screen opens unchecked. Switching it on and then off makes
        // setChecked(false) an actual change, because CompoundButton notifies only when the state
        // changes. A TCP profile's screen opens checked, so the test waits until it is checked and
        // switches it off.
        openDrawerRow(row);
        ToggleButton toggle = activity.findViewById(toggleId);
        if (LmfConnectionManager.isTcpProfile) {
            waitUntil(toggle::isChecked, 10);
        } else {
            toggle.setChecked(true);
        }
        toggle.setChecked(false);
        click("Save");
        waitForScreen(MoodSwitcherFragment.class, 10);
    }

    /** Sunrise switching shows the cloud's sunrise and switches off 30 minutes before it. */
    @Test
    public void sunriseScheduleFollowsTheCloudsSunrise() throws Exception {
        // Needs the room group, like the sleep timer, so the sunrise schedule has a group to
        // switch off.
        hueBridge("POST", "/groups", "{\"name\":\"99999_seaside-hue\",\"lights\":[\"1\",\"2\",\"3\",\"4\"]}");
        launchScheduling(Stored.HUE, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SUNRISE SCHEDULE");
        SunriseSunsetFragment sun = waitForScreen(SunriseSunsetFragment.class, 5);
        String sunrise = cloudSunTimes().get("sunrise").getAsString();
        waitUntil(() -> texts().contains("Sun rises at " + sunrise), 10);
        ((ToggleButton) sun.getView().findViewById(R.id.toggleButton1)).setChecked(true);
        click(R.id.time_picker_button);
        ListView offsets = sun.getView().findViewById(R.id.listView_minutes);
        // Row 0 of the offset list holds the before/after choice. Its before_textView sets the
        // offset direction, and row 3 is the 30-minute offset.
        offsets.getAdapter().getView(0, null, offsets).findViewById(R.id.before_textView).performClick();
        offsets.performItemClick(offsets.getAdapter().getView(3, null, offsets), 3, 3); // row 0 is before/after
        assertTrue(describe(), texts().contains("30 minutes before"));
        click("Save");
        waitUntil(() -> hueSchedules().contains("seaside-hue;0;4"), 10); // Off, type sunrise
        String at = hue("/schedules").getAsJsonObject().getAsJsonObject("1").get("localtime").getAsString();
        // The time part of the localtime must equal the cloud's sunrise minus 30 minutes. For
        // example, 06:40:00 AM gives 06:10:00. The date part may be today or tomorrow, which the
        // range check below allows.
        assertEquals(plus(sunrise, -30) + ":00", at.substring(at.indexOf('T') + 1)); // the next one, today or tomorrow
        double ahead = minutesAhead(at, "yyyy-MM-dd'T'HH:mm:ss");
        assertTrue(at, ahead > -1 && ahead <= 24 * 60);
        waitForScreen(MoodSwitcherFragment.class, 5);
    }

    /** A sun-times answer whose status is not success (a project the cloud has no venue for): the last saved sunset is shown. */
    @Test
    public void sunTimesFallBackToTheSavedOnesWhenTheCloudHasNone() throws Exception {
        // Stores a sunset before launch and switches the project to "atlantis". The cloud returns
        // a status other than success for that project, so the screen shows the stored "06:10:00
        // PM".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sunset_saved", "06:10:00 PM").commit();
        launchScheduling(Stored.HUE, "atlantis");
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SUNSET SCHEDULE");
        waitForScreen(SunriseSunsetFragment.class, 5);
        waitUntil(() -> texts().contains("Sun sets at 06:10:00 PM"), 10);
    }

    /**
     * A gateway profile's sleep timer is a one-time "Off" scene on the gateway, a wake-up alarm a slot of its mood's
     * scene ending an hour later; reopened, each screen shows the one set, and switched off and saved it leaves the gateway.
     */
    @Test
    public void gatewaySleepTimerIsAOneTimeScene() throws Exception {
        launchScheduling(Stored.GATEWAY, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("SLEEP TIMER");
        ScheduleTimerEditFragment timer = waitForScreen(ScheduleTimerEditFragment.class, 5);
        ((ToggleButton) timer.getView().findViewById(R.id.toggleButton1)).setChecked(true);
        click(R.id.time_picker_button);
        ListView minutes = timer.getView().findViewById(R.id.listView_minutes);
        minutes.performItemClick(minutes.getAdapter().getView(2, null, minutes), 2, 2); // 30 MINUTES
        click("Save");
        // Night is already on the gateway. The timer adds an "Off" schedule for each of rooms 101
        // and 102, and the two must be identical.
        waitUntil(() -> GatewayStandIn.schedules().size() == 3, 10); // Night, and Off in rooms 101 and 102
        String off = GatewayStandIn.schedules().get(2);
        assertTrue(off, off.startsWith("Off ") && GatewayStandIn.schedules().get(1).equals(off));
        // Drops the "Off " prefix and everything from the last colon, leaving a "yyyy-M-d HH:mm"
        // time. That time must be 30 minutes ahead, give or take one.
        assertEquals(30, minutesAhead(off.substring(4, off.lastIndexOf(':')), "yyyy-M-d HH:mm"), 1);
        waitForScreen(MoodSwitcherFragment.class, 5);
        switchOffAndSave("SLEEP TIMER", R.id.toggleButton1); // reopened, it shows the timer set
        waitUntil(() -> GatewayStandIn.schedules().size() == 1, 10); // Night alone

        openDrawerRow("WAKE UP ALARM");
        ScheduleTimerEditFragment alarm = waitForScreen(ScheduleTimerEditFragment.class, 5);
        ((ToggleButton) alarm.getView().findViewById(R.id.toggleButton)).setChecked(true);
        ViewPager moods = alarm.getView().findViewById(R.id.groupPagerSchedule);
        // Mood tiles in the schedule pager carry the mood's index as their view id, so indexOfMood
        // finds the "focus" tile to tap.
        moods.findViewById(((MoodPagerAdapter) moods.getAdapter()).indexOfMood(LmfConfigManager.getInstance().getMoodByName("focus"))).performClick();
        TimePicker picker = alarm.getView().findViewById(R.id.time_picker_start);
        picker.setHour(7);
        picker.setMinute(5);
        click("Save");
        waitUntil(() -> GatewayStandIn.schedules().contains("focus 07:05-08:05"), 10); // ends an hour later
        waitForScreen(MoodSwitcherFragment.class, 5);
        switchOffAndSave("WAKE UP ALARM", R.id.toggleButton);
        waitUntil(() -> !GatewayStandIn.schedules().toString().contains("07:05"), 10);
    }

    /** Reset drops the bridge's schedules and stale scenes and recreates each mood's scene per room. */
    @Test
    public void resetToDefaultsRecreatesScenesAndDropsSchedules() throws Exception {
        // Puts a scene and a schedule on the bridge beforehand, neither of them made by this
        // launch. The reset has to remove both.
        hueBridge("POST", "/scenes", "{\"name\":\"old\",\"lights\":[\"5\"]}");
        hueBridge("POST", "/schedules", "{\"name\":\"1234\",\"description\":\"seaside-hue;1;0;07:30;9:15\",\"localtime\":\"W80/T07:30:00\","
                + "\"command\":{\"address\":\"/api/" + HUE_USER + "/groups/0/action\",\"method\":\"PUT\",\"body\":{\"on\":false}}}");
        launchScheduling(Stored.HUE, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        openDrawerRow("RESET TO DEFAULTS");
        confirmDialog();
        // Expects six scenes: two moods times three groups, rooms 201 and 202 and the profile's
        // room group. Each scene is named with id(mood + "_" + group).
        waitUntil(() -> hueSchedules().equals("{}") && hue("/scenes").getAsJsonObject().size() == 6, 30);
        String scenes = hue("/scenes").toString();
        for (String mood : new String[]{"relax", "energize"}) {
            for (String room : new String[]{"201", "202", "99999_seaside-hue"}) {
                assertTrue(mood + "_" + room, scenes.contains("\"name\":\"" + id(mood + "_" + room) + "\""));
            }
        }
    }

    /** Connecting arms the sun-times alarm; when it fires, the bridge's sun schedules move to the day's sun times plus their offsets. */
    @Test
    public void sunsetAlarmPushesTheDaysSunTimesToTheBridge() throws Exception {
        // Two sun schedules named with id() of names that carry their offsets, 30 for sunset and
        // 90 for sunrise. W127 is all seven day bits, 64 + 32 + 16 + 8 + 4 + 2 + 1, at a noon
        // placeholder time.
        for (String name : new String[]{"sunset_30 MINUTES99999", "sunrise_90 MINUTES99999"}) {
            hueBridge("POST", "/schedules", "{\"name\":\"" + id(name) + "\",\"description\":\"9:0\",\"localtime\":\"W127/T12:00:00\","
                    + "\"command\":{\"address\":\"/api/" + HUE_USER + "/groups/0/action\",\"method\":\"PUT\",\"body\":{\"on\":false}}}");
        }
        launchScheduling(Stored.HUE, null);
        waitForScreen(MoodSwitcherFragment.class, 20);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm that connecting arms must fire about 120 s from now, within 30 s either way.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 120_000) < 30_000); // in two minutes
        alarm.operation.send();
        JsonObject sun = cloudSunTimes();
        // The expected times are the cloud's sun times plus the offsets in the names. plus returns
        // "HH:mm", so the contains check matches whatever seconds follow.
        String sunset = "W127/T" + plus(sun.get("sunset").getAsString(), 30);
        String sunrise = "W127/T" + plus(sun.get("sunrise").getAsString(), 90);
        waitUntil(() -> hueSchedules().contains(sunset) && hueSchedules().contains(sunrise), 10);
        assertTrue(alarms.getNextScheduledAlarm() != null); // re-armed
    }

    /**
     * Rule: a Hue schedule's description "profile;mood index + 1;type;start[,SR|SS±offset];end[,..]" carries the
     * astro times the bridge's own time can't, and reading the bridge's schedules gives them back.
     */
    @Test
    public void hueScheduleDescriptionCarriesAstroTimesBothWays() throws Exception {
        // another app's schedule on the bridge is passed over
        hueBridge("POST", "/schedules", "{\"name\":\"9999\",\"description\":\"other-app;on\",\"localtime\":\"W80/T07:30:00\","
                + "\"command\":{\"address\":\"/api/" + HUE_USER + "/groups/0/action\",\"method\":\"PUT\",\"body\":{\"on\":false}}}");
        // A schedule from another app, whose description has a different form, is already on the
        // bridge. The test relies on it being passed over: getAllSchedules below must return only
        // the schedule created here.
        launchScheduling(Stored.HUE, "atlantis"); // no cloud mood config: moods are the base ones
        waitForScreen(MoodSwitcherFragment.class, 20);
        ProfileScheduler sent = new ProfileScheduler();
        sent.setChange_to("relax");
        sent.setStart_time("2026-03-05/07:30");
        sent.setEnd_time("18:00");
        sent.setStartTimeAstro("SR");
        sent.setOffsetStart(-15);
        sent.setEndTimeAstro("SS");
        sent.setOffsetEnd(30);
        sent.setScheduleType(1);
        // The days are written with Monday first, so "0000011" is Saturday and Sunday. That gives
        // the bits 2 + 1 = W3 on the bridge.
        sent.setRecurringDaysBinary("0000011");
        LmfBridgeManager.getInstance().createScheduler(sent, LmfRoomManager.getInstance().getSingleProfileRoom(), activity, "rule", true, null);
        waitUntil(() -> hueSchedules().contains("\"description\":\"seaside-hue;2;1;07:30,SR-15;18:00,SS+30\""), 10);
        assertTrue(hueSchedules(), hueSchedules().contains("\"localtime\":\"W3/T07:30:00\"")); // Saturday 2 + Sunday 1

        waitUntil(() -> LmfBridgeManager.getInstance().getAllSchedules().size() == 1, 5);
        ProfileScheduler read = LmfBridgeManager.getInstance().getAllSchedules().get(0);
        // Reading the schedule back has to restore every field that createScheduler was given,
        // including the astro codes and offsets decoded from the description.
        assertEquals(sent.getNameAndIdentifier(), read.getNameAndIdentifier());
        assertEquals("relax", read.getChange_to());
        assertEquals(Arrays.asList("SR", -15, "SS", 30, "18:00", 1, "0000011"), Arrays.asList(read.getStartTimeAstro(),
                read.getOffsetStart(), read.getEndTimeAstro(), read.getOffsetEnd(), read.getEnd_time(), read.getScheduleType(),
                read.getRecurringDaysBinary()));

        // the astro schedule opened and left, a new one with a clock start keeps the default clock end
        openDrawerRow("SCHEDULE MANAGER");
        ScheduleManagerFragment2 manager = waitForScreen(ScheduleManagerFragment2.class, 5);
        click("SA");
        // Saturday at 12:00 lies inside 07:30–18:00, so the tap opens the astro schedule's editor.
        // The test cancels it and waits 1000 ms, which lets the next Add start fresh.
        tapTimeline(manager, 12);
        assertEquals("Edit your schedule", ((TextView) popup().findViewById(R.id.popup_title)).getText().toString());
        popup().findViewById(R.id.cancel_button).performClick();
        advance(1000);
        click("MO");
        click("+ Add");
        View popup = popup();
        pickMood(popup, "relax");
        TimePicker picker = popup.findViewById(R.id.time_picker);
        picker.setHour(7);
        picker.setMinute(0);
        for (int i = 0; i < 3; i++) {
            popup.findViewById(R.id.next_button).performClick();
        }
        waitUntil(() -> hueSchedules().contains("\"localtime\":\"W64/T07:00:00\""), 10);
        // With only the start set, the new schedule keeps the default end of 23:59 rather than the
        // 18:00 end of the astro schedule opened before it.
        assertTrue(hueSchedules(), hueSchedules().contains(";07:00;23:59\""));
    }

    // ---- helpers

    /**
     * Stores the profile as the app does, with the permissions of the schedule rows (and RESET) in its data and,
     * when given, another project name; then launches the app.
     */
    private void launchScheduling(Stored stored, String project) throws Exception {
        // Edits the profile JSON as text, so the match depends on the file's exact `"permissions":
        // [` spacing.
        String json = new String(Files.readAllBytes(new File("stubs/servers/standins/cloud/files/profiles/" + stored.file).toPath()),
                StandardCharsets.UTF_8);
        String permissions = "";
        for (String key : new String[]{"connected_schedule", "schedule_list", "sleep_timer", "astrological_clock", "profile_reset"}) {
            permissions += (permissions.isEmpty() ? "" : ",") + "{\"key\":\"" + key + "\",\"value\":true}";
        }
        // Splices the five permission objects into the array. An empty array becomes exactly those
        // five. A non-empty array gets them in front of its existing entries, joined by a comma.
        // If the text matches neither form, the profile keeps its permissions unchanged.
        json = json.contains("\"permissions\": []") ? json.replace("\"permissions\": []", "\"permissions\": [" + permissions + "]")
                : json.replace("\"permissions\": [", "\"permissions\": [" + permissions + ",");
        if (project != null) {
            // Swaps the first profile_username made of word characters for the given project, so
            // the app asks the cloud about that project.
            json = json.replaceFirst("\"profile_username\": \"\\w+\"", "\"profile_username\": \"" + project + "\"");
        }
        Context app = RuntimeEnvironment.getApplication();
        File profiles = new File(app.getFilesDir(), "profiles");
        profiles.mkdirs();
        Files.write(new File(profiles, stored.id).toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Writes the file under profiles/<id> and marks it active before launch, which is where
        // launch() expects to find it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("active_profile_id", stored.id).commit();
        launch();
    }

    /**
     * Idles first so that a popup posted by the last tap is attached. The popup's root is the
     * parent of its title on the current screen.
     */
    private View popup() {
        idle();
        return (View) screen().getView().findViewById(R.id.popup_title).getParent();
    }

    /** A tap on the mood's tile in the popup's mood grid (the tile sits under its title). */
    private static void pickMood(View popup, String title) {
        // Takes the first view whose text matches the title. The tappable tile is the title
        // parent's child at index 1. If no view matches, found.get(0) throws.
        ViewGroup grid = popup.findViewById(R.id.groupPager);
        ArrayList<View> found = new ArrayList<>();
        grid.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((ViewGroup) found.get(0).getParent()).getChildAt(1).performClick();
    }

    /** Start and end through the popup's time picker: a tap on the start, the picker, a tap on the end, the picker. */
    private void setTimes(View popup, Object endField, int startHour, int startMinute, int endHour, int endMinute) {
        // The gateway editor (ScheduleManagerFragment3) shares one picker between start and end.
        // The start field has to be tapped first and the end tapped again afterwards to take the
        // value. The Hue editor's picker starts on the start time. endField is an Object because
        // the Hue test passes the end field's parent, a ViewParent, and the gateway test passes
        // the view itself.
        TimePicker picker = popup.findViewById(R.id.time_picker);
        if (screen() instanceof ScheduleManagerFragment3) {
            popup.findViewById(R.id.start_time).performClick();
        }
        picker.setHour(startHour);
        picker.setMinute(startMinute);
        ((View) endField).performClick();
        picker.setHour(endHour);
        picker.setMinute(endMinute);
        if (screen() instanceof ScheduleManagerFragment3) {
            ((View) endField).performClick();
        }
        idle();
    }

    /** A tap on the shown day's timeline at that hour (the schedule there opens, or the add popup). */
    private void tapTimeline(android.app.Fragment manager, float hour) {
        // Waits 600 ms for paging or closing animations to settle. The day page is found by its
        // id, which equals its position.
        advance(600);
        ViewPager days = manager.getView().findViewById(R.id.calendarDaysPager);
        View page = days.findViewById(days.getCurrentItem());
        // Each hour takes 40 dp on the timeline, so y is hour × 40 dp. For example, 10.5 h at
        // density 1 gives 420 px. x is a fixed 50 px.
        int y = (int) (hour * CommonUtils.dpToPx(40));
        touch(page, MotionEvent.ACTION_DOWN, 50, y);
        touch(page, MotionEvent.ACTION_UP, 50, y);
        advance(600);
    }

    /**
     * Each event gets the current uptime as both its down time and its event time, and the looper
     * idles after every event.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns "" on any exception, so waitUntil predicates built on it keep polling instead of
     * failing.
     */
    private static String hueSchedules() {
        try {
            return hue("/schedules").toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends a raw bridge API request as this app's user. getInputStream throws for an HTTP error
     * status, so a rejected setup request fails the test.
     */
    private static String hueBridge(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.2/api/" + HUE_USER + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Asks the cloud for the seaside project's sun times. Their sunrise and sunset are in the
     * "hh:mm:ss a" form that plus parses.
     */
    private static JsonObject cloudSunTimes() throws Exception {
        try (java.io.InputStream in = new URL("http://api.hotelservice.example/timesets?projectName=seaside").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Minutes from now to that time. */
    private static double minutesAhead(String time, String pattern) throws Exception {
        // Parses in the default time zone. The result is negative when the time has already
        // passed.
        return (new SimpleDateFormat(pattern, Locale.US).parse(time).getTime() - System.currentTimeMillis()) / 60_000.0;
    }

    /** "hh:mm:ss a" plus minutes, as "HH:mm". */
    private static String plus(String time, int minutes) throws Exception {
        // The parsed time sits on the epoch day. Adding minutes can roll it over midnight, but
        // only HH:mm is printed. For example, "06:10:00 PM" + 30 gives "18:40", and "11:50:00 PM"
        // + 30 gives "00:20".
        Calendar at = Calendar.getInstance();
        at.setTime(new SimpleDateFormat("hh:mm:ss a", Locale.US).parse(time));
        at.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("HH:mm", Locale.US).format(at.getTime());
    }

    /** A bridge schedule's or scene's name: the first 32 bits of the name's SHA-1, in decimal. */
    private static String id(String name) throws Exception {
        // Builds an unsigned big-endian value from digest bytes 0 to 3. Byte 0 is shifted as a
        // long, so a high bit stays positive. For example, bytes 80 00 00 01 give 2147483649, not
        // a negative int.
        byte[] d = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(((d[0] & 0xffL) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff));
    }
}
