/*
 * Saves one profile as JSON in app-private storage and reloads it. When a profile becomes active,
 * its contents are pushed into the room, scene, timer, scheduler, permission and color-setting
 * singletons. storeProfile first pulls the live state back from those singletons into the profile.
 * It then serializes the profile with Gson and custom type adapters to files/temp_profiles/<id>,
 * copies that to files/profiles/<id>, and records the id as active_profile_id in the default
 * SharedPreferences. getStoredProfiles reads the file named by active_profile_id, parses it
 * through getFromJSON and caches the result until a store or delete clears profilesAlreadyRead.
 * Writes and deletes coordinate on the writeProfile lock, and a separate files/configs/<id> file
 * keeps a raw moods-config string per profile.
 */
package com.teltabex.sdk.lib.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltabex.sdk.lib.tools.CustomColorSettingsDeserializer;
import com.teltabex.sdk.lib.tools.CustomColorSettingsSerializer;
import com.teltabex.sdk.lib.tools.CustomMoodsNamesDeserializer;
import com.teltabex.sdk.lib.tools.CustomMoodsNamesSerializer;
import com.teltabex.sdk.lib.tools.DefaultColorSettingsDeserializer;
import com.teltabex.sdk.lib.tools.DefaultColorSettingsSerializer;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.evtetia.lib.CustomColorSettings;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.CustomMoodsNames;
import com.evtetia.lib.DefaultColorSettings;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;

import app.logging.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LmfProfileManager {
    public enum ProfileInvalidReason {
        NOACTIVE_BRIDGE,
        ERROR_READING,
        AUTHENTICATION_FAILED
    }

    public static final String TAG = "LmfProfileManager";
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static LmfProfileManager instance;
    /**
     * Lock shared by storeProfile, deleteStoredProfile, deleteStoredProfiles and
     * storeCustomMoodsConfigForProfile so that file writes and deletes don't interleave; it is
     * public, so outside code can hold it as well.
     */
    public final Object writeProfile = new Object();
    /**
     * When true, getStoredProfiles and storedProfilesExist answer from storedProfiles without
     * reading preferences or disk, so every change on disk must set it back to false.
     */
    public boolean profilesAlreadyRead = false;
    /**
     * Cache filled by getStoredProfiles; it holds at most one profile, the one named by
     * active_profile_id.
     */
    List<Profile> storedProfiles = new ArrayList<Profile>();
    /**
     * Profile currently in use; setActiveProfile also spreads its parts into the other managers.
     */
    private Profile profile;

    public static LmfProfileManager getInstance() {
        if (instance == null) {
            instance = new LmfProfileManager();
        }
        return instance;
    }

    private LmfProfileManager() {
    }


    /**
     * Stores a profile object onto the persistent storage
     *
     * @param context the context of the call
     * @param profile the profile object
     */
    public synchronized void storeProfile(Context context, Profile profile) {
        // Both this object's monitor and writeProfile are held, so this write also excludes the
        // methods that lock only writeProfile.
        synchronized (writeProfile) {
            // A null profile is ignored without any log or error.
            if (profile != null) {

                try {

                    File realDirectory = new File(context.getFilesDir(), "temp_profiles");
                    // The result of mkdir is ignored; it returns false when the directory already
                    // exists, which is the usual case after the first store.
                    realDirectory.mkdir();

                    // The id is used both as the file name and as a SharedPreferences key.
                    String id = profile.getId();

                    // Temporary file named after the profile id in the temp_profiles directory
                    final String realDir = context.getFilesDir().getAbsolutePath()
                            + "/temp_profiles/" + id;

                    final File tempFile = new File(realDir);
                    // Opening the stream truncates any earlier temp file for this id, so the file
                    // is always rewritten in full.
                    final FileOutputStream stream = new FileOutputStream(tempFile);
                    stream.flush();

                    // Before serializing, the profile is refreshed from the manager singletons so
                    // that the file reflects live state. Custom colors, default colors and
                    // permissions are copied only when the manager holds a non-empty collection;
                    // otherwise the profile keeps what it already had.
                    if (LmfCustomSettingsManager.getInstance().getCustomColorSettings() != null && LmfCustomSettingsManager.getInstance().getCustomColorSettings().size() > 0) {
                        profile.setCustomColorSettings(LmfCustomSettingsManager.getInstance().getCustomColorSettings());
                    }

                    if (LmfDefaultColorsManager.getInstance().getDefaultColorSettings() != null && LmfDefaultColorsManager.getInstance().getDefaultColorSettings().size() > 0) {
                        profile.setDefaultColorSettings(LmfDefaultColorsManager.getInstance().getDefaultColorSettings());
                    }

                    if (profile.schedulers == null) {
                        profile.schedulers = new ArrayList<>();
                    }
                    // Schedulers are always replaced by a fresh copy of the scheduler manager's
                    // list, even when that list is empty.
                    profile.schedulers = new ArrayList<>(LmfSchedulerManager.getInstance().getSchedulers());

                    // Scenes come from the scene manager when it has any; otherwise the profile's
                    // scene list is reset to empty, so the file never keeps scenes the manager no
                    // longer holds.
                    if (LmfSceneMapManager.getInstance().getScenesMap() != null && LmfSceneMapManager.getInstance().getScenesMap().size() != 0) {
                        LmfSceneMapManager.getInstance().getScenesMap();
                        profile.setScenes_map(LmfSceneMapManager.getInstance().getScenesMap());
                    } else {
                        profile.scenes_map = new ArrayList<>();
                    }

                    if (LmfPermissionsManager.getInstance().getPermissions() != null && LmfPermissionsManager.getInstance().getPermissions().size() > 0) {
                        profile.setProfile_permissions(LmfPermissionsManager.getInstance().getPermissions());
                    }

                    try {
                        // gson builder
                        final GsonBuilder builder = new GsonBuilder();
                        // These serializers pair with the deserializers that getFromJSON uses for
                        // the same types when reading the file back.
                        builder.registerTypeAdapter(CustomColorSettings.class, new CustomColorSettingsSerializer());
                        builder.registerTypeAdapter(DefaultColorSettings.class, new DefaultColorSettingsSerializer());
                        builder.registerTypeAdapter(CustomMoodsNames.class, new CustomMoodsNamesSerializer());
                        final Gson gson = builder.create();

                        final String json = gson.toJson(profile);
                        // Only a non-empty JSON string is written and then copied into
                        // files/profiles/<id>. If the write throws, the copy is skipped and the
                        // earlier file in profiles stays as it was.
                        if (json != null && json.length() > 0) {
                            stream.write(json.getBytes());
                            stream.close();
                            copyToRealFolder(tempFile, context);
                        } else {
                            stream.close();
                        }

                        // Clearing the flag forces the next getStoredProfiles call to reread the
                        // file just written.
                        profilesAlreadyRead = false;
                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                context).edit();
                        // The stored profile becomes the active one, and its name is also saved
                        // under a key equal to its id. commit writes synchronously.
                        editor.putString("active_profile_id", id);
                        editor.putString(id, profile.getName());
                        editor.commit();
                    } catch (Exception e) {
                        // Failures in serializing, writing or copying are only logged; the caller
                        // gets no signal.
                        Log2.error("store error:" + e.toString());
                    } finally {
                        stream.close();
                    }

                } catch (final FileNotFoundException e) {

                    Log2.error(e.toString());
                } catch (IOException e) {
                    Log2.error(e.toString());
                }
            }
        }
    }

    /**
     * Makes the profile current. Rooms, timers and schedulers are always handed to their managers;
     * scenes, permissions and the custom and default color maps are handed over only when present,
     * so a missing section leaves that manager's earlier content in place. Passing null only
     * clears the field.
     */
    public void setActiveProfile(Profile profile) {
        this.profile = profile;

        if (profile != null) {
            LmfRoomManager.getInstance().setRooms(this.profile.getRoomsArray());
            if (this.profile.getScenes_map() != null) {
                // setScenesHashMap adds to the existing map without clearing it, so mappings from
                // an earlier profile stay unless removeAll was called.
                LmfSceneMapManager.getInstance().setScenesHashMap(this.profile.getScenes_map());
            }

            LmfTimerManager.getInstance().setTimers(this.profile.timers);
            LmfSchedulerManager.getInstance().setSchedulers(this.profile.schedulers);

            if (this.profile.getProfile_permissions() != null) {
                LmfPermissionsManager.getInstance().setPermissions(this.profile.getProfile_permissions());
            }

            if (this.profile.customConfig != null && this.profile.customConfig.customConfigStateHashMap != null) {
                LmfCustomSettingsManager.getInstance().setCustomColorSettings(this.profile.customConfig.customConfigStateHashMap);

            }

            if (this.profile.defaultConfig != null && this.profile.defaultConfig.defaultConfigStateHashMap != null) {
                LmfDefaultColorsManager.getInstance().setDefaultColorSettings(this.profile.defaultConfig.defaultConfigStateHashMap);
            }
        }


    }

    public Profile getActiveProfile() {
        return this.profile;
    }

    /**
     * Clears the in-memory profile and cache and blanks active_profile_id. Afterwards
     * storedProfilesExist returns false, and getStoredProfiles returns either the emptied cache or
     * null, depending on profilesAlreadyRead. Files on disk are not touched.
     */
    public void reset(Context context) {
        profile = null;
        storedProfiles.clear();
        setActiveProfile(null);

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putString("active_profile_id", "");
        editor.commit();
    }

    /**
     * Deletes the profile from the persistent storage
     *
     * @param profileId the id of the profile to delete
     */
    public void deleteStoredProfile(Context context, String profileId) {
        // Only files/profiles/<id> is removed; the temp_profiles copy and the configs file for the
        // same id remain.
        synchronized (writeProfile) {
            String realDir = context.getFilesDir().getAbsolutePath() + "/profiles/"
                    + profileId;
            final File tempFile = new File(realDir);
            // Delete the file
            final boolean deleted = tempFile.delete();
            // On success the cache is dropped, so the next read goes back to disk.
            if (deleted) {
                profilesAlreadyRead = false;
                storedProfiles = new ArrayList<Profile>();
            }

            // A failed delete, including one for a file that doesn't exist, shows a toast instead
            // of throwing.
            if (!deleted && context != null) {
                Toast.makeText(context.getApplicationContext(), "Delete failed!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the profiles that are in store
     *
     * @return a list of profiles
     */
    public List<Profile> getStoredProfiles(Context context) {

        // While cached, this returns the same list instance without touching preferences or disk.
        if (profilesAlreadyRead) {
            return storedProfiles;
        } else {
            try {
                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                final String id = preferences.getString("active_profile_id",
                        "");
                // Only the profile named by active_profile_id is read, so a result holds zero or
                // one profile; an empty id gives null.
                if (id.isEmpty()) {
                    return null;
                }

                StringBuilder text = new StringBuilder();
                String line = "";
                List<Profile> profileList = new ArrayList<Profile>();

                String realDir = context.getFilesDir().getAbsolutePath() + "/profiles/"
                        + id;
                // Get the text file
                final File tempFile = new File(realDir);
                if (tempFile.exists()) {
                    try {
                        final BufferedReader br = new BufferedReader(new InputStreamReader(
                                new FileInputStream(tempFile)));
                        try {
                            // Each line is preceded by a newline, so the text starts with a
                            // newline character. This leading whitespace is accepted by both Gson
                            // and JSONObject.
                            while ((line = br.readLine()) != null) {
                                text.append("\n" + line);
                            }
                            // A file with no lines leaves the text empty, so the method falls
                            // through to return null without setting the cache.
                            if (text != null && !text.toString().equalsIgnoreCase("")) {
                                final Profile profile = LmfProfileManager.getFromJSON(text
                                        .toString());

                                profileList.add(profile);
                                // The old cache list is emptied before being replaced, so a caller
                                // still holding it sees it become empty.
                                storedProfiles.clear();
                                storedProfiles = profileList;
                                profilesAlreadyRead = true;

                                return profileList;
                            }
                        } finally {
                            br.close();
                        }

                    } catch (final FileNotFoundException e1) {
                        Log2.error(e1.toString());
                    } catch (final IOException e) {

                        Log2.error(e.toString());
                    }
                } else {
                    // A missing file is created empty. Later calls then find it, but still return
                    // null because it has no content.
                    tempFile.createNewFile();
                }

            } catch (Exception e) {
                // Any other failure, such as a parse error or a null context, is logged and yields
                // null.
                Log2.error(e.toString());
            }

            return null;
        }

    }

    /**
     * Parses a profile in two passes. Plain Gson reads the whole document first. Then
     * project_moods_settings, profile_custom_colors and custom_colorsettings are each taken as
     * JSON text from the raw input and re-parsed with custom deserializers, and finally duplicate
     * paired bridges are removed. Each section has its own try: a failure in the first two keeps
     * what plain Gson produced, while a failure in the third sets defaultConfig to null.
     */
    @SuppressLint("LongLogTag")
    public static Profile getFromJSON(String response) {
        if (response == null || response == "") return null;
        final Gson gson = new Gson();


        // extract the data from the returned json
        final Profile profile = gson.fromJson(response, Profile.class);

        String customMoodsNamesString = null;

        try {
            JSONObject jsonObj = new JSONObject(response);

            try {
                if (jsonObj.has("project_moods_settings")) {
                    // For a nested object, getString returns its JSON text, which is then given to
                    // the second Gson instance.
                    customMoodsNamesString = jsonObj.getString("project_moods_settings");
                    if (customMoodsNamesString != "" && customMoodsNamesString != null) {
                        // gson builder
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(CustomMoodsNames.class, new CustomMoodsNamesDeserializer());
                        final Gson gsonCustom = builder.create();

                        profile.customMoodsNames = new CustomMoodsNames(gsonCustom.fromJson(customMoodsNamesString, CustomMoodsNames.class));

                    }
                }
            } catch (Exception e) {

            }

            String customColorSettngsString = null;
            try {
                if (jsonObj.has("profile_custom_colors")) {
                    customColorSettngsString = jsonObj.getString("profile_custom_colors");
                    if (customColorSettngsString != "" && customColorSettngsString != null) {
                        // gson builder
                        final GsonBuilder builder = new GsonBuilder();
                        // The color deserializers receive the paired bridges from the first pass,
                        // before the duplicate removal below.
                        builder.registerTypeAdapter(CustomColorSettings.class, new CustomColorSettingsDeserializer(profile.getProfileBridges().getPairedBridges()));
                        final Gson gsonCustom = builder.create();

                        if (gsonCustom != null) {
                            profile.customConfig = new CustomColorSettings(gsonCustom.fromJson(customColorSettngsString, CustomColorSettings.class));
                        } else {
                            profile.customConfig = null;
                        }


                    }
                }
            } catch (Exception e) {

            }
            customColorSettngsString = null;
            try {

                if (jsonObj.has("custom_colorsettings")) {
                    customColorSettngsString = jsonObj.getString("custom_colorsettings");
                    if (customColorSettngsString != "" && customColorSettngsString != null) {
                        // gson builder
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(DefaultColorSettings.class, new DefaultColorSettingsDeserializer(profile.getProfileBridges().getPairedBridges()));
                        final Gson gsonCustom = builder.create();

                        if (gsonCustom != null) {
                            profile.defaultConfig = new DefaultColorSettings(gsonCustom.fromJson(customColorSettngsString, DefaultColorSettings.class));
                        } else {
                            profile.defaultConfig = null;
                        }

                    }
                }
            } catch (Exception e) {
                profile.defaultConfig = null;
            }

        } catch (JSONException err) {
        }

        // Builds a list with one entry per bridge. A later bridge counts as a duplicate of an
        // earlier kept one when the lowercased IPs are equal and LmfUtils.checkMacAdress accepts
        // both MACs; the first occurrence wins.
        List<ProfileBridge> uniqueBridgesList = new ArrayList<ProfileBridge>();

        if (profile.getProfileBridges().getPairedBridges() != null) {
            for (ProfileBridge bridge : profile.getProfileBridges().getPairedBridges()) {
                Boolean exists = false;
                String bridgeIP = bridge.getIp().toLowerCase();
                // The MAC is lowercased and every "fffe" substring is removed before comparing, so
                // the comparison uses this reduced form rather than the raw value.
                String bridgeMac = bridge.getMac().toLowerCase().replace("fffe", "");

                // A bridge whose MAC has no colon, or starts with one, is left out of the result
                // entirely, not merely excluded from the duplicate check.
                if (bridgeMac.contains(":") && bridgeMac.indexOf(":") > 0) {
                    for (ProfileBridge existingBridge : uniqueBridgesList) {
                        String existingBridgeIP = existingBridge.getIp().toLowerCase();
                        String existingBridgeMac = existingBridge.getMac().toLowerCase().replace("fffe", "");
                        // if ip and mac checks out as being the same bridge, then we have a duplicate
                        if (bridgeIP.equals(existingBridgeIP) && LmfUtils.checkMacAdress(bridgeMac,existingBridgeMac)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        uniqueBridgesList.add(bridge);
                    }
                }

            }


            // The filtered list replaces the paired bridges, but only when the original list was
            // non-null.
            profile.getProfileBridges().setPairedBridges(uniqueBridgesList);
        }


        return profile;
    }

    /**
     * Sets the changed flag on every custom setting held by the custom settings manager, then
     * attaches the manager's map to the profile. Nothing happens when that map is null or empty.
     */
    public void setInitialCustomColorSettings(Profile profile) {
        if (LmfCustomSettingsManager.getInstance().getCustomColorSettings() != null && LmfCustomSettingsManager.getInstance().getCustomColorSettings().size() > 0) {
            for (ArrayList<CustomConfigState> customColorSettingsList : LmfCustomSettingsManager.getInstance().getCustomColorSettings().values()
                    ) {

                for (CustomConfigState customSetting : customColorSettingsList
                        ) {
                    customSetting.setIsChanged(true);
                }


            }

            profile.setCustomColorSettings(LmfCustomSettingsManager.getInstance().getCustomColorSettings());
        }
    }

    /**
     * Copies the default color manager's settings onto the profile only when it holds at least one
     * entry.
     */
    public void setInitialDefaultSettings(Profile profile) {
        if (LmfDefaultColorsManager.getInstance().getDefaultColorSettings() != null && LmfDefaultColorsManager.getInstance().getDefaultColorSettings().size() > 0) {
            profile.setDefaultColorSettings(LmfDefaultColorsManager.getInstance().getDefaultColorSettings());
        }
    }


    /**
     * Deletes all profiles from storage
     */
    public void deleteStoredProfiles(Context context) {
        // writeProfile is reentrant for the same thread, so the inner deleteStoredProfile calls
        // don't block. The list iterated comes from the second getStoredProfiles call and holds at
        // most the active profile; with no active id and no cache, nothing is deleted.
        synchronized (writeProfile) {

            if (getStoredProfiles(context) != null) {
                for (final Profile profile : getStoredProfiles(context)) {
                    deleteStoredProfile(context, profile.getId());
                }
            }
        }
    }

    /**
     * Writes the given string straight to files/configs/<id>, without a temp copy. Any failure
     * during the write is logged.
     */
    public synchronized void storeCustomMoodsConfigForProfile(Context context, Profile profile, String customMoodsConfigJSONString) {
        // Same double locking as storeProfile, so this write doesn't overlap profile writes or
        // deletes.
        synchronized (writeProfile) {
            if (profile != null) {

                try {

                    File realDirectory = new File(context.getFilesDir(), "configs");
                    realDirectory.mkdir();

                    String id = profile.getId();

                    // File named after the profile id in the configs directory
                    final String realDir = context.getFilesDir().getAbsolutePath()
                            + "/configs/" + id;

                    final File tempFile = new File(realDir);
                    // Opening truncates an existing config, so the file holds only the latest
                    // string.
                    final FileOutputStream stream = new FileOutputStream(tempFile);
                    stream.flush();


                    try {
                        // getBytes uses the platform default charset; a null string throws here,
                        // and the exception is only logged.
                        stream.write(customMoodsConfigJSONString.getBytes());
                        stream.close();
                    } catch (Exception e) {
                        Log2.error(e.toString());
                    } finally {
                        stream.close();
                    }

                } catch (final FileNotFoundException e) {

                    Log2.error(e.toString());
                } catch (IOException e) {
                    Log2.error(e.toString());
                }
            }
        }
    }

    /**
     * Returns the text of files/configs/<id>, with a newline before every line, or null in every
     * other case.
     */
    public String getStoredMoodsConfigForProfile(Context context, Profile profile) {


        try {
            // A null profile or id throws here and is caught below, which also yields null.
            final String id = profile.getId();
            if (id.isEmpty()) {
                return null;
            }


            StringBuilder text = new StringBuilder();
            String line = "";
            List<Profile> profileList = new ArrayList<Profile>();

            String realDir = context.getFilesDir().getAbsolutePath() + "/configs/"
                    + id;
            // Get the text file
            final File tempFile = new File(realDir);
            // An empty file and a failed read both give null; a missing file is created empty and
            // also gives null.
            if (tempFile.exists()) {
                try {
                    final BufferedReader br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(tempFile)));
                    try {
                        while ((line = br.readLine()) != null) {
                            text.append("\n" + line);
                        }
                        if (text != null && !text.toString().equalsIgnoreCase("")) {
                            return text.toString();
                        }
                    } finally {
                        br.close();
                    }

                } catch (final FileNotFoundException e1) {
                    Log2.error(e1.toString());
                } catch (final IOException e) {
                    Log2.error(e.toString());
                }
            } else {
                tempFile.createNewFile();
            }

        } catch (Exception e) {
            Log2.error(e.toString());
        }

        return null;


    }

    /**
     * Copies one files content to another file's content
     *
     * @param fromFile the file to copy from
     * @param context  the context that it happens in
     * @throws IOException
     */
    public void copyToRealFolder(File fromFile, Context context)
            throws IOException {
        // The target is named after the source file, so the temp file's id carries over into
        // files/profiles. Exceptions propagate to storeProfile, which logs them.
        File realDirectory = new File(context.getFilesDir(), "profiles");
        realDirectory.mkdir();

        String id = fromFile.getName();

        // Target file named like the source file (the profile id) in the profiles directory
        final String realDir = context.getFilesDir().getAbsolutePath()
                + "/profiles/" + id;

        final File toFile = new File(realDir);
        // Opening and closing a stream first creates or truncates the target before the copy
        // begins.
        final FileOutputStream stream = new FileOutputStream(toFile);
        stream.flush();
        stream.close();

        InputStream inStream = new FileInputStream(fromFile);
        try {
            OutputStream outStream = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // copy the file content in bytes
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Checks if the profiles have already been stored
     *
     * @param context the context
     * @return a boolean based on whether the profiles are stored or not
     */
    public boolean storedProfilesExist(Context context) {
        // With a cache, the answer is whether the list has entries. Without one, the method only
        // checks that active_profile_id is non-empty and does not check that the profile file
        // exists.
        if (profilesAlreadyRead) {
            return storedProfiles.size() > 0;
        } else {
            try {
                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                final String id = preferences.getString("active_profile_id",
                        "");
                if (id.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }
}
