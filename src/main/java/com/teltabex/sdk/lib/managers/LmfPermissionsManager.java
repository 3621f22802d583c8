/*
 * Decides which app features the SDK exposes by testing fixed permission probes against two
 * sources: a per-project super permission map keyed by project name, and a flat set of ordinary
 * permissions. Most show and can methods build a ConfigPermissions probe and pass it to
 * isPermissionEnabled, which prefers the super set for the active profile's username and otherwise
 * falls back to the flat set. Super permissions are stored as a JSON string in the app's files
 * directory, and a shared-preferences flag marks that the file exists. Loading or deleting them
 * rebuilds the map and then redraws the HotelActivity drawer menu on the UI thread. One lazily
 * created instance holds this state, and the static selectedProject records which loaded project
 * matches the active profile.
 */
package com.teltabex.sdk.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltabex.sdk.lib.LmfSDK;
import com.evtetia.lib.ConfigPermissions;

import app.logging.Log2;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the permissions configured for the SDK, including the per-project super permissions.
 */
public class LmfPermissionsManager {

    // initialize instance
    public static LmfPermissionsManager instance;
    /**
     * Flat permission set used when no super set applies; membership relies on ConfigPermissions
     * equals and hashCode, so a probe matches whatever fields that class compares.
     */
    public HashSet<ConfigPermissions> permissions = new HashSet<ConfigPermissions>();


    //super permissions
    private transient Map<String, HashSet<ConfigPermissions>> superPermissions = new HashMap<String, HashSet<ConfigPermissions>>();

    /**
     * Default constructor
     */
    private LmfPermissionsManager() {
        if(permissions == null){
            permissions = new HashSet<ConfigPermissions>();
        }
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards; there is no
     * locking, and the public instance field can also be assigned directly.
     */
    public static LmfPermissionsManager getInstance() {

        if (instance == null) {
            instance = new LmfPermissionsManager();
        }
        return instance;
    }

    /**
     * This is used to replace the system permissions with the given list.
     *
     * @param permissions the new permissions
     */
    public void setPermissions(ArrayList<ConfigPermissions> permissions) {
        if(this.permissions == null){
            this.permissions = new HashSet<ConfigPermissions>();
        }
        // Clearing the old set before the swap empties it for any code still holding that
        // reference through the public field; lists returned earlier by getPermissions are
        // separate copies and are unaffected.
        this.permissions.clear();
        // Copying into a HashSet collapses entries that are equal under ConfigPermissions
        // equality, so a list of three with two equal entries stores two; a null list throws here.
        this.permissions = new HashSet<ConfigPermissions>(permissions);
    }

    /**
     * Get the permissions
     * @return a list copy of the current permissions
     */
    public ArrayList<ConfigPermissions> getPermissions() {
        // Returns a new list, so callers can modify it without touching the stored set.
        return new ArrayList<ConfigPermissions>(permissions);
    }

    /**
     * This method checks if the schedule manager should be visible.
     * @return A boolean specifying if the permission has been set up.
     */
    public boolean showScheduleManager(){
        // Probe with key, name, plan and value false; whether every one of these must match a
        // stored entry depends on ConfigPermissions equality.
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("connected_schedule");
        permission.setName("Connected Schedule");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    /**
     * This method checks if the schedule list should be visible
     * @return A boolean specifying if the permission has been set up.
     */
    public boolean showScheduleList(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("schedule_list");
        permission.setName("Schedule List");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    /**
     * This method checks if the sleep timer should be visible
     * @return A boolean specifying if the permission has been set up.
     */
    public boolean showTimer(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("sleep_timer");
        permission.setName("Show sleep timer");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    /**
     * This method checks if the wake-up timer should be visible; it shares the sleep timer permission.
     * @return A boolean specifying if the permission has been set up.
     */
    public boolean showWakeup(){
        // Uses the sleep_timer probe, so the wake-up and sleep timer entries are always shown or
        // hidden together.
        return showTimer();
    }

    /**
     * This method checks if the sunrise/sunset scene should be visible
     * @return A boolean specifying if the permission has been set up.
     */
    public boolean showSunriseSunset(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("astrological_clock");
        permission.setName("Dynamic scene: Astrological Clock: Sunrise\\u0026Sunset");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    /**
     * This method checks if the profile manager should be visible
     * @return true if more than one project has super permissions or the permission has been set up
     */
    public boolean showProfileManager(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("profile_management");
        permission.setName("Profile manager");
        permission.setPlan("time");
        permission.setValue(false);

        // With two or more projects loaded, this returns true without consulting any permission;
        // with zero or one it falls through to the normal check.
        if(superPermissions.size() > 1){
            return true;
        }

        return isPermissionEnabled(permission);
    }

    /**
     * This method checks if the write permissions have been granted for light names.
     * @return A boolean specifying if the permission has been set up.
     */
    public boolean canEditLightName(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("edit_light_names");
        permission.setName("Can change light names");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    /**
     * Remove all the permissions from the list
     */
    public void removeAll(){
        if(permissions != null)
            permissions.clear();
    }

    public boolean showEditLightsMenu(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("manual_adjustment");
        permission.setName("Show Edit Lights Menu");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean showKioskModeMenu(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("kiosk_mode");
        permission.setName("Kiosk Mode what's the use of this?");
        permission.setPlan("init shminit?");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean showBridgeUpdatesMenu(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("bridge_updates");
        permission.setName("Bridge Updates");
        permission.setPlan("adv");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean showResetMenu(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("profile_reset");
        permission.setName("Reset profile to default");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean showAddBulb(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("add_bulb");
        permission.setName("Reset profile to default");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean showDeleteBulb(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("delete_bulb");
        permission.setName("Reset profile to default");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean allowCommissioningAndSuch(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("allow_commission");
        permission.setName("Commissioning");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }

    public boolean isProjectUIKit(){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("project_type_ui_kit");
        permission.setName("Project is uikit");
        permission.setPlan("time");
        permission.setValue(false);

        // Unlike isPermissionEnabled, this looks up the static selectedProject instead of the
        // active profile's username. clearSuperPermissions does not reset selectedProject, so the
        // containsKey test sends a stale name to the normal lookup.
        if(superPermissions.size() > 0 && !selectedProject.isEmpty() && superPermissions.containsKey(selectedProject)){
            Log2.error("super permission!,key="+permission.getKey());
            Log2.error("super permission!,value="+permission.getValue());
            try{
                if(superPermissions.get(selectedProject).contains(permission)){
                    Log2.error("super permission!, return true");
                    return true;
                }
                Log2.error("super permission!, return false");
                // A loaded project whose set lacks this probe returns false here, and the flat set
                // is not consulted.
                return false;
            }catch(Exception e){
                Log.e("Permissions","ERROR OCCURED!" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        return isPermissionEnabled(permission);
    }

    /**
     * Starts empty, so isProjectUIKit uses the normal lookup until addSuperPermissions finds a
     * title matching the active profile; being static, it is shared beyond the single instance.
     */
    public static String selectedProject = "";

    public void clearSuperPermissions(){
        superPermissions.clear();
    }

    /**
     * put replaces any set already stored under the same title. The title becomes selectedProject
     * only when it equals the active profile's username ignoring case; storing the title keeps it
     * identical to the map key. Exceptions, for example from a null username, are swallowed and
     * leave selectedProject unchanged.
     */
    public void addSuperPermissions(String title, HashSet<ConfigPermissions> permissions){
        superPermissions.put(title, permissions);
        try{
            if(LmfSDK.getInstance().getActiveProfile() != null && LmfSDK.getInstance().getActiveProfile().getProfileUsername().equalsIgnoreCase(title)){
                selectedProject = title;
            }
        }catch(Exception e){

        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller alter later permission
     * checks.
     */
    public Map<String, HashSet<ConfigPermissions>> getSuperPermissions(){
        return this.superPermissions;
    }

    /**
     * Checks sources in this order: the super set keyed by the active profile's username; then, if
     * that username is null or empty, the set of whichever key the map iterates first; and finally
     * the flat permissions set. A profile whose non-empty username is not a key therefore falls
     * through to the flat set.
     */
    boolean isPermissionEnabled(ConfigPermissions permission){
        if(superPermissions.size() > 0 && LmfSDK.getInstance().getActiveProfile() != null && superPermissions.containsKey(LmfSDK.getInstance().getActiveProfile().getProfileUsername())){
            Log2.error("super permission!,key="+permission.getKey());
            Log2.error("super permission!,value="+permission.getValue());
            try{
                if(superPermissions.get(LmfSDK.getInstance().getActiveProfile().getProfileUsername()).contains(permission)){
                    Log2.error("super permission!, return true");
                    return true;
                }
                Log2.error("super permission!, return false");
                // Once a project's super set is chosen, a probe missing from it yields false and
                // the flat set is never checked.
                return false;
            }catch(Exception e){
                Log.e("Permissions","ERROR OCCURED!" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        if(superPermissions.size() > 0 && (LmfSDK.getInstance().getActiveProfile() != null && (LmfSDK.getInstance().getActiveProfile().getProfileUsername() == null || LmfSDK.getInstance().getActiveProfile().getProfileUsername().isEmpty()))){
            Log2.error("super permission!,key="+permission.getKey());
            Log2.error("super permission!,value="+permission.getValue());
            try{
                // For a profile without a username, the first key in HashMap iteration order
                // decides. That order is unspecified, so with two projects loaded, which one is
                // used does not follow from their names.
                if(superPermissions.get(superPermissions.keySet().iterator().next()).contains(permission)){
                    Log2.error("super permission!, return true");
                    return true;
                }
                Log2.error("super permission!, return false");
                return false;
            }catch(Exception e){
                Log.e("Permissions","ERROR OCCURED!" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        try{
            Log2.error("normal permission!,key="+permission.getKey());
            Log2.error("normal permission!,value="+permission.getValue());
            // Reached when the super map is empty, there is no active profile, or the username has
            // no entry; for example, an empty map plus a flat set holding an equal probe returns
            // true.
            if(permissions.contains(permission)){
                return true;
            }
        }catch(Exception e){
            Log2.error("Permissions ERROR OCCURED!" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public void storeSuperPermissions(Context context,String super_permission_string){
        try {
                // Null or empty input returns early and leaves any previously stored file and the
                // flag as they were.
                if(super_permission_string == null || super_permission_string.isEmpty()){
                    return;
                }
                File directory = new File(context.getFilesDir(),
                    "super_permissions_dir");
                // mkdir returns false when the directory already exists and that result is
                // ignored; if the directory cannot be created, opening the file below throws
                // FileNotFoundException.
                directory.mkdir();
                String absolutePath = context.getFilesDir().getAbsolutePath() + "/" + "super_permissions_dir" + "/" + "super_permissions";
                File mFile = new File(absolutePath);
                // Opening without append truncates any earlier file, so each call replaces the
                // stored JSON entirely.
                FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
                mFileOutputStream.flush();

                try {
                    // getBytes uses the platform default charset, UTF-8 on Android, which matches
                    // the default used by the InputStreamReader when the file is read back.
                    mFileOutputStream.write(super_permission_string.getBytes());
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The flag is set only after the write succeeds; a failed write is logged and
                    // leaves the flag as it was.
                    editor.putBoolean("has_super_permissions", true);
                    // commit writes the preference synchronously, so the flag is persisted before
                    // this method returns.
                    editor.commit();
                } catch (Exception ex) {
                    Log2.error(ex.toString());
                } finally {
                    // Closing in finally releases the file even when the write throws.
                    mFileOutputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public void getSuperPermissionsFromStorage(final Context context) {
        Log2.error("getSuperPermissionsFromStorage");
        try {
            // Clearing first means a false flag, a missing file or a failed read each leave the
            // super map empty, so checks fall back to the flat set.
            clearSuperPermissions();
            String permissionString = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean has_super_permissions = prefs.getBoolean("has_super_permissions", false);
            if(!has_super_permissions){
                return;
            }
            String absolutePath = context.getFilesDir().getAbsolutePath() + "/"
                    + "super_permissions_dir" + "/"
                    + "super_permissions";
            File permissionsFile = new File(absolutePath);
            if (permissionsFile != null && permissionsFile.exists()) {
            } else {
                return;
            }
            InputStream inputStream = null;
            try {
                //read the permissions file from the storage space
                inputStream = new FileInputStream(
                        permissionsFile);
                InputStreamReader inputStreamReaderPermissions = new InputStreamReader(
                        inputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReaderPermissions);
                String receiveString1 = "";
                StringBuilder stringBuilder1 = new StringBuilder();
                while ((receiveString1 = bufferedReader.readLine()) != null) {
                    // Each line gets a leading newline, so the text starts with a newline;
                    // JSONArray skips leading whitespace, so parsing is unaffected. An empty file
                    // yields an empty string, and the method returns below.
                    stringBuilder1.append("\n").append(receiveString1);
                }
                permissionString = stringBuilder1.toString();
                if(permissionString == null || permissionString.equalsIgnoreCase("")){
                    return;
                }
                String permissionsjson = permissionString;
                //parse to json
                try{
                    // Expects an array of objects, each holding a project_name string and a
                    // permissions array. For example, entries for projects A and B produce two map
                    // keys, which makes showProfileManager return true.
                    final JSONArray permission_array = new JSONArray(permissionsjson);
                    if(permission_array != null){
                        getInstance().clearSuperPermissions();
                        Gson permissionGson = new Gson();
                        Log2.error(permission_array.toString());

                        for(int index = 0; index < permission_array.length(); index++){
                            try{
                                JSONObject permission_object = permission_array.getJSONObject(index);
                                Type listType_permissions = new TypeToken<HashSet<ConfigPermissions>>() {}.getType();
                                // Gson builds a HashSet from the permissions array through the
                                // TypeToken, so duplicates collapse under ConfigPermissions
                                // equality. A Gson parse error is not a JSONException: it escapes
                                // this inner catch, ends the load in the outer handler, and skips
                                // the later entries and the menu redraw.
                                HashSet<ConfigPermissions> user_permissions = permissionGson.fromJson(
                                        permission_object.getJSONArray("permissions").toString(), listType_permissions);

                                getInstance().addSuperPermissions(
                                        permission_object.getString("project_name")
                                        ,user_permissions
                                );

                            }catch(JSONException e){
                                // An entry missing project_name or permissions is logged and
                                // skipped, and the remaining entries still load.
                                Log2.error(e.toString());
                            }
                        }
                        //redraw menu here
                        if(context != null){
                            // The flags are computed on the calling thread after the map is
                            // rebuilt, and only buildMenu runs on the UI thread, using the
                            // captured final values. The context must be a HotelActivity;
                            // otherwise the cast throws ClassCastException, which the outer
                            // handler logs.
                            final boolean profile_manager = getInstance().showProfileManager();
                            final boolean edit_lights_menu = getInstance().showEditLightsMenu();
                            final boolean reset_menu = getInstance().showResetMenu();
                            final boolean kiosk_mode = getInstance().showKioskModeMenu();

                            final boolean schedule_manager = getInstance().showScheduleManager();
                            final boolean schedule_list = getInstance().showScheduleList();
                            final boolean sleep_timer = getInstance().showTimer();
                            getInstance().showWakeup();
                            final boolean sunrise_schedule = getInstance().showSunriseSunset();
                            ((HotelActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((HotelActivity)context).drawerFragment.buildMenu(
                                            schedule_manager
                                            ,sleep_timer
                                            ,sunrise_schedule
                                            ,profile_manager
                                            ,edit_lights_menu
                                            ,kiosk_mode
                                            ,false
                                            ,reset_menu
                                            ,schedule_list
                                    );
                                }
                            });
                        }
                    }
                }catch(JSONException e){
                    Log2.error(e.toString());
                }

            } catch (FileNotFoundException e) {
                Log2.error(e.toString());
            } catch (IOException e) {
                Log2.error(e.toString());
            } finally {
                // Closing the underlying stream also releases the readers that wrap it.
                if(inputStream != null){
                    inputStream.close();
                }
            }

        } catch (Exception e) {
            // Any other failure is logged, and the map keeps whatever entries were added before
            // the failure.
            Log2.error(e.toString());
        }
    }

    /**
     * Deletes the stored file, resets the flag and empties the map, then recomputes the menu
     * flags, which now come only from the flat set, and rebuilds the drawer on the UI thread.
     * There is no surrounding catch here, so a context that is not a HotelActivity throws to the
     * caller.
     */
    public void deleteStoredSuperPermissions(final Context context){
        String absolutePath = context.getFilesDir().getAbsolutePath() + "/"
                + "super_permissions_dir" + "/"
                + "super_permissions";
        File permissionsFile = new File(absolutePath);
        boolean deleted = permissionsFile.delete();
        // delete returns false when the file is absent, for example when nothing was ever stored;
        // this only logs, and the flag is still reset.
        if(!deleted){
            Log2.error("super permissions not deleted!");
        }
        //setting the shared preference value for super permissions to false
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The in-memory super map is cleared as well, so the menu flags computed below no longer
        // reflect it.
        editor.putBoolean("has_super_permissions", false);
        editor.commit();
        clearSuperPermissions();

        //redraw menu here
        if(context != null){
            final boolean profile_manager = getInstance().showProfileManager();
            final boolean edit_lights_menu = getInstance().showEditLightsMenu();
            final boolean reset_menu = getInstance().showResetMenu();
            final boolean kiosk_mode = getInstance().showKioskModeMenu();

            final boolean schedule_manager = getInstance().showScheduleManager();
            final boolean schedule_list = getInstance().showScheduleList();
            final boolean sleep_timer = getInstance().showTimer();
            getInstance().showWakeup();
            final boolean sunrise_schedule = getInstance().showSunriseSunset();
            ((HotelActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((HotelActivity)context).drawerFragment.buildMenu(
                            schedule_manager
                            ,sleep_timer
                            ,sunrise_schedule
                            ,profile_manager
                            ,edit_lights_menu
                            ,kiosk_mode
                            ,false
                            ,reset_menu
                            ,schedule_list
                    );
                }
            });
        }
    }

    /**
     * Returns a project's display name: the name of an entry keyed project_title in that project's
     * super set, or else the key itself. For example, "Lobby" with no such entry returns "Lobby".
     */
    public String getProjectTitle(String projectKey){
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("project_title");
        permission.setPlan("time");
        permission.setValue(true);
        String project_title = projectKey;

        if(superPermissions.size() > 0 && superPermissions.containsKey(projectKey)){
            Log2.error("super permission!,key="+permission.getKey());
            Log2.error("super permission!,value="+permission.getValue());
            try{
                HashSet<ConfigPermissions> obj = superPermissions.get(projectKey);
                // The probe carries value true and no name, and whether those affect contains
                // depends on ConfigPermissions equality. The loop then matches on key alone, so if
                // several entries share the key, the last one iterated wins.
                if(obj.contains(permission)){
                    Log2.error("super permission!, return true");

                    for(ConfigPermissions perms : obj){
                        if(perms.getKey().equals(permission.getKey())){
                            project_title = perms.getName();
                        }
                    }
                }
            }catch(Exception e){
                Log.e("Permissions","ERROR OCCURED!" + e.getMessage());
                e.printStackTrace();
                // An entry with a null key makes getKey().equals throw; the title found up to that
                // point is returned.
                return project_title;
            }
        }

        return project_title;
    }

    public boolean showNumericInput() {
        ConfigPermissions permission = new ConfigPermissions();
        permission.setKey("numeric_light_setting_input");
        permission.setName("Numeric");
        permission.setPlan("time");
        permission.setValue(false);

        return isPermissionEnabled(permission);
    }
}
