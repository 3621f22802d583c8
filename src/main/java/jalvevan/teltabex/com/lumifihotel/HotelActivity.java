/*
 * Hosts the whole hotel lighting app in one activity: every screen is a fragment swapped into a
 * single container by showFragment, showBackFragment or a few direct transactions, and each swap
 * also sets action-bar visibility and drawer lock from the screen's ScreenContract. Start-up runs
 * onResume, then the splash screen, a two-second wait, loadProfiles (Wi-Fi check, stored profiles
 * fetched on a worker thread), then connectProfile, and the SDK answers through the listener
 * callbacks onProfileConnected, onProfileInvalid or onBridgeConnectionFailed. A two-second splash
 * countdown races the connection, and the flags splashTimerFinished, pendingProfileLoad,
 * pendingRoomSelection and resumed decide which side finally shows the mood screen. Profiles whose
 * username holds either control-panel substring also bind a remote service that gets lights-off,
 * mood, refresh and dim calls.
 */
package jalvevan.teltabex.com.lumifihotel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.Log2;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.LmfSDKListener;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConnectionManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.managers.LmfSchedulerManager;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.evtetia.lib.IRemoteProfileCheck;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;

import jalvevan.teltabex.com.lumifihotel.device.DeviceInfo;
import jalvevan.teltabex.com.lumifihotel.fragments.BridgeUpdatesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.CleaningModeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.CommissionInstructionsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ConnectFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ControlLightFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.EditLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.KioskModeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.LoginFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.MoodSwitcherFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.NavigationDrawerFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ProfessionalAdviceFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ProfilesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.RoomsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScanProfileFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleAndTimerEditFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleListFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment2;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleManagerFragment3;
import jalvevan.teltabex.com.lumifihotel.fragments.ScheduleTimerEditFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.SplashScreenFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.SunriseSunsetFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.SupportFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskUtils;
import jalvevan.teltabex.com.lumifihotel.receivers.SunsetAlarmReceiver;
import jalvevan.teltabex.com.lumifihotel.service.AppState;
import jalvevan.teltabex.com.lumifihotel.service.ServiceUnbinder;
import jalvevan.teltabex.com.lumifihotel.tools.FontLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own drawer listener (set in onCreate) and its own SDK listener (passed to
 * LmfSDK.connect in connectProfile), so the drawer callbacks and profile callbacks below are all
 * invoked on this instance.
 */
public class HotelActivity extends Activity implements DrawerLayout.DrawerListener, LmfSDKListener {

     // State vars

    private boolean splashShown = false;
    /**
     * True only between onResume and onPause; screens are opened at once only when it is true, and
     * otherwise the request is parked in pendingRoomSelection.
     */
    private boolean resumed = false;
    /**
     * Cleared the first time a mood switcher or cleaning mode screen is shown through
     * showFragment.
     */
    private boolean firstLaunch = true;

    /**
     * Set when a profile connects before the splash countdown has finished; the countdown's
     * onFinish then opens the profile screen.
     */
    public boolean pendingProfileLoad = false;
    /**
     * Set when the profile screen should open but the activity is paused; onResume and
     * onConnectivityChanged open it later.
     */
    public boolean pendingRoomSelection = false;
    /**
     * Cleared and the countdown restarted by showLoadingFragment; set again by the countdown's
     * onFinish.
     */
    public boolean splashTimerFinished = false;
    public int counter = 0;
    /**
     * Counts countdown ticks and is reset with each new countdown.
     */
    public int tickCount = 0;

    /**
     * Status line laid over the content; SDK messages write into it through OverlayTextHandler,
     * showFragment hides it, and it slides with the drawer.
     */
    TextView overlapText;
    // Crestron

    ProgressDialog progressDialog;
    /**
     * Created on first use by getCommissioningModel and dropped by clearCommissioningModel, so
     * commissioning screens share one state object until it is cleared.
     */
    CommissioningState commissioningModel;
    /**
     * Binds and unbinds the remote profile service; created at most once, in onProfileConnected,
     * for control-panel usernames.
     */
    ServiceUnbinder profileService;
    /**
     * Remote interface from the bound service; null until the binder connects and again after it
     * disconnects, so each remote call checks it first.
     */
    IRemoteProfileCheck remoteProfileCheck;
    /**
     * Stays null for other usernames; its null check in onProfileConnected keeps the service from
     * being bound twice.
     */
    ProfileServiceConnection serviceConnection;

    // Connection to the remote profile check service
    public class ProfileServiceConnection implements ServiceConnection {

        HotelActivity activity;

        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Wraps the raw binder in the generated interface proxy so the activity can call
            // setLightsOff, setOnMoodChanged, refreshProfile and dimLights.
            activity.remoteProfileCheck = IRemoteProfileCheck.Stub.asInterface(iBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the proxy makes every remote helper skip its call until the service
            // connects again.
            activity.remoteProfileCheck = null;
            // Resets the shared static connecting flag on the unbinder when the service goes away.
            ServiceUnbinder.connecting = false;
        }
    }

    // Navigation
    public NavigationDrawerFragment drawerFragment;
    /**
     * Shifted together with the content views in onDrawerSlide and locked or unlocked for each
     * screen.
     */
    public DrawerLayout drawerLayout;
    /**
     * Set only through setCurrentFragment; drawer sliding, back handling and the camera-permission
     * result act on this field, not on currentScreen.
     */
    protected Fragment currentFragment;
    /**
     * Screen whose contract last set the action bar and drawer; onDrawerClosed and
     * updateNavigation read it again.
     */
    public ScreenContract currentScreen;
    /**
     * Top bar whose height onCreate sets to 7.75 % of the screen height and which the back
     * animation slides in.
     */
    private RelativeLayout actionBar;
    /**
     * Default shared preferences; read for the logged_in and has_super_permissions flags.
     */
    public SharedPreferences preferences;

    /**
     * Last decoded profile logo, shared statically; cleared on each full profile connection and
     * refilled by loadProfileLogo.
     */
    public static Bitmap logoBitmap;

    // WiFi state vars
    private static String wifiSsid = "";
    /**
     * Last known Wi-Fi state, so onConnectivityChanged reacts only to a change from off to on, not
     * to each broadcast.
     */
    boolean wifiConnected;
    /**
     * Reused for every missing-Wi-Fi case; it cannot be cancelled, and its Cancel button finishes
     * the activity.
     */
    private Dialog wifiDialog;

    // Misc utils
    private CountDownTimer splashTimer;
    /**
     * Pixel sizes of the default display, taken once in onCreate and used for layout fractions
     * elsewhere.
     */
    public static int screenWidth;
    public static int screenHeight;
    // Pixel unit for sizes given in 240ths of the screen width (57 units ~ the 24 % fixture button).
    public static int scaleUnit;
    /**
     * Content offset while the drawer is open: set in onDrawerOpened and reset to zero on
     * creation, reconnect and destroy.
     */
    public static float drawerOffset;

    // Select a room for scheduling on

    private ProfileRoom selectedRoom;

    // Keep track of profile connection status

    public static boolean profileConnected;
    /**
     * Starts empty so the contains and equalsIgnoreCase checks on it work before any profile has
     * connected.
     */
    public static String profileUsername = "";
    /**
     * True while the outdated-bridge warning (blinking marks) is active; onBridgesUpToDate clears
     * it.
     */
    public static boolean outdatedWarningShown;
    /**
     * Holds the device's Android ID as read through DeviceInfo in onCreate.
     */
    public static String storedSetting;
    Handler handler;
    /**
     * Exclamation mark that blinks while bridges run outdated software.
     */
    TextView exclamationText;

    /**
     * Registered in onResume and unregistered in onPause, so network changes are seen only while
     * the activity is in the foreground.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    /*
        Lifecycle methods
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences load before the kiosk check and the SDK setup, since later steps and
        // callbacks read them.
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /** Apply the kiosk mode window flags when kiosk mode is enabled **/
        if (KioskUtils.isKioskModeEnabled(getApplicationContext())) {
            // Window flags are applied before setContentView, so the first layout already uses
            // them.
            KioskUtils.setWindowFlags(getWindow());
        }

        // Static fields survive a new activity in the same process, so the warning flag and drawer
        // offset are reset for each creation.
        outdatedWarningShown = false;
        drawerOffset = 0;

        // 2000 ms total with 1000 ms ticks, so onTick runs about once or twice before onFinish.
        splashTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {
                tickCount++;
            }

            @Override
            public void onFinish() {
                // Whichever finishes second opens the profile screen: if the connection came first
                // it left pendingProfileLoad set for this branch, otherwise onProfileConnected
                // sees splashTimerFinished and opens it.
                splashTimerFinished = true;
                if (pendingProfileLoad) {
                    if (resumed) {
                        selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                        profileUsername = LmfSDK.getInstance().getActiveProfile().getProfileUsername();
                        showProfileForUser(LmfSDK.getInstance().getActiveProfile().getId());
                    } else {
                        // While paused no fragment transaction is made; onResume picks this flag
                        // up.
                        pendingRoomSelection = true;
                    }
                }
            }
        };

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        // Integer division, so a 1080 px wide screen gives 1080 / 240 = 4 (4.5 truncated) and any
        // screen under 240 px gives 0.
        scaleUnit = screenWidth / 240;

        // The SDK must be set up before getActiveProfile is called a few lines below and before
        // any callback can arrive.
        LmfSDK.getInstance().setup(this, getApplicationContext());

        // Registers the bundled fonts under four type slots; DEFAULT and SERIF both get the medium
        // weight.
        FontLoader.loadFontFromAsset(this, "DEFAULT", "fonts/AvenirNextLTPro-Medium.ttf");
        FontLoader.loadFontFromAsset(this, "MONOSPACE", "fonts/AvenirNextLTPro-Regular.ttf");
        FontLoader.loadFontFromAsset(this, "SERIF", "fonts/AvenirNextLTPro-Medium.ttf");
        FontLoader.loadFontFromAsset(this, "SANS_SERIF", "fonts/AvenirNextLTPro-UltLt.ttf");
        // The ID is read through one DeviceInfo instance, and a second instance then logs the
        // stored auth preferences.
        storedSetting = new DeviceInfo(this).getAndroidId();
        DeviceInfo dInfo = new DeviceInfo(HotelActivity.this);
        dInfo.logAuthPreferences();
        // With no active profile stored this may throw, and the empty username keeps later string
        // checks working.
        try {
            profileUsername = LmfSDK.getInstance().getActiveProfile().getProfileUsername();
        } catch (Exception e) {
            profileUsername = "";
        }
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        actionBar = (RelativeLayout) findViewById(R.id.actionbar);
        // 7.75 % of the screen height, e.g. a 1920 px tall screen gives a 148 px bar.
        actionBar.getLayoutParams().height = (int) (0.0775f * screenHeight);

        actionBar.requestLayout();
        // The drawer fragment comes from the layout, so it exists once setContentView has run.
        drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Built once here and shown by loadProfiles and onConnectivityChanged whenever Wi-Fi is
        // missing; OK only closes it, Cancel finishes the activity.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.ENSURE_WIFI))
                .setPositiveButton(getString(R.string.OK_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setCancelable(false);
        wifiDialog = builder1.create();
        // Seeds the last known state: when Wi-Fi is already up, the first connectivity broadcast
        // after the receiver is registered returns early instead of loading profiles a second
        // time.
        wifiConnected = isWifiConnected();

        exclamationText = (TextView) findViewById(R.id.exclamation);
        overlapText = (TextView) findViewById(R.id.overlap_text);
        // Needs screenHeight, which is set earlier in this method.
        styleInvisibleText();

        // The handler is created on the main thread, so messages the SDK posts to it are handled
        // on the main looper and may touch the TextView.
        OverlayTextHandler overlayTextHandler = new OverlayTextHandler(overlapText);
        LmfSDK.getInstance().setHandler(overlayTextHandler);
        // Logs an analytics event on each activity creation.
        Answers.getInstance().logCustom(new CustomEvent("Entered app"));
    }

    /**
     * Static so it holds only the TextView and not the activity; it reacts only to what == 1 and
     * ignores all other message codes.
     */
    public static class OverlayTextHandler extends Handler {

        TextView textView;
        public OverlayTextHandler(TextView view) {
            textView = view;
        }

        @Override
        public void handleMessage(Message notification) {
            if (notification.what == 1 && textView != null) {
                // The message object is cast to String and becomes the overlay text.
                textView.setText((String)notification.obj);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the load step below, which runs only while resumed is true.
        resumed = true;

        /** Connectivity listener **/
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onPause; registering twice without that call would
        // fail.
        registerReceiver(connectivityReceiver, filter);

        // The Thread object is only used as a Runnable: run() is called directly or through
        // runOnUiThread and never started, so loadProfiles runs on the main thread.
        final Thread loadThread = new Thread() {
            @Override
            public void run() {
                // Profiles load only while the splash screen is current, so returning to a screen
                // that is further along does not reconnect.
                if (resumed && currentScreen != null && currentScreen instanceof SplashScreenFragment) {
                    loadProfiles();
                }
            }
        };

        // First resume: show the splash, wait two seconds on a background thread, then post the
        // load to the UI thread; splashShown is set only after the post.
        if (!splashShown) {
            showLandingFragment();
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(2000);
                    } catch (Exception e) {
                        Log2.error("Error while showing the splashscreen");
                    }
                    runOnUiThread(loadThread);
                    splashShown = true;
                }
            }.start();
        } else {
            // Later resumes load at once, and the splash-screen check above keeps this from
            // reconnecting from other screens.
            loadThread.run();
        }
        // A profile connected while the activity was paused, so its screen opens now and both
        // pending flags are cleared so it is not opened again.
        if (pendingRoomSelection) {
            selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
            showProfileForUser(LmfSDK.getInstance().getActiveProfile().getId());
            pendingRoomSelection = false;
            pendingProfileLoad = false;
        }
    }

    /**
     * Every call hides the overlay text. A fragment that isn't a ScreenContract is not committed;
     * only the action bar and drawer are set again for the current screen. Drawer locking is not
     * set for most tags here, so callers such as showProfileFragment and showGroupFragment lock or
     * unlock it themselves.
     */
    public void showFragment(final Fragment fragment) {

        overlapText.setVisibility(View.GONE);

        if (fragment instanceof ScreenContract) {
            currentScreen = (ScreenContract) fragment;
            // isFullScreen true means the action bar is shown, false means it is hidden.
            if (currentScreen.isFullScreen()) {
                this.showActionBar();
            } else {
                this.hideActionBar();
            }

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            String tag = ((ScreenContract) fragment).getFragmentTag();
            // Maps the screen tag to a number that picks the transition below; tags are matched
            // exactly and case-sensitively, and any unlisted tag gets -1.
            int referenceNumber = 0;
            switch(tag) {
                case "MoodSwitcherFragment":
                    referenceNumber = 0;
                    break;
                case "CleaningModeFragment":
                    referenceNumber = 1;
                    break;
                case "ControlLightsFragment":
                    referenceNumber = 2;
                    break;
                case "FixtureTypesFragment":
                    referenceNumber = 3;
                    break;
                case "FourGridIlluminationsFragment":
                    referenceNumber = 4;
                    break;
                case "FourLinearIlluminationsFragment":
                    referenceNumber = 5;
                    break;
                case "OtherIlluminationsFragment":
                    referenceNumber = 6;
                    break;
                case "ThreeIlluminationsFragment":
                    referenceNumber = 7;
                    break;
                case "TwoIlluminationsFragment":
                    referenceNumber = 8;
                    break;
                case "EditNameFragment":
                    referenceNumber = 9;
                    break;
                case "AddRoomFragment":
                    referenceNumber = 10;
                    break;
                case "ControlGroupsFragment":
                    referenceNumber = 11;
                    break;
                case "COMMISSIONING_BULBS":
                    referenceNumber = 12;
                    break;
                case "ADD_LIGHTS_FRAGMENT":
                    referenceNumber = 13;
                    break;
                case "REPL_FRAG_1":
                    referenceNumber = 14;
                    break;
                case "HARDWARE":
                    referenceNumber = 15;
                    break;
                case "QUICK":
                    referenceNumber = 16;
                    break;
                case "PHYS2":
                    referenceNumber = 17;
                    break;
                case "REPL_FRAG_1_UI":
                    referenceNumber = 18;
                    break;
                case "COMMISSIONING":
                    referenceNumber = 19;
                    break;
                case "CommissionInstructionsFragment":
                    referenceNumber = 20;
                    break;
                default:
                    referenceNumber = -1;
            }
            switch(referenceNumber) {
                // Untagged replace with no animation, so findFragmentByTag("lmf_fragment") does
                // not find these screens.
                case -1: //all other screens here, with no animations
                    fragmentTransaction.replace(R.id.container, fragment).commit();
                    break;
                case 0:
                    // Mood switcher and cleaning mode replace the container without an animation,
                    // tagged "lmf_fragment".
                    if (firstLaunch) {
                        firstLaunch = false;
                    }
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 1:
                    if (firstLaunch) {
                        firstLaunch = false;
                    }
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 2:
                    // Forward navigation slides the new screen in from the left and the old one
                    // out to the right.
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 3:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 4:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 5:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 6:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 7:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 8:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 9:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 10:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    // Commissioning and control-group screens also lock the drawer before the
                    // commit, so the menu can't be opened over them.
                    this.lockDrawer();
                    fragmentTransaction.commit();
                    break;
                case 19:
                case 20:
                    // These screens must carry arguments, since getArguments() is read here; a
                    // missing with_animation key means true, so only an explicit false skips the
                    // slide.
                    if (fragment.getArguments().getBoolean("with_animation", true)) {
                        fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                        fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                        fragmentTransaction.commit();
                    } else {
                        // Without animation the replace is also untagged, unlike the animated
                        // branch.
                        fragmentTransaction.replace(R.id.container, fragment).commit();
                    }
                    break;
            }

        } else {
            if (currentScreen.isFullScreen()) {
                this.showActionBar();
            } else {
                this.hideActionBar();
            }

            if (currentScreen.isNavigationVisible()) {
                this.unlockDrawer();
            } else {
                this.lockDrawer();
            }
        }
    }

    /**
     * Reverse-direction counterpart of showFragment: slide_back animations, drawer lock always set
     * from the screen, and the overlay text left as it is. Non-contract fragments only re-apply
     * the current screen's bars and drawer.
     */
    public void showBackFragment(final Fragment fragment) {

        if (fragment instanceof ScreenContract) {
            currentScreen = (ScreenContract) fragment;
            if (currentScreen.isFullScreen()) {
                if(!currentScreen.getFragmentTag().equalsIgnoreCase("MoodSwitcherFragment") || !currentScreen.getFragmentTag().equalsIgnoreCase("CleaningModeFragment")) {
                    this.showActionBar();
                    // Clears any offset left by a drawer slide so the bar lines up with the new
                    // screen.
                    actionBar.setTranslationX(0);
                }
            } else {
                this.hideActionBar();
            }

            if (currentScreen.isNavigationVisible()) {
                this.unlockDrawer();
            } else {
                this.lockDrawer();
            }

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            switch(((ScreenContract) fragment).getFragmentTag()) {
                // The splash screen hides the action bar and has no transition.
                case "SplashScreenFragment":
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    actionBar.setVisibility(View.GONE);
                    actionBar.setTranslationX(0);
                    break;
                case "MoodSwitcherFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    // The bar is hidden, slid in from one screen width to the left over 500 ms,
                    // and made visible once the animation ends.
                    actionBar.setVisibility(View.GONE);
                    actionBar.setTranslationX(0);
                    TranslateAnimation animateActionbar = new TranslateAnimation(-1 * screenWidth, 0, 0, 0);
                    animateActionbar.setDuration(500);
                    actionBar.startAnimation(animateActionbar);
                    animateActionbar.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            actionBar.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case "CleaningModeFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    actionBar.setVisibility(View.GONE);
                    actionBar.setTranslationX(0);
                    TranslateAnimation animateActionbar2 = new TranslateAnimation(-1 * screenWidth, 0, 0, 0);
                    animateActionbar2.setDuration(500);
                    actionBar.startAnimation(animateActionbar2);
                    animateActionbar2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            actionBar.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case "ControlLightsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "QUICK":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "COMMISSIONING_BULBS":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "COMMISSIONING":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "ADD_LIGHTS_FRAGMENT":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "REPL_FRAG_1":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "REPL_FRAG_1_UI":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "PROFILE MANAGER":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "EditLightsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "EditNameFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "FixtureTypesFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "FourGridIlluminationsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "FourLinearIlluminationsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "OtherIlluminationsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "ThreeIlluminationsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "TwoIlluminationsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "ScheduleAndTimerFragmentList":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                // The schedule edit screen returns without an animation.
                case "ScheduleAndTimerFragmentEdit":
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "SupportFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "SunriseSunsetFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "FragmentProfessionalAdvice":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                case "ControlGroupsFragment":
                    fragmentTransaction.setCustomAnimations(R.animator.slide_back_1, R.animator.slide_back_2);
                    fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                    fragmentTransaction.commit();
                    break;
                default:
                    // Unlisted tags are replaced untagged and without animation.
                    fragmentTransaction.replace(R.id.container, fragment).commit();
            }

        } else {
            if (currentScreen.isFullScreen()) {
                this.showActionBar();
            } else {
                this.hideActionBar();
            }

            if (currentScreen.isNavigationVisible()) {
                this.unlockDrawer();
            } else {
                this.lockDrawer();
            }
        }
    }

    /**
     * Opens the profile QR scanner; the flag travels as the with_animation argument.
     */
    public void showHomeFragment(boolean animate) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("with_animation", animate);
        ScanProfileFragment fragment = new ScanProfileFragment();
        fragment.setArguments(bundle);
        this.showFragment(fragment);
    }

    /**
     * TCP profiles always get the combined timer editor through showFragment and ignore fromList.
     * Other profiles get the plain editor when isSunrise is false and the sunrise/sunset screen
     * when it is true. With fromList true the fragment is committed directly with a forward slide,
     * skipping showFragment's tag switch, overlay hiding and drawer handling; e.g. a non-TCP
     * profile with isSunrise true and fromList true commits SunriseSunsetFragment carrying
     * from_list = true.
     */
    public void showTimerEditFragment(boolean isSunrise, boolean fromList) {
        if (LmfConnectionManager.isTcpProfile) {
            ScheduleTimerEditFragment fragment = new ScheduleTimerEditFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_room", LmfRoomManager.getInstance().getSingleProfileRoom());
            bundle.putBoolean("isTimer", true);
            bundle.putBoolean("is_sunrise", isSunrise);
            fragment.setArguments(bundle);
            this.showFragment(fragment);
        } else if (!isSunrise) {
            ScheduleAndTimerEditFragment fragment = new ScheduleAndTimerEditFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_room", LmfRoomManager.getInstance().getSingleProfileRoom());
            bundle.putBoolean("isTimer", true);
            bundle.putBoolean("is_sunrise", isSunrise);
            fragment.setArguments(bundle);
            if (!fromList) {
                this.showFragment(fragment);
            } else {
                currentScreen = fragment;
                if (currentScreen.isFullScreen()) {
                    this.showActionBar();
                } else {
                    this.hideActionBar();
                }
                // The key is added after setArguments, and the fragment still sees it because it
                // keeps the same Bundle object; from_list is present only on this path.
                bundle.putBoolean("from_list", fromList);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                fragmentTransaction.commit();
            }
        } else {
            SunriseSunsetFragment fragment = new SunriseSunsetFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_room", LmfRoomManager.getInstance().getSingleProfileRoom());
            bundle.putBoolean("isTimer", true);
            bundle.putBoolean("is_sunrise", isSunrise);
            fragment.setArguments(bundle);
            if (!fromList) {
                this.showFragment(fragment);
            } else {
                currentScreen = fragment;
                if (currentScreen.isFullScreen()) {
                    this.showActionBar();
                } else {
                    this.hideActionBar();
                }
                bundle.putBoolean("from_list", fromList);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Opens LoginFragment, passing the flag under the from_splashscreen key.
     */
    public void showStartFragment(boolean withAnimation) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_splashscreen", withAnimation);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        this.showFragment(fragment);
    }

    /**
     * Same three-way choice as showTimerEditFragment with isTimer false and the sunset flag stored
     * under is_sunset; the scheduleId parameter is not put into any argument bundle.
     */
    public void showScheduleEditFragment(String scheduleId, boolean isSunset, boolean fromList) {
        if (LmfConnectionManager.isTcpProfile) {
            ScheduleTimerEditFragment fragment = new ScheduleTimerEditFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_room", LmfRoomManager.getInstance().getSingleProfileRoom());
            bundle.putBoolean("isTimer", false);
            bundle.putBoolean("is_sunset", isSunset);
            fragment.setArguments(bundle);
            this.showFragment(fragment);
        } else if (!isSunset) {
            ScheduleAndTimerEditFragment fragment = new ScheduleAndTimerEditFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_room", LmfRoomManager.getInstance().getSingleProfileRoom());
            bundle.putBoolean("isTimer", false);
            bundle.putBoolean("is_sunset", isSunset);
            fragment.setArguments(bundle);
            if (!fromList) {
                this.showFragment(fragment);
            } else {
                currentScreen = fragment;
                if (currentScreen.isFullScreen()) {
                    this.showActionBar();
                } else {
                    this.hideActionBar();
                }
                bundle.putBoolean("from_list", fromList);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                fragmentTransaction.commit();
            }
        } else {
            SunriseSunsetFragment fragment = new SunriseSunsetFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_room", LmfRoomManager.getInstance().getSingleProfileRoom());
            bundle.putBoolean("isTimer", false);
            bundle.putBoolean("is_sunset", isSunset);
            fragment.setArguments(bundle);
            if (!fromList) {
                this.showFragment(fragment);
            } else {
                currentScreen = fragment;
                if (currentScreen.isFullScreen()) {
                    this.showActionBar();
                } else {
                    this.hideActionBar();
                }
                bundle.putBoolean("from_list", fromList);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                fragmentTransaction.replace(R.id.container, fragment, "lmf_fragment");
                fragmentTransaction.commit();
            }
        }
    }

    /** Methods called via navigation **/

    public void showDefaultFragment() {
        // For TCP profiles, tapping the entry that is already shown only closes the drawer and
        // does not rebuild the screen.
        if (LmfConnectionManager.isTcpProfile) {
            if (currentScreen instanceof ScheduleManagerFragment3) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }
            this.showFragment(new ScheduleManagerFragment3());
        } else {
            // Other profiles get a fresh manager screen on every call.
            this.showFragment(new ScheduleManagerFragment2());
        }
    }

    /**
     * Same pattern as showDefaultFragment, but non-TCP profiles get the schedule list.
     */
    public void showSecondaryFragment() {
        if (LmfConnectionManager.isTcpProfile) {
            if (currentScreen instanceof ScheduleManagerFragment3) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }
            this.showFragment(new ScheduleManagerFragment3());
        } else {
            this.showFragment(new ScheduleListFragment());
        }
    }

    public void showLandingFragment() {
        // The drawer is locked before the splash appears, so it can't be opened during start-up.
        lockDrawer();
        this.showFragment(new SplashScreenFragment());
    }

    public void showInfoFragment() {
        this.showFragment(new SupportFragment());
    }

    public void showLightsFragment() {
        this.showFragment(new ProfessionalAdviceFragment());
    }

    /**
     * Opens the mood switcher with the profile_id argument on the calling thread; unlike
     * showProfileForUser it has no housekeeping branch and no no_translate flag.
     */
    public void showProfileFragment(String profileId) {
        unlockDrawer();
        Bundle b = new Bundle();
        b.putString("profile_id", profileId);
        MoodSwitcherFragment moodSwitcherFragment = new MoodSwitcherFragment();
        moodSwitcherFragment.setArguments(b);
        this.showFragment(moodSwitcherFragment);
    }

    /**
     * Unlocks the drawer and shows the cleaning mode screen.
     */
    public void showAdviceFragment() {
        unlockDrawer();
        this.showFragment(new CleaningModeFragment());
    }

    /**
     * The string parameter is passed on as the profile_id argument together with selectedRoom.
     * With back true the RoomsFragment is committed directly with the forward slide and the drawer
     * lock set from its contract; with back false showFragment picks the transition from the rooms
     * screen's tag.
     */
    public void showSchedulerFragment(String fragment, boolean back) {
        if (back) {
            Bundle b = new Bundle();
            b.putString("profile_id", fragment);
            b.putParcelable("selected_room", selectedRoom);
            RoomsFragment roomsFragment = new RoomsFragment();
            currentScreen = roomsFragment;
            if (currentScreen.isFullScreen()) {
                this.showActionBar();
            } else {
                this.hideActionBar();
            }

            if (currentScreen.isNavigationVisible()) {
                this.unlockDrawer();
            } else {
                this.lockDrawer();
            }
            roomsFragment.setArguments(b);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            fragmentTransaction.replace(R.id.container, roomsFragment, "lmf_fragment");
            fragmentTransaction.commit();
        } else {
            Bundle b = new Bundle();
            b.putString("profile_id", fragment);
            b.putParcelable("selected_room", selectedRoom);
            RoomsFragment roomsFragment = new RoomsFragment();
            roomsFragment.setArguments(b);
            this.showFragment(roomsFragment);
        }
    }

    /**
     * Mirrors showSchedulerFragment for the light editor; the back branch also hides the overlay
     * text, as showFragment would.
     */
    public void showRoomFragment(String roomId, boolean back) {
        if (!back) {
            Bundle b = new Bundle();
            b.putString("profile_id", roomId);
            b.putParcelable("selected_room", selectedRoom);
            EditLightsFragment lightsFragment = new EditLightsFragment();

            lightsFragment.setArguments(b);
            this.showFragment(lightsFragment);
        } else {
            Bundle b = new Bundle();
            b.putString("profile_id", roomId);
            b.putParcelable("selected_room", selectedRoom);
            EditLightsFragment lightsFragment = new EditLightsFragment();
            currentScreen = lightsFragment;
            if (currentScreen.isFullScreen()) {
                this.showActionBar();
            } else {
                this.hideActionBar();
            }

            if (currentScreen.isNavigationVisible()) {
                this.unlockDrawer();
            } else {
                this.lockDrawer();
            }
            lightsFragment.setArguments(b);
            overlapText.setVisibility(View.GONE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            fragmentTransaction.replace(R.id.container, lightsFragment, "lmf_fragment");
            fragmentTransaction.commit();
        }
    }

    public void showGroupFragment(final ControlLightFragment groupFragment) {
        // Locks the drawer first; showFragment then picks the transition from the group screen's
        // tag.
        this.lockDrawer();
        this.showFragment(groupFragment);
    }

    /**
     * Posted to the UI thread so SDK callbacks may call it. Nothing is shown when the logged_in
     * preference is true or when the mood switcher layout is not in the view tree, i.e. only while
     * the mood switcher is on screen. Each button removes the prompt; OK and the request link then
     * call showMoodsInitText so the initialization note appears if moods are still connecting, and
     * Login opens LoginFragment.
     */
    public void showRegistrationPrompt() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlapText != null) {
                    overlapText.setVisibility(View.GONE);
                }
                if(preferences==null){
                    preferences = PreferenceManager.getDefaultSharedPreferences(HotelActivity.this);
                }
                boolean isLoggedIn = false;
                if(preferences!=null){
                    isLoggedIn = preferences.getBoolean("logged_in",false);
                }
                if(isLoggedIn){
                    return;
                }
                RelativeLayout moodSwitcherLayout = null;
                try {
                    moodSwitcherLayout = (RelativeLayout) findViewById(R.id.mood_switcher_layout);
                } catch (Exception e) {
                }
                if (moodSwitcherLayout != null) {
                    final RelativeLayout promptLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.project_registration_layout, null);
                    final RelativeLayout parentLayout = moodSwitcherLayout;

                    Button okButton = (Button) promptLayout.findViewById(R.id.ok_button);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            parentLayout.removeView(promptLayout);
                            showMoodsInitText();
                        }
                    });

                    Button loginButton = (Button) promptLayout.findViewById(R.id.login_button);
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            parentLayout.removeView(promptLayout);
                            showStartFragment(false);
                        }
                    });

                    Button requestButton = (Button) promptLayout.findViewById(R.id.request_button);
                    requestButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent changePasswordIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://admin.brightway.example/#/project-request"));
                            // NEW_TASK lets the browser open as its own task, outside this
                            // activity's stack.
                            changePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(changePasswordIntent);
                            parentLayout.removeView(promptLayout);
                            showMoodsInitText();
                        }
                    });

                    moodSwitcherLayout.addView(promptLayout);
                }
            }
        });
    }

    /**
     * Used by loadProfiles when stored profiles exist: shows the connecting screen and restarts
     * the two-second race by clearing splashTimerFinished, tickCount and both pending flags before
     * the countdown starts, so a connection from an earlier attempt no longer opens its screen
     * automatically.
     */
    public void showLoadingFragment(boolean withText) {
        this.lockDrawer();
        ConnectFragment fragment = new ConnectFragment();
        Bundle arguments2 = new Bundle();
        arguments2.putBoolean("show_text", withText);
        fragment.setArguments(arguments2);
        this.showFragment(fragment);
        splashTimerFinished = false;
        tickCount = 0;
        splashTimer.start();
        pendingProfileLoad = false;
        pendingRoomSelection = false;
        actionBar.setTranslationX(0);
    }

    /**
     * Opens CommissionInstructionsFragment, setting both with_animation and from_splash to the
     * given flag.
     */
    public void showSplashScreen(boolean withAnimation) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("with_animation", withAnimation);
        bundle.putBoolean("from_splash", withAnimation);
        CommissionInstructionsFragment commissionInstructionsFragment = new CommissionInstructionsFragment();
        commissionInstructionsFragment.setArguments(bundle);
        this.showFragment(commissionInstructionsFragment);
    }

    /**
     * Opens ProfilesFragment with its animation and from_login flags.
     */
    public void showLoginFragment(boolean withAnimation, boolean fromLogin) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("with_animation", withAnimation);
        bundle.putBoolean("from_login", fromLogin);
        ProfilesFragment fragment = new ProfilesFragment();
        fragment.setArguments(bundle);
        this.showFragment(fragment);
    }

    /**
     * Shown by checkProfileBulbs on a first connection when old scenes share bulbs with this
     * profile. Yes removes them on a worker thread behind a progress dialog, which is dismissed on
     * the UI thread when done; No changes nothing.
     */
    public void askRemoveOldScenes() {
        new AlertDialog.Builder(this)
                .setMessage("Scenes from a different profile containing bulbs from the current one detected. Keeping them may cause hardware failure. Would you like to remove them?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressDialog = ProgressDialog.show(HotelActivity.this, "", "Removing scenes...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LmfBridgeManager.getInstance().removeScenesFromPreviousProfile();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();

                                    }
                                });

                            }
                        }).start();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public void showPermissionsFragment() {
        this.showFragment(new KioskModeFragment());
    }

    public void showBridgeUpdates() {
        this.showFragment(new BridgeUpdatesFragment());
    }

    /*
        Utilities
    */

    public void hideActionBar() {
        // All four bar and drawer helpers go through runOnUiThread, which runs at once on the main
        // thread and otherwise posts, so worker threads may call them too.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setVisibility(View.GONE);
            }
        });
    }

    public void showActionBar() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void lockDrawer() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // The hamburger button is hidden along with the lock, so a locked drawer shows no
                // menu affordance.
                findViewById(R.id.hamburger_menu_btn).setVisibility(View.GONE);
            }
        });
    }

    public void unlockDrawer() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                findViewById(R.id.hamburger_menu_btn).setVisibility(View.VISIBLE);
            }
        });
    }

    /** Re-applies the current screen's drawer lock, as onDrawerClosed does. **/
    public void updateNavigation() {
        if (currentScreen.isNavigationVisible()) {
            this.unlockDrawer();
        } else {
            this.lockDrawer();
        }
    }

    public void refreshUi() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Works on a worker thread. An empty or missing logo name shows the built-in title image.
     * Otherwise a cached file under files/logos is decoded and shown; when none exists the logo is
     * downloaded, shown, and saved as PNG for next time. Any other exception ends in the outer
     * catch, which only logs it.
     */
    public void loadProfileLogo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ImageView profileImage = (ImageView) findViewById(R.id.logo_image);
                    String logoName = LmfProfileManager.getInstance().getActiveProfile().getLogo();
                    if (logoName == null || logoName.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageResource(R.drawable.teltabex_title);
                            }
                        });
                        return;
                    }
                    Log2.error("MainActivity logoName = " + logoName);
                    File dir = new File(getFilesDir(), "logos");
                    // mkdir creates the directory once and returns false harmlessly when it
                    // already exists.
                    dir.mkdir();
                    File mypath = new File(dir, logoName);
                    // A name that resolves outside the logos directory, e.g. "../x.png", falls
                    // back to the default image and no file is read or written.
                    if (!isInsideDirectory(dir, mypath)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageResource(R.drawable.teltabex_title);
                            }
                        });
                        return;
                    }
                    Log2.info("MainActivity mypath = " + mypath);
                    try {
                        Log2.error("MainActivity in try");
                        FileInputStream cached = new FileInputStream(mypath);
                        try {
                            logoBitmap = BitmapFactory.decodeStream(cached);
                        } finally {
                            cached.close();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageBitmap(logoBitmap);
                            }
                        });
                        // A cached hit returns here; only FileNotFoundException falls through to
                        // the download.
                        return;
                    } catch (FileNotFoundException e) {
                        Log2.error("MainActivity file not found");
                    }
                    FileOutputStream fos = null;
                    boolean saved = false;
                    try {
                        // The output file is opened before the download, so a failed download
                        // would leave an empty file; the finally block deletes it whenever saved
                        // is still false.
                        fos = new FileOutputStream(mypath);
                        String url = "http://media.brightway.example/unsafe/150x50/mobile/" + logoName;
                        Log2.error("MainActivity URL " + url);
                        URLConnection openConnection = new URL(url).openConnection();
                        InputStream input = openConnection.getInputStream();
                        try {
                            logoBitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                        // PNG is lossless, so the quality value 100 has no effect; compress
                        // returns whether the write worked, and that flag decides whether the file
                        // is kept.
                        saved = logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageBitmap(logoBitmap);
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!saved) {
                            mypath.delete();
                        }
                    }
                } catch (Exception e) {
                    Log2.error(e.toString());
                }
            }
        }).start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so a sibling such as files/logos2/a.png doesn't match files/logos; e.g. "a.png" gives
     * files/logos/a.png and passes, while "../a.png" gives files/a.png and fails.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Checks the Wi-Fi network's own connected state, not the active network, so mobile data alone
     * returns false. The SSID is refreshed whenever Wi-Fi info exists, even if it is not
     * connected.
     */
    public boolean isWifiConnected() {
        final ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiSsid = wifiInfo.getSSID();
            return networkInfo.isConnected();
        }
        return false;
    }

    public void loadProfiles() {
        // Without Wi-Fi nothing is fetched; the dialog shows and a later connectivity broadcast
        // retries.
        if (!isWifiConnected()) {
            wifiDialog.show();
            return;
        }
        // The connecting screen and its countdown appear only when profiles are stored on the
        // device; otherwise the current screen stays.
        if (LmfProfileManager.getInstance().storedProfilesExist(getApplicationContext())) {
            showLoadingFragment(false);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Fetching runs on a worker thread and connecting on the UI thread; only the first
                // profile is used, and a null or empty list does nothing.
                final List<Profile> profiles = LmfSDK.getInstance().getProfiles();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (profiles == null || profiles.size() == 0) {
                            return;
                        }
                        connectProfile(profiles.get(0));
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {

        // With no current screen the back press is ignored. super.onBackPressed is never called,
        // so the system never closes the activity on its own.
        if (currentScreen != null) {
            // On other screens, unless the housekeeping username is active, the current fragment's
            // openNextScreen handles back. The mood switcher, or any screen for housekeeping,
            // unbinds the control-panel service, stores the profile and finishes.
            if (!(currentScreen instanceof MoodSwitcherFragment) && !profileUsername.equalsIgnoreCase("acehotel_housekeeping")) {
                if (currentFragment != null) {
                    ((ScreenContract) currentFragment).openNextScreen();
                }
            } else {
                if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && profileService != null && serviceConnection != null) {
                    profileService.unbindService(serviceConnection);
                }

                LmfSDK.getInstance().getLmfProfileManager().storeProfile(getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
                profileConnected = false;
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed is cleared so connection callbacks that arrive while paused defer their screen
        // change through pendingRoomSelection.
        resumed = false;
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Only starts the connection; the result arrives later through this activity's listener
     * callbacks. A synchronous exception is logged and reported as false.
     */
    public boolean connectProfile(Profile profile) {
        try {
            LmfSDK.getInstance().connect(profile, this);
            return true;
        } catch (Exception e) {
            Log2.error("could not connect to profile: " + e.toString());
            return false;
        }
    }

    public void onMenuButtonPressed(View view) {
        // DrawerLayout.STATE_IDLE and LOCK_MODE_UNLOCKED both have the value 0, so the button
        // toggles the drawer only while it is unlocked.
        if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.STATE_IDLE) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragments register themselves here; showFragment sets only currentScreen, so the two fields
     * can point at different fragments for a time.
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public void onProfileConnected() {
        // A callback that arrives while moodsConnecting is set only ends the connecting UI: it
        // clears the overlay text and resets the flag. Profile storage, menus, the logo and the
        // outdated-bridge check below therefore run once per connection, not twice. The first
        // connection's bridges are up only now, so their bulbs are checked against old scenes here.
        if (moodsConnecting) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlapText.setText("");
                    overlapText.setVisibility(View.GONE);
                }
            });
            moodsConnecting = false;
            checkProfileBulbs();
            return;
        }

        Log2.error("onProfileConnected");

        // Clearing the static logo means a logo from the previous profile isn't reused;
        // loadProfileLogo fills it again.
        logoBitmap = null;

        AppState.getInstance().setActive(true);
        // The sun-time alarm re-arms itself on every run; a connected profile arms its first one.
        SunsetAlarmReceiver.scheduleAlarm(getApplicationContext());
        // Stores the active profile at once so it is available from storage on the next start.
        LmfSDK.getInstance().getLmfProfileManager().storeProfile(getApplicationContext(), LmfSDK.getInstance().getActiveProfile());

        // Read fresh before the control-panel and housekeeping checks below, both of which depend
        // on it.
        profileUsername = LmfSDK.getInstance().getActiveProfile().getProfileUsername();
        // Control-panel profiles keep the panel in step (turnLightsOff, notifyMoodChanged, ...).
        if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && serviceConnection == null) {
            serviceConnection = new ProfileServiceConnection();
            serviceConnection.activity = this;
            profileService = new ServiceUnbinder();
            profileService.bindService(this, serviceConnection);
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Explore-mode profiles have no hardware, so the user is told and the bar's slide
                // offset is cleared.
                if (LmfSDK.getInstance().getActiveProfile().isExplore_mode()) {
                    Toast.makeText(getApplicationContext(), "There is no hardware connected.\nContinue in Explore mode.", Toast.LENGTH_LONG).show();
                    refreshUi();
                    actionBar.setTranslationX(0);
                } 

                if (!LmfSDK.getInstance().checkIfBulbsAreOnline()) {
                    Toast.makeText(getApplicationContext(), "Please ensure that all bulbs are turned on", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The logo loads in the background while the menus are built.
        loadProfileLogo();

        profileConnected = true;

        // The housekeeping username gets the fixed default menu; every other profile gets a menu
        // built from its permissions.
        if (profileUsername.equalsIgnoreCase("acehotel_housekeeping")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawerFragment.buildDefaultMenu();
                }
            });
        } else {
            updateDrawerMenu();
        }

        // Three outcomes: countdown done and resumed opens the profile screen now; countdown done
        // but paused parks it for onResume; countdown still running parks it for onFinish. E.g.
        // connecting 0.8 s after showLoadingFragment sets pendingProfileLoad, and onFinish opens
        // the screen at 2.0 s.
        if (splashTimerFinished) {
            if (resumed) {
                selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                showProfileForUser(LmfSDK.getInstance().getActiveProfile().getId());
            } else {
                pendingRoomSelection = true;
            }

        } else {
            pendingProfileLoad = true;
        }

        LmfSDK.getInstance().setIsConnected(true);

        // Outdated bridges start the warning blink and a delayed dialog; otherwise any earlier
        // warning is cleared.
        if (LmfBridgeManager.getInstance().getOutdatedBridgesExist()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOutdatedBridgeDialog();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBridgesUpToDate();
                }
            });
        }

        checkProfileBulbs();

        // Users who earlier gained super permissions have them reloaded from storage on a worker
        // thread.
        if (preferences.getBoolean("has_super_permissions",false)) {
            Log2.error("on create, has super permissions");
            new Thread(new Runnable() {
                @Override
                public void run() {
                        LmfPermissionsManager.getInstance().getSuperPermissionsFromStorage(HotelActivity.this);
                }
            }).start();
        }
    }

    /**
     * Reads all nine permission flags on the calling thread, loads every bridge schedule into the
     * scheduler manager when the schedule manager entry is allowed, and then builds the drawer
     * menu on the UI thread.
     */
    private void updateDrawerMenu() {
        final boolean showScheduleManager = LmfPermissionsManager.getInstance().showScheduleManager();
        final boolean showScheduleList = LmfPermissionsManager.getInstance().showScheduleList();
        final boolean showTimer = LmfPermissionsManager.getInstance().showTimer();
        final boolean showSunriseSunset = LmfPermissionsManager.getInstance().showSunriseSunset();
        final boolean showProfileManager = LmfPermissionsManager.getInstance().showProfileManager();
        final boolean showEditLightsMenu = LmfPermissionsManager.getInstance().showEditLightsMenu();
        final boolean showKioskModeMenu = LmfPermissionsManager.getInstance().showKioskModeMenu();
        final boolean showBridgeUpdatesMenu = LmfPermissionsManager.getInstance().showBridgeUpdatesMenu();
        final boolean showResetMenu = LmfPermissionsManager.getInstance().showResetMenu();

        if (LmfPermissionsManager.getInstance().showScheduleManager()) {
            ArrayList<ProfileScheduler> schedulers = LmfBridgeManager.getInstance().getAllSchedules();
            LmfSchedulerManager.getInstance().setSchedulers(schedulers);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerFragment.buildMenu(showScheduleManager, showTimer, showSunriseSunset, showProfileManager, showEditLightsMenu, showKioskModeMenu, showBridgeUpdatesMenu, showResetMenu, showScheduleList);
            }
        });
    }

    @Override
    public void onProfileInvalid(LmfProfileManager.ProfileInvalidReason reason) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moodsConnecting = false;
                overlapText.setText("");
                overlapText.setVisibility(View.GONE);
                Toast.makeText(HotelActivity.this, "Invalid QR profile! " + reason, Toast.LENGTH_LONG).show();
            }
        });
        showHomeFragment(false);
    }

    @Override
    public void onBridgeConnectionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moodsConnecting = false;
                overlapText.setText("");
                overlapText.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(HotelActivity.this);
                builder.setMessage("You are on the " + wifiSsid + " wireless network but Brightway isn't. It's either unreachable, or you need to switch to a different wireless network. Go to Settings > Wi-Fi and change to the network Brightway is on.")
                        .setPositiveButton(getString(R.string.OK_BUTTON), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        })
                    .setNegativeButton(getString(R.string.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                        .setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                updateDrawerMenu();
            }
        });
        showProfileForUser(LmfSDK.getInstance().getActiveProfile().getId());
    }

    @Override
    public void showMoodsScreenWithConnectionUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerOffset = 0;
            }
        });
        onProfileConnected();
        moodsConnecting = true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        Log.e("onDrawerSlide", "ONDRAWERSLIDE");
        if (drawerFragment == null || drawerFragment.getView() == null || currentFragment == null || currentFragment.getView() == null) {
            return;
        }

        float drawerWidth = drawerFragment.getView().getWidth();

        if (actionBar.getVisibility() == View.VISIBLE) {
            actionBar.setTranslationX(drawerWidth * slideOffset);
        }
        if (overlapText.getVisibility() == View.VISIBLE) {
            overlapText.setTranslationX(drawerWidth * slideOffset);
        }
        currentFragment.getView().setTranslationX(drawerWidth * slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int status) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        Log.e("TRANSLATIONX", "onDrawerOpened!!");
        if (currentFragment != null) {
            drawerOffset = currentFragment.getView().getTranslationX();
        } else {
            drawerOffset = screenWidth;
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (currentScreen.isNavigationVisible()) {
            this.unlockDrawer();
        } else {
            this.lockDrawer();
        }

        // The QR scanner is started again once the drawer is out of the way.
        if (currentFragment instanceof ScanProfileFragment) {
            ((ScanProfileFragment) currentFragment).startScanner();
        }

        // The mood switcher's translated view is reset to its resting position after the slide.
        if (currentFragment instanceof MoodSwitcherFragment) {
            ((MoodSwitcherFragment) currentFragment).resetTranslationX();
        }
    }

    /**
     * Any view in this window will do, since only its window token is used.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        drawerOffset = 0;
        profileConnected = false;
        if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && profileService != null && serviceConnection != null) {
            profileService.unbindService(serviceConnection);
        }

        LmfSDK.getInstance().getLmfProfileManager().storeProfile(getApplicationContext(), LmfSDK.getInstance().getActiveProfile());
        LmfSDK.getInstance().setListener(null);
         super.onDestroy();
        if (isMoodsConnecting()) {
            System.exit(0);
        }
    }

    /** Connectivity changed callback **/

    private void onConnectivityChanged() {
        // Main function to bring the MoodSwitcher fragment to display after WiFi has been turned on

        if (isWifiConnected()) {
            // Already connected
            if (wifiConnected) return;

            wifiConnected = true;
            drawerOffset = 0;

            // As in onResume this Thread is only used as a Runnable and runs on the UI thread;
            // unlike there, there is no splash-screen check, so any Wi-Fi return reloads profiles.
            final Thread loadThread = new Thread() {
                @Override
                public void run() {
                    loadProfiles();
                }
            };

            if (!splashShown) {
                showLandingFragment();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(2000);
                        } catch (Exception e) {

                        }
                        runOnUiThread(loadThread);
                        splashShown = true;
                    }
                }.start();
            } else {
                this.runOnUiThread(loadThread);
            }
            // Opens a screen parked while paused; pendingProfileLoad is not cleared here, unlike
            // in onResume.
            if (pendingRoomSelection) {
                selectedRoom = LmfRoomManager.getInstance().getSingleProfileRoom();
                showProfileForUser(LmfSDK.getInstance().getActiveProfile().getId());
                pendingRoomSelection = false;
            }
            wifiDialog.dismiss();
        } else {
            // Losing Wi-Fi only shows the dialog; no connection state is torn down.
            wifiConnected = false;
            wifiDialog.show();
        }

    }

    /** Shows the cleaning mode screen for the housekeeping profile, otherwise the mood switcher
     *  for the profile with profileId **/

    public void showProfileForUser(String profileId) {
        // Posted to the UI thread so SDK callbacks may call it; profileUsername is read when the
        // runnable runs, not when it is posted.
        final String finalProfileId = profileId;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unlockDrawer();
                if (profileUsername.equalsIgnoreCase("acehotel_housekeeping")) {
                    CleaningModeFragment fragment = new CleaningModeFragment();
                    showFragment(fragment);
                } else {
                    Bundle b = new Bundle();
                    b.putString("profile_id", finalProfileId);
                    // no_translate is passed only on this path into the mood switcher.
                    b.putBoolean("no_translate", true);
                    MoodSwitcherFragment moodSwitcherFragment = new MoodSwitcherFragment();
                    moodSwitcherFragment.setArguments(b);
                    showFragment(moodSwitcherFragment);
                }

            }
        });
    }

    /** Called by the drawer after a logout: the super permissions are gone, so the profile's home
     *  screen replaces whatever screen they allowed. **/
    public void onLoggedOut() {
        Profile profile = LmfSDK.getInstance().getActiveProfile();
        // With no active profile the current screen stays.
        if (profile != null) {
            showProfileForUser(profile.getId());
        }
    }

    /**
     * OK first clears stored custom color settings on the UI thread, then a worker thread runs
     * four steps: a 1 s pause, deleting every bridge scene, recreating the default moods, and
     * removing schedules from the local list and from every bridge. Each step's progress text is
     * posted to the UI thread.
     */
    public void showResetConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("By clicking OK, all custom moods settings, schedules or timers will be removed. Press OK to reset or CANCEL to revoke.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler = new Handler();
                        progressDialog = ProgressDialog.show(HotelActivity.this, "", "Resetting to defaults...");
                        if (LmfCustomSettingsManager.getInstance().getCustomColorSettings() != null && LmfCustomSettingsManager.getInstance().getCustomColorSettings().size() > 0) {
                            LmfCustomSettingsManager.getInstance().removeAll();
                        }
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressDialog.setMessage("Removing all existing scenes...\nPlease note that this operation might take a while\n(do NOT exit the application during this process)");
                                    }
                                });
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    Log2.error(e.toString());
                                }

                                LmfBridgeManager.getInstance().deleteAllScenes();

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressDialog.setMessage("Recreating the moods...\n(do NOT exit the application during this process)");
                                    }
                                });

                                LmfBridgeManager.getInstance().initializeScenesOnBridge(getApplicationContext(), null);

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressDialog.setMessage("Removing all existing schedules...\n(do NOT exit the application during this process)");
                                    }
                                });

                                if (LmfSchedulerManager.getInstance().getSchedulers() != null && LmfSchedulerManager.getInstance().getSchedulers().size() > 0) {
                                    LmfSchedulerManager.getInstance().getSchedulers().clear();
                                }

                                LmfBridgeManager.getInstance().removeAllSchedulersFromAllBridges();

                                progressDialog.dismiss();
                            }
                        });
                        thread.start();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /** Utility methods for crestron **/

    public void turnLightsOff() {
        if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && serviceConnection != null && remoteProfileCheck != null) {
            try {
                remoteProfileCheck.setLightsOff();
            } catch (RemoteException e) {
                Log2.error(e.toString());
            }
        }
    }

    /**
     * Passes the mood name to the bound service under the same three gates as turnLightsOff.
     */
    public void notifyMoodChanged(String moodName) {
        if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && serviceConnection != null && remoteProfileCheck != null) {
            try {
                remoteProfileCheck.setOnMoodChanged(moodName);
            } catch (RemoteException e) {
                Log2.error(e.toString());
            }
        }
    }

    public void refreshCrestronProfile() {
        // The username rule applies here, and the remote interface must be connected. No
        // serviceConnection check is made before the remote call.
        if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && remoteProfileCheck != null) {
            try {
                remoteProfileCheck.refreshProfile(LmfSDK.getInstance().getActiveProfile());
            } catch (RemoteException e) {
                Log2.error(e.toString());
            }
        }
    }

    /**
     * The intensity is passed through unchanged, with no range check here.
     */
    public void dimCrestronLights(int intensity) {
        if ((profileUsername.contains("crestron") || profileUsername.contains("1hotelcp")) && serviceConnection != null && remoteProfileCheck != null) {
            try {
                remoteProfileCheck.dimLights(intensity);
            } catch (RemoteException e) {
                Log2.error(e.toString());
            }
        }
    }

    private void checkProfileBulbs() {
        // The first-connection flag is read now on the calling thread and captured, so the worker
        // below sees this value.
        boolean firstTimeConnecting = LmfSDK.getInstance().connect_first_time_to_profile;
        boolean onlyTCP = true;
        // onlyTCP ends true only when at least one bridge exists and every bridge is TCP: {TCP,
        // TCP} gives true, {TCP, other} gives false, and an empty set gives false.
        Set<LmfBridge> bridges = LmfBridgeManager.getInstance().getBridges();
        if (bridges.size() == 0) {
            onlyTCP = false;
        } else {
            for (LmfBridge bridge : bridges) {
                if (bridge.getType() != LmfBridge.BridgeType.TCP) {
                    onlyTCP = false;
                    break;
                }
            }
        }

        if (onlyTCP) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            final boolean connectFirstTime = firstTimeConnecting;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The bulb overlap check runs on a worker thread, and the removal question is
                    // asked only on a first connection that finds an overlap.
                    final boolean intersectionExists = LmfBridgeManager.getInstance().checkIfProfileBulbsIntersectionExists();

                    if (connectFirstTime && intersectionExists) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                askRemoveOldScenes();
                            }
                        });
                    }
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /** Setters/getters **/

    public void setSelectedRoom(ProfileRoom room) {
        selectedRoom = room;
    }

    /**
     * The fallback room is returned but not stored, so selectedRoom stays null.
     */
    public ProfileRoom getSelectedRoom() {
        if (selectedRoom == null) {
            return LmfRoomManager.getInstance().getSingleProfileRoom();
        } else {
            return selectedRoom;
        }
    }

    /**
     * Lazily creates the shared state; after clearCommissioningModel the next call returns a fresh
     * one.
     */
    public CommissioningState getCommissioningModel() {
        if (commissioningModel == null) {
            commissioningModel = new CommissioningState();
        }
        return commissioningModel;
    }
    public void clearCommissioningModel() {
        commissioningModel = null;
    }

    /**
     * Calls the mood switcher's onResume directly as a refresh, outside the fragment lifecycle.
     */
    public void resumeProfileFragment() {
        if (currentScreen instanceof MoodSwitcherFragment) {
            ((MoodSwitcherFragment) currentScreen).onResume();
        }
    }

    /**
     * volatile because it is written in UI-thread runnables and read from SDK callbacks and
     * onDestroy.
     */
    private volatile boolean moodsConnecting = false;

    public boolean isMoodsConnecting() {
        return moodsConnecting;
    }

    /**
     * Plain notice with one OK button; nothing else happens on dismiss.
     */
    public void showInitWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please wait until the initialization of the current profile is finished!")
                .setPositiveButton(getString(R.string.OK_BUTTON), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Places the invisible text just below the action bar (top margin 7.75 % of screen height), 12
     * % tall with a text size of 4.5 %. On a 1920 px screen that is a 148 px margin, a 230 px
     * height and 86.4 px text, on one line cut with an ellipsis.
     */
    public void styleInvisibleText() {
        TextView invisibleText = (TextView) findViewById(R.id.invisible_text);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) invisibleText.getLayoutParams();
        params.setMargins(0, (int) (0.0775f * screenHeight), 0, 0);
        params.height = (int) (12 * screenHeight / 100.0f);
        invisibleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.045f * screenHeight);
        invisibleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        invisibleText.setTextColor(Color.WHITE);
        invisibleText.setTypeface(Typeface.MONOSPACE);
        invisibleText.setMaxLines(1);
        invisibleText.setPadding(20, 0, 20, 0);
        invisibleText.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Acts only while moods are connecting; text already set through the SDK handler is kept,
     * otherwise a default note is used, and any drawer offset is cleared.
     */
    public void showMoodsInitText() {
        if (isMoodsConnecting()) {
            if (overlapText.getText() == null || overlapText.getText().toString().isEmpty()) {
                overlapText.setText("Initializing moods settings...");
            }
            overlapText.setTranslationX(0);
            overlapText.setVisibility(View.VISIBLE);
        } 
    }

    public void startExclamationBlink() {
        // Does nothing when the layout has no exclamation view.
        if (exclamationText == null) {
            return;
        }
        exclamationText.setVisibility(View.VISIBLE);
        // Fades between 40 % and full opacity, one second each way, reversing without end after a
        // 20 ms delay.
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationText.startAnimation(anim);
    }

    /**
     * Cancels and clears the blink before hiding the view, so a later start begins afresh.
     */
    public void stopExclamationBlink() {
        if (exclamationText == null) {
            return;
        }
        if (exclamationText.getAnimation() != null) {
            exclamationText.getAnimation().cancel();
        }
        exclamationText.setVisibility(View.GONE);
        exclamationText.clearAnimation();
    }

    public void onBridgesUpToDate() {
        // Clears the warning flag and stops both blinks: the menu's and the exclamation mark's.
        outdatedWarningShown = false;
        drawerFragment.stopBlink();
        stopExclamationBlink();
    }

    public void showOutdatedBridgeDialog() {
        outdatedWarningShown = true;
        drawerFragment.startBlink();
        startExclamationBlink();

        // Bridges with outdated software are joined into one MAC list. The first comma appended
        // marks more than one bridge, which picks the plural message; e.g. bridges A and B give
        // "A, B" and the plural text.
        final boolean[] singleBridge = {true};
        ArrayList<LmfBridge> list = new ArrayList<>(LmfBridgeManager.getInstance().getBridges());
        String macs = "";

        for (LmfBridge bridge: list) {
            if (bridge.getHasOutdatedAPI()) {
                if (!macs.isEmpty()) {
                    singleBridge[0] = false;
                    macs += ", ";
                }
                macs += bridge.getMacAddress();
            }
        }
        String message = singleBridge[0]
          ? "Bridge " + macs + " has an older software version, not supported anymore by our app. In order to enjoy the best Brightway experience, please update it."
          : "Bridges " + macs + " have an older software version, not supported anymore by our app. In order to enjoy the best Brightway experience, please update them.";

        // The Handler uses the calling thread's looper, which is the main thread when called
        // through runOnUiThread as onProfileConnected does.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After one second the dialog is built on the current fragment's activity, so
                // currentFragment must be set and attached by then.
                new AlertDialog.Builder(currentFragment.getActivity())
                        .setTitle("Bridge software outdated")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }, 1000);
    }

    /** Runtime permission grant camera **/

    private void showCameraRationale() {
        // OK asks again with request code 1224, the code onRequestPermissionsResult handles;
        // Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage("Camera is needed in order to scan a profile QR code.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(HotelActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                1224);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only request code 1224 is handled. An empty result (request cancelled) counts as denied,
        // and a grant restarts the scanner if the QR scanner is the current fragment.
        switch (requestCode) {
            case 1224: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log2.error("camera permission granted");
                    if (currentFragment!= null && (currentFragment instanceof ScanProfileFragment)) {
                        Log2.error("camera permission granted,calling restart camera");
                        ((ScanProfileFragment)currentFragment).resetScanner();
                    }

                } else {
                    Log2.error("camera permission denied");
                }
            }
        }
    }

    public void requestCameraPermission() {
        // Does nothing when the permission is already granted; the system returns true for the
        // rationale check after an earlier denial, and then the explanation is shown first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraRationale();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1224);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
    }
}
