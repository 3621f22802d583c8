/*
 * Broadcast receiver that refreshes the sunrise and sunset schedules on every lighting bridge each
 * time its alarm fires. If the lighting SDK is already connected, it asks SunTimesTask for the sun
 * times of the active profile's username right away. Otherwise it registers itself as the SDK
 * listener, connects the first stored profile, and fetches from onProfileConnected. Fetched times
 * are saved in the default SharedPreferences and reused when a later fetch fails. Every receive
 * re-arms the alarm for two minutes later, so the cycle keeps repeating.
 */
package jalvevan.teltabex.com.lumifihotel.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.LmfSDKListener;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.model.schedule.SunriseObject;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;

import jalvevan.teltabex.com.lumifihotel.network.SunTimesTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SunsetAlarmReceiver extends BroadcastReceiver implements LmfSDKListener, SunTimesTask.SunTimesCallback {
    /**
     * Static, so the username set in onReceive or onProfileConnected is the one refreshSunTimes
     * later passes to SunTimesTask.
     */
    private static String currentUsername;
    /**
     * Offset labels: each becomes part of a schedule id and is turned into an hour/minute offset
     * in updateSunriseSchedules; the empty first entry gives an offset of zero.
     */
    private String[] durationLabels = {"", "1 MINUTE", "15 MINUTES", "30 MINUTES", "45 MINUTES", "60 MINUTES", "90 MINUTES", "120 MINUTES"};
    /**
     * Set at the start of onReceive; onSuccess2 and onFailure run later and rely on it already
     * being set.
     */
    SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isConnected = LmfSDK.getInstance().getIsConnected();

        if (isConnected) {
            currentUsername = LmfSDK.getInstance().getActiveProfile().getProfileUsername();

            refreshSunTimes();
        }
        else {
            // When not connected, this instance becomes the SDK listener, so the fetch happens
            // from onProfileConnected once the connection succeeds.
            LmfSDK.getInstance().setup(this, context);

            List<Profile> profileList = LmfSDK.getInstance().getProfiles();

            // With no stored profiles nothing is connected and no fetch happens on this alarm; the
            // next alarm tries again.
            if (profileList.size() != 0)
                LmfSDK.getInstance().connect(profileList.get(0), this);
        }

        // Re-armed whether or not a fetch started, which keeps the two-minute cycle going.
        SunsetAlarmReceiver.scheduleAlarm(context);
    }

    @Override
    public void onProfileConnected() {
        currentUsername = LmfSDK.getInstance().getActiveProfile().getProfileUsername();

        refreshSunTimes();
    }

    @Override
    public void showMoodsScreenWithConnectionUI() {}

    @Override
    public void onProfileInvalid(LmfProfileManager.ProfileInvalidReason reason) {}

    @Override
    public void onBridgeConnectionFailed() {}

    public static void scheduleAlarm(Context context) {
        Intent intentAlarm = new Intent(context, SunsetAlarmReceiver.class);

        // The fixed request code 1331 with FLAG_UPDATE_CURRENT makes every call match the same
        // PendingIntent, so re-arming replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1331, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 2);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires at wall-clock time now plus two minutes and wakes the device if it is
        // asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Each call starts a new SunTimesTask; its result comes back to this instance through
     * onSuccess2 or onFailure.
     */
    private void refreshSunTimes() {
        new SunTimesTask(this, currentUsername).execute();
    }

    @Override
    public void onSuccess2(JSONObject objectRecieved) {
        String sunrise = null;
        String sunset = null;

        // If sunrise is missing, getString throws before sunset is read, so both stay null and
        // nothing is saved.
        try {
            sunrise = objectRecieved.getString("sunrise");
            sunset = objectRecieved.getString("sunset");
        } catch (JSONException e) {
            Log2.error(e.toString());
        }

        SharedPreferences.Editor editor = preferences.edit();

        // A value is stored only when it carries the expected marker; for example, "06:10:00 AM"
        // is saved as sunrise, while a sunset without PM leaves the previously saved value in
        // place.
        if ((sunrise != null && !sunrise.isEmpty()) && sunrise.contains("AM"))
            editor.putString("sunrise_saved", sunrise);

        if ((sunset != null && !sunset.isEmpty()) && sunset.contains("PM"))
            editor.putString("sunset_saved", sunset);

        // commit writes synchronously, so onFailure on a later alarm can read these values.
        editor.commit();

        // The received object is passed on unchanged even when the checks above rejected its
        // values.
        updateSunriseSchedules(objectRecieved);
    }

    @Override
    public void onFailure(String msgError) {
        // On a failed fetch the last saved times are used, and the built-in defaults only when
        // nothing was ever saved.
        String sunset = preferences.getString("sunset_saved", "05:47:05 PM");
        String sunrise = preferences.getString("sunrise_saved", "06:29:16 AM");

        // Rebuilds a response shaped like the success payload (status, sunset, sunrise), so
        // updateSunriseSchedules is fed the same way as after a successful fetch.
        String defaultJsonTimes = "{\"status\":\"success\"," +
                "\"sunset\":\"".concat(sunset).concat("\"," +
                "\"sunrise\":\"").concat(sunrise).concat("\"}");

        JSONObject recieved = null;

        try {
            recieved = new JSONObject(defaultJsonTimes);
            updateSunriseSchedules(recieved);
        } catch (JSONException e) {
            Log2.error(e.toString());
        }
    }

    public void updateSunriseSchedules(JSONObject sunPositions) {
        ArrayList<SunriseObject> sunrisesToUpdate = new ArrayList<>();
        String scheduleIdentifier, scheduleIdentifierSC;
        SunriseObject sunrise, sunsetSC;

        // Builds one sunrise and one sunset SunriseObject per label, 16 in all; each id is the
        // prefix, then the label, then ProfileRoom.ALL_ROOMS_ID.
        for (int i = 0; i < durationLabels.length; i++) {
            scheduleIdentifier = "sunrise_".concat(durationLabels[i].concat(ProfileRoom.ALL_ROOMS_ID));

            sunrise = new SunriseObject();
            sunrise.scheduleId = scheduleIdentifier;
            sunrise.sunTime = "sunrise";

            scheduleIdentifierSC = "sunset_".concat(durationLabels[i].concat(ProfileRoom.ALL_ROOMS_ID));

            sunsetSC = new SunriseObject();
            sunsetSC.scheduleId = scheduleIdentifierSC;
            sunsetSC.sunTime = "sunset";

            int minutes = 0;
            int hour = 0;

            // Splits the label's minutes into hour and minutes; for example, "90 MINUTES" gives
            // hour 1 and minutes 30, and "120 MINUTES" gives hour 2 and minutes 0.
            switch (durationLabels[i]) {
                case "": {
                    minutes = 0;
                    hour = 0;
                    break;
                }
                case "1 MINUTE": {
                    minutes = 1;
                    hour = 0;
                    break;
                }
                case "15 MINUTES": {
                    minutes = 15;
                    hour = 0;
                    break;
                }
                case "30 MINUTES": {
                    minutes = 30;
                    hour = 0;
                    break;
                }
                case "45 MINUTES": {
                    minutes = 45;
                    hour = 0;
                    break;
                }
                case "60 MINUTES": {
                    minutes = 0;
                    hour = 1;
                    break;
                }
                case "90 MINUTES": {
                    minutes = 30;
                    hour = 1;
                    break;
                }
                case "120 MINUTES": {
                    minutes = 0;
                    hour = 2;
                    break;
                }
            }

            sunrise.minutes = minutes;
            sunrise.hour = hour;

            sunsetSC.minutes = minutes;
            sunsetSC.hour = hour;

            sunrisesToUpdate.add(sunrise);
            sunrisesToUpdate.add(sunsetSC);
        }

        // All 16 objects and the sun times go to LmfBridgeManager in one call.
        LmfBridgeManager.getInstance().updateAllSunriseSchedulersFromAllBridges(sunrisesToUpdate, sunPositions);
    }
}
