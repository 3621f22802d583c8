/*
 * Shows a login form, checks the typed username and password with an HTTP GET, and turns the
 * per-project roles in a successful reply into permission sets. The flow is as follows.
 * onCreateView reads the stored "logged_in" flag, inflates the layout and calls setupViews, which
 * wires the OK button. That button builds the request URL with encoded credentials and runs
 * HttpRequestTask. On a "success" status the callback stores the flag, arms the log-out button and
 * passes the reply to loadRolePermissions. That method builds permission arrays on a background
 * thread through buildPermissionArray, loads them into LmfPermissionsManager, and then rebuilds
 * the drawer menu and navigates on the UI thread.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;
import com.evtetia.lib.ConfigPermissions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.network.HttpRequestTask;

/**
 * Its ScreenContract answers hide navigation when the fragment was opened from the splash screen
 * and never report full screen. openNextScreen picks the landing screen or the mood switcher the
 * same way.
 */
public class LoginFragment extends Fragment implements ScreenContract {
    /**
     * Default shared preferences, holding the "logged_in" and "login_with_stage" flags. They are
     * set in onCreate or onCreateView, and setupViews reads them without a null check, so they
     * must be set before it runs.
     */
    SharedPreferences preferences;
    /**
     * Base auth URL ending in "username=", chosen in setupViews; the encoded username,
     * passwordParam and encoded password are appended to it on each click.
     */
    String loginUrl;
    /**
     * Created on each login click. It is dismissed in every failure branch, and on success only
     * after loadRolePermissions finishes its work on the UI thread.
     */
    ProgressDialog progressDialog;
    /**
     * Only loginWrapper is made visible by setupViews; the other two are hidden with GONE.
     */
    RelativeLayout loginWrapper, adminWrapper, projectsWrapper;
    /**
     * Read only by the log-out handler, which null-checks each one before hiding it.
     */
    Button firstButton, secondButton;
    /**
     * The log-out handler removes this layout from projectsWrapper and then nulls it.
     */
    LinearLayout projectsLayout;
    LinearLayout profilesLayout;
    /**
     * Gets its click listener only after a successful sign-in, so before that a tap does nothing
     * here.
     */
    Button logOutButton;
    TextView nextButton;
    Button requestProjectButton;

    private RelativeLayout actionBar;


    /**
     * Set from the "from_splashscreen" argument. When true, the hamburger is hidden, the
     * off-screen translation is skipped, navigation is reported hidden, and openNextScreen goes to
     * the landing screen.
     */
    boolean fromSplashscreen = false;

    /**
     * Copied from the stored "logged_in" flag when the view is created, and set to true after a
     * successful sign-in.
     */
    boolean loggedIn = false;


    /**
     * setupViews picks between these two bases using the "login_with_stage" preference, defaulting
     * to the production one.
     */
    String productionAuthUrl = "https://api.example-lighting.example/auth?username=";
    String stagingAuthUrl = "https://api-stg.example-lighting.example/auth?username=";
    /**
     * Separator placed between the encoded username and the encoded password in the query string.
     */
    String passwordParam = "&password=";


    /**
     * Registers this fragment with HotelActivity as the current one, then caches preferences if
     * the activity is attached.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(LoginFragment.this);

        if (getActivity() != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retries the preferences lookup in case onCreate ran with no attached activity.
        if (preferences == null && getActivity() != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        if (preferences != null) {
            // Defaults to false when the key has never been written.
            loggedIn = preferences.getBoolean("logged_in", false);
        }

        // The inflated layout holds the login, admin and projects wrappers that setupViews
        // toggles.
        View rootView = inflater.inflate(R.layout.fragment_admin, null);

        actionBar = (RelativeLayout)rootView.findViewById(R.id.actionbar);
        if(actionBar != null) {
            // The bar is 7.75% of the screen height. For example, 1920 px gives 148.8, which the
            // int cast truncates to 148.
            actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775F);
            // requestLayout makes the changed height take effect, since editing the params alone
            // does not relayout.
            actionBar.requestLayout();
        }

        ImageView logoImage = (ImageView) rootView.findViewById(R.id.logo_image);
        // The logo is set only when both the view and the shared bitmap exist; otherwise the
        // layout's own image stays.
        if(logoImage!=null && HotelActivity.logoBitmap!=null){
            logoImage.setImageBitmap(HotelActivity.logoBitmap);
        }

        if (getArguments() != null) {
            fromSplashscreen = getArguments().getBoolean("from_splashscreen", false);
            if (fromSplashscreen) {

                // INVISIBLE rather than GONE, so the button keeps its space in the action bar.
                rootView.findViewById(R.id.hamburger_menu_btn).setVisibility(View.INVISIBLE);
            }
        }

        loginWrapper = (RelativeLayout) rootView.findViewById(R.id.login_wrapper);
        adminWrapper = (RelativeLayout) rootView.findViewById(R.id.admin_wrapper);
        projectsWrapper = (RelativeLayout) rootView.findViewById(R.id.projects_wrapper);
        logOutButton = (Button) rootView.findViewById(R.id.log_out_button);
        nextButton = (TextView) rootView.findViewById(R.id.next_button);
        requestProjectButton = (Button) rootView.findViewById(R.id.req_project_button);


        // Must come after the findViewById calls above, because setupViews dereferences those
        // fields.
        setupViews();

        if(!fromSplashscreen) {
            // Starts the view one screen width to the right, outside the visible area, unless it
            // came from the splash screen.
            rootView.setTranslationX(HotelActivity.screenWidth);
        }

        return rootView;
    }

    @Override
    public boolean isNavigationVisible() {
        return !fromSplashscreen;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void openNextScreen() {
        // From the splash screen this goes to the landing screen; otherwise it shows a new
        // MoodSwitcherFragment.
        if(fromSplashscreen){
            ((HotelActivity) getActivity()).showLandingFragment();
        }else{
            MoodSwitcherFragment fragment = new MoodSwitcherFragment();
            ((HotelActivity) getActivity()).showFragment(fragment);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Closes the left navigation drawer whenever this view is created.
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public String getFragmentTag() { return "LoginFragment"; }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resets the screen to the login state and (re)attaches the button listeners. The log-out
     * handler calls it again to restore the form, and since setOnClickListener replaces the
     * previous listener, repeated calls do not stack handlers.
     */
    private void setupViews() {
        loginWrapper.setVisibility(View.VISIBLE);
        adminWrapper.setVisibility(View.GONE);
        projectsWrapper.setVisibility(View.GONE);

        final EditText userField = (EditText) loginWrapper.findViewById(R.id.editText_user);
        final EditText passwordField = (EditText) loginWrapper.findViewById(R.id.editText_password);

        loginUrl = productionAuthUrl;

        // A missing key reads as false, so the production base URL is the default.
        boolean stagedAuthOn = preferences.getBoolean("login_with_stage", false);
        if (stagedAuthOn) {
            loginUrl = stagingAuthUrl;
        } else {
            loginUrl = productionAuthUrl;
        }

        loginWrapper.findViewById(R.id.loggin_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = userField.getText().toString();
                String password = passwordField.getText().toString();
                // Only empty fields are rejected; a username made only of spaces passes and is
                // sent as %20 sequences.
                if (user.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getActivity(), "Username and password cannot be empty!", Toast.LENGTH_SHORT).show();
                } else {
                    ((HotelActivity) getActivity()).hideSoftKeyboard(userField);
                    // Kept in the field so the asynchronous callbacks and the permissions thread
                    // can dismiss it.
                    progressDialog = ProgressDialog.show(getActivity(), "", "Checking credentials...");

                    // Example: user "a b" and password "p&q" become "a%20b" + "&password=" +
                    // "p%26q". The "&" is encoded, so it cannot split the query string.
                    String url = loginUrl + encodeQueryParam(user) + passwordParam + encodeQueryParam(password);
                    // Replaces any literal space left in the assembled URL; the encoded parts
                    // already carry spaces as %20.
                    if (url.contains(" ")) {
                        url = url.replace(" ", "%20");
                    }
                    // Passed to HttpRequestTask.execute as the method, the URL and an empty third
                    // value.
                    String[] params = new String[]{"GET", url, ""};

                    // The password is kept out of the log
                    Log2.error("url=" + loginUrl + encodeQueryParam(user) + passwordParam + "****");

                    new HttpRequestTask(new HttpRequestTask.HttpCallback() {
                        @Override
                        public void onSuccess(String result, int errorCode) {
                            try {
                                // A reply that is not a JSON object throws here and lands in the
                                // outer catch, which shows "Unable to check username and
                                // password!".
                                JSONObject json = new JSONObject(result);
                                String successMsg = "";
                                if (json != null) {
                                    // getString throws when "status" is absent, which also ends in
                                    // the outer catch.
                                    successMsg = json.getString("status");
                                }

                                // Compared case-insensitively, so "SUCCESS" passes; any other
                                // status is reported as bad credentials.
                                if (successMsg.equalsIgnoreCase("success")) {
                                    Toast.makeText(getActivity(), "Successfully signed in!", Toast.LENGTH_SHORT).show();
                                    // commit writes synchronously, so the flag is on disk before
                                    // the permissions load starts.
                                    preferences.edit().putBoolean("logged_in", true).commit();
                                    loggedIn = true;
                                    // On log-out this clears the stored flag, removes the projects
                                    // and profiles views, hides the two buttons, and restores the
                                    // login form through setupViews. It then hides itself and
                                    // drops both in-memory and stored permissions.
                                    logOutButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Toast.makeText(getActivity(), "Logging out!", Toast.LENGTH_SHORT).show();
                                            preferences.edit().putBoolean("logged_in", false).commit();
                                            if (profilesLayout != null) {
                                                projectsWrapper.removeView(profilesLayout);
                                            }
                                            if (firstButton != null) {
                                                firstButton.setVisibility(View.INVISIBLE);
                                            }
                                            if (secondButton != null) {
                                                secondButton.setVisibility(View.INVISIBLE);
                                            }
                                            if (projectsLayout != null) {
                                                projectsWrapper.removeView(projectsLayout);
                                                // Nulled after removal, so a second log-out does not
                                                // try to remove it again.
                                                projectsLayout = null;
                                            }
                                            setupViews();
                                            logOutButton.setVisibility(View.GONE);
                                            clearPermissions();
                                        }
                                    });

                                    // The progress dialog stays open here; loadRolePermissions
                                    // dismisses it on the UI thread after the permissions are
                                    // applied.
                                    loadRolePermissions(json);

                                } else {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Username and/or password incorrect!", Toast.LENGTH_SHORT).show();
                                    }

                                    try {
                                        // Any exception from dismissing is swallowed, so the
                                        // callback always finishes.
                                        progressDialog.dismiss();
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception ex) {
                                // Reached for JSON parse errors and a missing "status" key, not
                                // for a wrong password.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Unable to check username and password!", Toast.LENGTH_SHORT).show();
                                }
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            // Shows the generic message first and then the raw error text as a
                            // second toast.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Unable to check username and password!", Toast.LENGTH_SHORT).show();
                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            }

                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {

                            }
                        }
                    }).execute(params);
                }
            }
        });

        requestProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the project request page in an external viewer; FLAG_ACTIVITY_NEW_TASK
                // starts it as its own task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://admin.example-lighting.example/#/project-request"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    // Percent-encodes a query parameter value, spaces as %20
    private static String encodeQueryParam(String value) {
        try {
            // URLEncoder form-encodes a space as "+", and the replace turns that into %20. A
            // literal "+" is encoded to %2B first, so it is not affected. Example: "a+b c" becomes
            // "a%2Bb+c" and then "a%2Bb%20c".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // On this fallback the raw, unencoded value is returned.
            return value;
        }
    }


    /**
     * Clears the in-memory permissions first, then deletes the stored copy, but only when an
     * activity is available as a Context.
     */
    void clearPermissions() {
        LmfPermissionsManager.getInstance().clearSuperPermissions();

        if (getActivity() != null) {
            LmfPermissionsManager.getInstance().deleteStoredSuperPermissions(getActivity());
        }
    }

    /**
     * Runs on a new thread so the JSON walk and the permission-manager updates stay off the UI
     * thread. It reads root.user.roles, where each key of roles leads to an object with
     * "explore_mode", "project_name" and "permissions". UI changes are posted back with
     * runOnUiThread.
     */
    private void loadRolePermissions(final JSONObject root) {
        Thread loadRolePermissionsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject user = null;
                JSONObject roles = null;
                // When "user" or "roles" is missing, roles stays null and the else branch below
                // dismisses the dialog and navigates without loading permissions.
                if (root.has("user")) {
                    try {
                        user = root.getJSONObject("user");
                    } catch (JSONException e) {
                        Log2.error(e.toString());
                        // A "user" value that is not an object ends the thread at this point.
                        return;
                    }

                    if (user.has("roles")) {
                        try {
                            roles = user.getJSONObject("roles");
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                            return;
                        }
                    }
                }

                JSONArray permissionsArray = null;
                // An empty roles object counts the same as a missing one and leaves
                // permissionsArray null.
                if (roles != null && roles.length() > 0) {
                    permissionsArray = new JSONArray();

                    Iterator<?> keys = roles.keys();
                    while (keys.hasNext()) {
                        // Each role key yields one object of the form {project_name: key,
                        // permissions: [...]}.
                        JSONObject permissionObject = new JSONObject();
                        String key = (String) keys.next();
                        try {
                            permissionObject.accumulate("project_name", key);
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                            continue;
                        }

                        // First, let's get the project_type_ui_kit value from explore_mode
                        boolean exploreModeEnabled = false;
                        try {
                            // A missing or non-boolean explore_mode is logged and treated as
                            // false.
                            exploreModeEnabled = roles.getJSONObject(key).getBoolean("explore_mode");
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                        }

                        String projectName = key;
                        try {
                            // The display name falls back to the role key when "project_name" is
                            // absent.
                            projectName = roles.getJSONObject(key).getString("project_name");
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                        }

                        try {
                            // A role without a "permissions" object throws here, and the catch
                            // below skips that whole project.
                            JSONObject permissionDetails = roles.getJSONObject(key).getJSONObject("permissions");
                            JSONArray permissions = buildPermissionArray(permissionDetails);

                            JSONObject projectTypeUiKit = new JSONObject();
                            try {
                                projectTypeUiKit.accumulate("key", "project_type_ui_kit");
                                projectTypeUiKit.accumulate("value", exploreModeEnabled);
                                // Appended after the entries from buildPermissionArray, so each
                                // array ends with project_type_ui_kit and then project_title.
                                permissions.put(projectTypeUiKit);
                            } catch (JSONException e) {
                                Log2.error(e.toString());
                            }

                            JSONObject projectTitle = new JSONObject();
                            try {
                                projectTitle.accumulate("key", "project_title");
                                // Unlike the other entries, project_title also carries a "name"
                                // field with the display name, and its value is always true.
                                projectTitle.accumulate("name", projectName);
                                projectTitle.accumulate("value", true);
                                permissions.put(projectTitle);
                            } catch (JSONException e) {
                                Log2.error(e.toString());
                            }


                            if (permissions != null) {
                                permissionObject.accumulate("permissions", permissions);

                                // Only projects that reached this point are added, so skipped
                                // roles leave no entry.
                                permissionsArray.put(permissionObject);
                            }
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                        }
                    }
                }

                // Logs a label; the array itself is logged on a separate line below.
                Log2.error("role permissions=");

                if (permissionsArray != null) {
                    // Cleared first, so projects from an earlier login do not remain alongside the
                    // new set.
                    LmfPermissionsManager.getInstance().clearSuperPermissions();

                    Gson gson = new Gson();
                    Log2.error(permissionsArray.toString());
                    for (int i = 0; i < permissionsArray.length(); i++) {


                        try {
                            JSONObject permissionObject = permissionsArray.getJSONObject(i);
                            // The anonymous TypeToken keeps the generic HashSet<ConfigPermissions>
                            // type, so Gson can build the set from the entry array.
                            HashSet<ConfigPermissions> permissionHashSet = gson.fromJson(permissionObject.getJSONArray("permissions").toString(), new TypeToken<HashSet<ConfigPermissions>>() {
                            }.getType());

                            // Registered under the "project_name" field, which holds the role key,
                            // not the display name read from the role.
                            LmfPermissionsManager.getInstance().addSuperPermissions(permissionObject.getString("project_name"), permissionHashSet);
                        } catch (JSONException e) {
                            Log2.error(e.toString());
                        }
                    }

                    // The menu flags are read only after every project has been added, so they
                    // reflect the combined set.
                    if (getActivity() != null) {
                        // Let's figure out which list modules we want to show

                        final boolean profileManager = LmfPermissionsManager.getInstance().showProfileManager();
                        final boolean editLightsMenu = LmfPermissionsManager.getInstance().showEditLightsMenu();
                        final boolean showResetMenu = LmfPermissionsManager.getInstance().showResetMenu();
                        final boolean scheduleManager = LmfPermissionsManager.getInstance().showScheduleManager();
                        final boolean scheduleList = LmfPermissionsManager.getInstance().showScheduleList();
                        final boolean sleep = LmfPermissionsManager.getInstance().showTimer();
                        boolean wakeup = LmfPermissionsManager.getInstance().showWakeup();
                        final boolean sunriseSunset = LmfPermissionsManager.getInstance().showSunriseSunset();
                        final boolean kioskMode = LmfPermissionsManager.getInstance().showKioskModeMenu();
                        // LED moods are always passed as false to buildMenu.
                        final boolean ledMoods = false;
                        if (getActivity() != null) {
                            // Drawer and fragment changes must run on the UI thread. This runnable
                            // rebuilds the menu from the nine flags, dismisses the dialog, and
                            // then opens the mood switcher or the login screen depending on
                            // HotelActivity.profileConnected.
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HotelActivity) getActivity()).drawerFragment.buildMenu(scheduleManager, sleep, sunriseSunset, profileManager, editLightsMenu, kioskMode, ledMoods, showResetMenu, scheduleList);

                                            progressDialog.dismiss();


                                            if (getActivity() != null) {
                                                if (HotelActivity.profileConnected) {
                                                    MoodSwitcherFragment fragment = new MoodSwitcherFragment();
                                                    ((HotelActivity) getActivity()).showFragment(fragment);
                                                } else {
                                                    ((HotelActivity) getActivity()).showLoginFragment(true, true);
                                                }
                                            }
                                        }
                                    });
                        }

                        // Called on the background thread right after posting the runnable, so it
                        // may run before the menu is rebuilt.
                        LmfPermissionsManager.getInstance().storeSuperPermissions(getActivity(), permissionsArray.toString());
                    }
                } else {
                    // With no roles, the dialog is dismissed and the user goes to the moods screen
                    // with connection UI, or back to login, based on
                    // HotelActivity.profileConnected.
                    if (getActivity() != null) {

                        ((HotelActivity)getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (HotelActivity.profileConnected) {
                                    ((HotelActivity)getActivity()).showMoodsScreenWithConnectionUI();
                                } else {
                                    ((HotelActivity)getActivity()).showLoginFragment(true, true);
                                }
                            }
                        });
                    }
                }
            }
        });
        loadRolePermissionsThread.start();
    }

    /**
     * Handles the keys under "complex". Each key maps to a section ("profiles", "controllers" or
     * "profile_lights"), and the method reads that section's "value" object and picks one boolean
     * from it by a string index. Example: "delete_bulb" maps to "profile_lights", type 5 and index
     * "3", so {"profile_lights":{"value":{"3":true}}} gives {"key":"delete_bulb","value":true}. It
     * returns null on an unknown key or any missing piece.
     */
    private JSONObject buildPermission(String key, JSONObject permissionObject) {
        JSONObject result = new JSONObject();

        try {
            result.accumulate("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String keyToSearch = "";
        // Unknown keys return null before any lookup, so only the seven listed keys can produce an
        // entry.
        switch (key) {
            case "profile_management":
            case "allow_commission": {
                keyToSearch = "profiles";
                break;
            }
            case "add_controller": {
                keyToSearch = "controllers";
                break;
            }
            case "add_bulb":
            case "delete_bulb":
            case "manual_adjustment":
            case "edit_light_names": {
                keyToSearch = "profile_lights";
                break;
            }
            default: {
                return null;
            }
        }

        JSONObject jsonObject = null;
        try {
            // A missing section, or a section without a "value" object, throws and yields null.
            jsonObject = permissionObject.getJSONObject(keyToSearch).getJSONObject("value");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (jsonObject != null) {
            int type = -1;
            // Turns the key into a type number for the next switch; every key that got past the
            // first switch maps to one of 0 to 6.
            switch (key) {
                case "manual_adjustment": {
                    type = 1;
                    break;
                }
                case "profile_management": {
                    type = 0;
                    break;
                }
                case "add_controller": {
                    type = 3;
                    break;
                }
                case "allow_commission": {
                    type = 2;
                    break;
                }
                case "add_bulb": {
                    type = 4;
                    break;
                }
                case "delete_bulb": {
                    type = 5;
                    break;
                }
                case "edit_light_names": {
                    type = 6;
                    break;
                }
            }

            // Index used per type: 0 and 1 read "0"; 2, 3 and 4 read "2"; 5 reads "3"; 6 reads
            // "1". A missing index or a non-boolean value yields null.
            switch (type) {
                case 0: //profile mgmt
                case 1: { //manual adjustment
                    try {
                        result.accumulate("value", jsonObject.getBoolean("0"));
                    } catch (JSONException e) {
                        return null;
                    }
                    break;
                }
                case 3: //add controller
                case 2: { //allow commissioning
                    try {
                        result.accumulate("value", jsonObject.getBoolean("2"));
                    } catch (JSONException e) {
                        return null;
                    }
                    break;
                }
                case 4: { //Add Bulb
                    try {
                        result.accumulate("value", jsonObject.getBoolean("2"));
                    } catch (JSONException e) {
                        return null;
                    }
                    break;
                }
                case 5: {
                    try {
                        result.accumulate("value", jsonObject.getBoolean("3"));
                    } catch (JSONException e) {
                        return null;
                    }
                    break;
                }
                case 6: {
                    try {
                        result.accumulate("value", jsonObject.getBoolean("1"));
                    } catch (JSONException e) {
                        return null;
                    }
                    break;
                }
                default: {
                    return null;
                }
            }
        } else {
            return null;
        }

        return result;
    }

    /**
     * Handles the keys under "simple", where the section name equals the key and holds a boolean
     * "value". Example: {"sleep_timer":{"value":false}} gives {"key":"sleep_timer","value":false}.
     * It returns null on an unknown key or a missing or non-boolean value.
     */
    private JSONObject buildSimplePermission(String key, JSONObject permissionObject) {
        JSONObject result = new JSONObject();

        try {
            result.accumulate("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String keyToSearch = "";
        Boolean permission = false;
        switch (key) {
            case "connected_schedule": {
                keyToSearch = "connected_schedule";
                break;
            }
            case "schedule_list": {
                keyToSearch = "schedule_list";
                break;
            }
            case "sleep_timer": {
                keyToSearch = "sleep_timer";
                break;
            }
            case "astrological_clock": {
                keyToSearch = "astrological_clock";
                break;
            }
            case "numeric_light_setting_input": {
                keyToSearch = "numeric_light_setting_input";
                break;
            }
            case "profile_reset": {
                keyToSearch = "profile_reset";
                break;
            }
            case "kiosk_mode": {
                keyToSearch = "kiosk_mode";
                break;
            }
            default: {
                return null;
            }
        }

        try {
            // Logs the section name on every call, before the lookup.
            Log.e("Mobile_Permissions", "KEY VALUES " + keyToSearch);
            permission = permissionObject.getJSONObject(keyToSearch).getBoolean("value");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }


        // Each of the seven keys maps to a type from 0 to 6, and all of them share the one branch
        // below, so the boolean is copied unchanged.
        int type = -1;
        switch (key) {
            case "kiosk_mode": {
                type = 6;
                break;
            }
            case "connected_schedule": {
                type = 0;
                break;
            }
            case "schedule_list": {
                type = 1;
                break;
            }
            case "sleep_timer": {
                type = 3;
                break;
            }
            case "astrological_clock": {
                type = 2;
                break;
            }
            case "numeric_light_setting_input": {
                type = 4;
                break;
            }
            case "profile_reset": {
                type = 5;
                break;
            }
        }

        switch (type) {
            case 0:
            case 1:
            case 2:
                case 3:
            case 4:
            case 5:
            case 6: { //Show all
                try {
                    result.accumulate("value", permission);
                } catch (JSONException e) {
                    return null;
                }
                break;
            }
            default: {
                return null;
            }
        }

        return result;
    }

    /**
     * Returns null for null input; otherwise it always returns an array, which may be empty. It
     * emits the complex entries in a fixed order and then the simple ones, leaving out any entry
     * whose builder returned null. Example: a role with only simple.kiosk_mode set to true gives
     * [{"key":"kiosk_mode","value":true}].
     */
    private JSONArray buildPermissionArray(JSONObject rolePermissions) {
        if (rolePermissions == null) {
            return null;
        }

        JSONArray permissionsArray = new JSONArray();
        JSONObject complexObject = null;
        try {
            // getJSONObject throws when "complex" is missing or not an object; the exception is
            // ignored, the object stays null, and that section is skipped.
            complexObject = rolePermissions.getJSONObject("complex");
        } catch (JSONException ignored) {
        }
        if (complexObject != null) {

            JSONObject permissionItem = buildPermission("profile_management", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildPermission("manual_adjustment", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildPermission("allow_commission", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildPermission("add_controller", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildPermission("add_bulb", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildPermission("delete_bulb", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildPermission("edit_light_names", complexObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }
        }

        JSONObject simpleObject = null;
        try {
            // Same as above: a missing "simple" section leaves only the complex entries in the
            // array.
            simpleObject = rolePermissions.getJSONObject("simple");
        } catch (JSONException ignored) {
        }

        if (simpleObject != null) {

            JSONObject permissionItem = buildSimplePermission("connected_schedule", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildSimplePermission("schedule_list", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildSimplePermission("sleep_timer", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildSimplePermission("astrological_clock", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildSimplePermission("numeric_light_setting_input", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildSimplePermission("profile_reset", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }

            permissionItem = buildSimplePermission("kiosk_mode", simpleObject);
            if (permissionItem != null) {
                permissionsArray.put(permissionItem);
            }
        }

        return permissionsArray;
    }
}
