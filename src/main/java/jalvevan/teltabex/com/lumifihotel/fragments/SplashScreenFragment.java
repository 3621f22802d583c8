/*
 * Builds the app's opening screen and uses the stored profiles to decide whether to offer entry
 * choices or show only the title. If no profile is stored, or the active one is in explore mode,
 * it wires the connect, login, explore and commission buttons and loads stored super permissions
 * on a background thread. Otherwise those controls are hidden. Explore mode loads a profile from a
 * bundled JSON asset, stores it as active and hands control to the host activity. A hidden tap
 * gesture on the title flips a stored stage/live login preference, logging the user out first.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.evtetia.lib.Profile;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class SplashScreenFragment extends Fragment implements ScreenContract {
    View exploreButton, commissionButton;
    View loginButton;
    /**
     * Loaded lazily from the default shared preferences by both the login listener and
     * toggleStageLogin, so both read and write the same logged_in and login_with_stage keys.
     */
    SharedPreferences preferences;
    /**
     * Time in milliseconds of the previous counted tap; 0 means no tap sequence is in progress.
     */
    long lastTapTime = 0;
    int tapCount = 0;
    ImageView titleImage;
    TextView bottomText;
    LinearLayout bottomTextWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Button labels use 18dp but never less than 3.25% of the screen height. For example, a
        // height of 1920 gives a floor of 62px, so at density 3 (where 18dp is 54px) the labels
        // use 62px.
        int minTextSize = (int) (0.0325F * HotelActivity.screenHeight);
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, container.getContext().getResources().getDisplayMetrics());
        if (textSize <= minTextSize)
            textSize = minTextSize;

        boolean hasProf = LmfProfileManager.getInstance().storedProfilesExist(getActivity().getApplicationContext());

        View view = inflater.inflate(R.layout.spash_screen, null);
        exploreButton = view.findViewById(R.id.explore_btn);
        commissionButton = view.findViewById(R.id.commission_btn);
        loginButton = view.findViewById(R.id.login_btn);

        View connectView = view.findViewById(R.id.connect_button);

        // Stays false when profiles exist but none is active, so that case also takes the
        // hidden-controls branch below.
        boolean isExplore = false;
        if (hasProf)
            isExplore = (LmfProfileManager.getInstance().getActiveProfile() != null) ? LmfProfileManager.getInstance().getActiveProfile().isExplore_mode() : false;

        // A stored profile that is not in explore mode hides the connect, explore, commission and
        // login controls and the connect label; none of the listeners are attached.
        if (hasProf && !isExplore) {
            connectView.setVisibility(View.GONE);
            exploreButton.setVisibility(View.GONE);
            commissionButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            view.findViewById(R.id.connect_text).setVisibility(View.GONE);
        } else {
            connectView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein));
            connectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HotelActivity) getActivity()).showHomeFragment(false);
                }
            });
            ((TextView) view.findViewById(R.id.connect_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ((TextView) view.findViewById(R.id.explore_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ((TextView) view.findViewById(R.id.login_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ((TextView) view.findViewById(R.id.commision_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field can still be null if the activity was detached when it was first
                    // needed, so each click retries the lookup.
                    if (preferences == null && getActivity() != null)
                        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // A user without the logged_in flag goes to the start fragment; a logged-in
                    // user goes straight to the login fragment.
                    boolean loggedIn = (preferences != null) ? preferences.getBoolean("logged_in", false) : false;
                    if (!loggedIn) {
                        if (getActivity() != null)
                            ((HotelActivity) getActivity()).showStartFragment(true);
                    } else {
                        if (getActivity() != null)
                            ((HotelActivity) getActivity()).showLoginFragment(true, true);
                    }
                }
            });

            exploreButton.setVisibility(View.VISIBLE);
            exploreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterExploreMode();
                }
            });

            commissionButton.setVisibility(View.VISIBLE);
            commissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCommission();
                }
            });

            // Loads stored super permissions off the main thread. The activity check inside skips
            // the load if the fragment was detached before the thread ran.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        final HotelActivity activity = (HotelActivity) getActivity();
                        LmfPermissionsManager.getInstance().getSuperPermissionsFromStorage(activity);
                    }
                }
            }).start();
        }

        titleImage = (ImageView) view.findViewById(R.id.lumititle);
        // Screens 800 or less tall get an 80dp title image, a 25dp bottom margin on the text
        // wrapper and 20dp bottom text.
        if (HotelActivity.screenHeight <= 800) {
            Log2.debug("screen heigh<800, adjusting");
            bottomText = (TextView) view.findViewById(R.id.bottom_text);
            bottomTextWrapper = (LinearLayout) view.findViewById(R.id.bottom_text_wrapper);

            ((RelativeLayout.LayoutParams) titleImage.getLayoutParams()).height = CommonUtils.dpToPx(80);
            ((RelativeLayout.LayoutParams) bottomTextWrapper.getLayoutParams()).setMargins(0, 0, 0, CommonUtils.dpToPx(25));

            bottomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }
        // Runs after titleImage is bound, because the tap listener attaches to it and is skipped
        // when it is null.
        setupHiddenTapListener();
        return view;
    }
    /**
     * Asks the host activity to show its splash screen with the flag set; the commission button
     * calls this.
     */
    private void openCommission() {
        ((HotelActivity) getActivity()).showSplashScreen(true );
    }
        @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "SplashScreenFragment";
    }

    @Override
    public void openNextScreen() {
        // Moving past this screen closes the whole host activity.
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers itself with the host activity as the current fragment, so the attached
        // activity must be a HotelActivity.
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    /**
     * Parses the bundled explore profile, marks it as an explore profile named "Explore", then
     * makes it active and stores it. A missing, empty or unparsable asset shows a generic toast
     * and leaves the active profile unchanged.
     */
    void enterExploreMode() {
        String profileJson = readExploreProfileJson();
        if (profileJson == null || profileJson.isEmpty()) {
            Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_LONG).show();
            return;
        }

        Profile profile = null;
        // Any parse exception is swallowed and treated like a null result, so both lead to the
        // same toast below.
        try {
            profile = LmfProfileManager.getFromJSON(profileJson);
        } catch (Exception e) {
        }

        if (profile == null) {
            Toast.makeText(getActivity(), "Something went wrong!", Toast.LENGTH_LONG).show();
            return;
        }

        profile.setExplore_mode(true);
        profile.setName("Explore");

        LmfProfileManager pMan = LmfSDK.getInstance().getLmfProfileManager();
        pMan.setActiveProfile(profile);
        // Stores what the manager reports as active, which is the profile just set. The activity's
        // splash timer flag is then set before onProfileConnected is called.
        pMan.storeProfile(getActivity().getApplicationContext(), pMan.getActiveProfile());
        ((HotelActivity) getActivity()).splashTimerFinished = true;
        ((HotelActivity) getActivity()).onProfileConnected();
    }

    /**
     * Reads explore_profile.json from the app assets as UTF-8 text. The buffer is sized from
     * available() and filled by a single read. Any IOException is printed and returns null, which
     * enterExploreMode reports as a failure.
     */
    String readExploreProfileJson() {
        InputStream is = null;
        try {
            is = getActivity().getApplicationContext().getAssets().open("explore_profile.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Five quick taps on the title image toggle between stage and live login.
    void setupHiddenTapListener() {
        if (titleImage == null)
            return;

        titleImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The first tap only starts a sequence. Each later tap within 700ms of the
                    // previous one adds to the count, while a longer gap resets both fields
                    // without counting that tap. For example, taps at 0, 300, 600, 900 and 1200ms
                    // reach 5 and toggle.
                    if (lastTapTime == 0) {
                        lastTapTime = Calendar.getInstance().getTimeInMillis();
                        tapCount++;
                    } else {
                        long ct = Calendar.getInstance().getTimeInMillis();
                        if (ct - lastTapTime > 700) {
                            lastTapTime = 0;
                            tapCount = 0;
                        } else {
                            tapCount++;
                            if (tapCount >= 5) {
                                lastTapTime = 0;
                                tapCount = 0;
                                toggleStageLogin();
                            } else
                                lastTapTime = ct;
                        }
                    }
                }
                // Returns true for every touch, so the title image consumes all of its touch
                // events.
                return true;
            }
        });
    }

    /**
     * Flips login_with_stage and reports the new mode in a toast; does nothing while the fragment
     * is detached.
     */
    void toggleStageLogin() {
        if (getActivity() == null) return;

        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences == null) {
            Toast.makeText(getActivity(), "Failed to get shared preferences!", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean loggedIn = preferences.getBoolean("logged_in", false);
        // A logged-in user is logged out and their super permissions are cleared first. The next
        // login tap then leads to the start fragment instead of the login fragment.
        if (loggedIn) {
            // commit() writes synchronously, so each change is saved before the following step
            // runs.
            preferences.edit().putBoolean("logged_in", false).commit();
            clearLoginPermissions();
        }

        boolean useStage = preferences.getBoolean("login_with_stage", false);
        if (useStage) {
            preferences.edit().putBoolean("login_with_stage", false).commit();
            Toast.makeText(getActivity(), "Login with live enabled!", Toast.LENGTH_LONG).show();
        } else {
            preferences.edit().putBoolean("login_with_stage", true).commit();
            Toast.makeText(getActivity(), "Login with stage enabled!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the in-memory super permissions, then deletes the stored copy only while an activity
     * is attached.
     */
    void clearLoginPermissions() {
        LmfPermissionsManager.getInstance().clearSuperPermissions();

        if (getActivity() != null)
            LmfPermissionsManager.getInstance().deleteStoredSuperPermissions(getActivity());
    }
}
