/*
 * Support and about screen: a store link, three social profile links, a feedback e-mail action,
 * the app version label, and the same outdated-bridge badge as the bridge updates screen. In kiosk
 * mode the links block is made invisible and the feedback tap does nothing. A hidden gesture of
 * five quick taps on one area flips a stored preference between stage and live login, first
 * logging out any super user. lastTapTime and tapCount hold the gesture state between touches.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;

import java.util.Calendar;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.kiosk.KioskUtils;

public class SupportFragment extends Fragment implements ScreenContract {

    TextView exclamationView;


    private RelativeLayout actionBar;

    private ImageView facebookIcon;
    private ImageView twitterIcon;
    private ImageView linkedinIcon;

    private TextView adviceText;

    ViewGroup secretTapArea;

    /**
     * Time of the last counted tap in milliseconds; 0 means no tap sequence is in progress.
     * tapCount counts the taps in the current sequence.
     */
    long lastTapTime = 0;
    int tapCount = 0;

    /**
     * Default shared preferences, fetched lazily by toggleStageLogin and then kept.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_support,null);

        actionBar = (RelativeLayout)root.findViewById(R.id.actionbar);
        // The action bar may be absent from this layout; when present it gets 7.75% of the screen
        // height.
        if (actionBar != null) {
            actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
            actionBar.requestLayout();
        }


        ImageView logoImage = (ImageView)root.findViewById(R.id.logo_image);

        if(HotelActivity.logoBitmap != null)
            logoImage.setImageBitmap(HotelActivity.logoBitmap);


        LinearLayout buysection = (LinearLayout)root.findViewById(R.id.buy_lumify_layout);

        // Opens the store page in whichever app handles a VIEW intent for that web address.
        buysection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.lightshop.example/store"));
                startActivity(viewIntent);
            }
        });

        adviceText = (TextView)root.findViewById(R.id.professional_advice_1);

        facebookIcon = (ImageView)root.findViewById(R.id.info_facebook);
        twitterIcon = (ImageView)root.findViewById(R.id.info_twitter);
        linkedinIcon = (ImageView)root.findViewById(R.id.info_linkedin);

        adviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //KIOSK MODE PROTECTION
                if (getActivity() != null)
                    if (KioskUtils.isKioskModeEnabled(getActivity().getApplicationContext()))
                        return;

                // Feedback goes to a fixed recipient with a fixed subject; the kiosk check above
                // returns first when kiosk mode is on.
                String[] TO = {"info@lightshop.example"};
                sendFeedbackEmail(TO, "Lightshop feedback");
            }
        });

        // Each social icon opens its fixed profile page with a VIEW intent.
        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.facebook.com/lightshop"));
                startActivity(viewIntent);
            }
        });

        twitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://twitter.com/lightshop"));
                startActivity(viewIntent);
            }
        });

        linkedinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.linkedin.com/company/lightshop"));
                startActivity(viewIntent);
            }
        });


        // Target of the hidden five-tap gesture wired up by setupDeveloperTapListener.
        secretTapArea = (ViewGroup) root.findViewById(R.id.imageView);


        // The version values are fixed here, producing the label v 1.9.0(89).
        String verName = "1.9.0";
        int verCode = 89;

        TextView versionTextView = (TextView)root.findViewById(R.id.version);
        versionTextView.setText("v "+
                verName +
                "(" + String.valueOf(verCode)
                + ")");

        // The whole screen is shifted by the horizontal offset shared through
        // HotelActivity.drawerOffset.
        root.setTranslationX(HotelActivity.drawerOffset);


        exclamationView = (TextView)root.findViewById(R.id.exclamation);

        // The initial badge state mirrors HotelActivity.outdatedWarningShown.
        if (HotelActivity.outdatedWarningShown)
            showExclamation();
        else
            hideExclamation();

        //KIOSK MODE PROTECTION
        if (getActivity() != null)
            if (KioskUtils.isKioskModeEnabled(getActivity().getApplicationContext()))
                root.findViewById(R.id.links_wrapper).setVisibility(View.INVISIBLE);

        // Installed last, after secretTapArea has been looked up.
        setupDeveloperTapListener();

        return root;
    }

    @Override
    public void openNextScreen() {


        // With an active profile, a username equal to a fixed housekeeping account name (ignoring
        // case) leads to CleaningModeFragment and any other username to MoodSwitcherFragment. With
        // no active profile nothing happens.
        if (LmfSDK.getInstance().getActiveProfile() != null)
        {
            if(HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping"))
            {
                CleaningModeFragment nextFragment = new CleaningModeFragment();
                ((HotelActivity) getActivity()).showFragment(nextFragment);

            }
            else {
                MoodSwitcherFragment nextFragment = new MoodSwitcherFragment();
                ((HotelActivity) getActivity()).showFragment(nextFragment);
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits handlers to e-mail apps, and the recipients and
     * subject go in as extras. resolveActivity is checked first because startActivity throws when
     * no app can handle the intent; with no e-mail app the tap does nothing.
     */
    private void sendFeedbackEmail(String[] TO, String subject)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);


        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivity(emailIntent);

    }


    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return (SupportFragment.class.getSimpleName());
    }

    /**
     * Same fade as the bridge updates screen: 40% to full opacity, 1000 ms each way, repeating
     * until hideExclamation; returns silently before the badge view is found.
     */
    public void showExclamation()
    {
        if(exclamationView == null)
            return;
        exclamationView.setVisibility(View.VISIBLE);

        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationView.startAnimation(anim);
    }

    /**
     * Cancels any running fade and keeps the badge's layout space by using INVISIBLE.
     */
    public void hideExclamation()
    {
        if(exclamationView == null)
            return;
        if(exclamationView.getAnimation() != null)
            exclamationView.getAnimation().cancel();
        exclamationView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing when the layout has no tap area.
     */
    void setupDeveloperTapListener() {
        if (secretTapArea == null)
            return;

        secretTapArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                // Only ACTION_DOWN counts as a tap. A tap more than 700 ms after the previous
                // counted one resets the sequence and is itself not counted. E.g. taps at 0, 300,
                // 600, 900 and 1200 ms give counts 1 to 5 and trigger the toggle; an 800 ms pause
                // before the fourth tap resets the count to 0.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                    if (lastTapTime == 0) {
                        lastTapTime = Calendar.getInstance().getTimeInMillis();
                        tapCount++;
                    } else {
                        long timeNow = Calendar.getInstance().getTimeInMillis();

                        long difference = timeNow - lastTapTime;

                        if (difference > 700) {
                            //too big a difference, reset to 0.
                            lastTapTime = 0;
                            tapCount = 0;
                        } else {

                            //we are within the time limits.. Add to tap count.
                            tapCount++;
                            // toggle stage login.
                            if (tapCount >= 5) {
                                // Reaching five resets the sequence before toggling, so another
                                // five taps toggle back.
                                lastTapTime = 0;
                                tapCount = 0;
                                toggleStageLogin();
                            }
                            else {
                                // The 700 ms window is measured from the latest tap rather than
                                // the first, so a steady series of taps can reach five.
                                lastTapTime = timeNow;
                            }
                        }
                    }
                }

                // Consumes every touch event on the area, not only ACTION_DOWN.
                return true;
            }
        });
    }

    /**
     * Flips login_with_stage and shows a toast naming the login target now enabled; a logged-in
     * super user is logged out first. commit() writes synchronously, so each value is saved before
     * the next step runs.
     */
    void toggleStageLogin() {

        if (getActivity() == null)
            return;

        // Fetched once and kept in the field for later toggles.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences == null) {
            Toast.makeText(getActivity(), "Failed to get shared preferences!", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean userLoggedIn = preferences.getBoolean("logged_in", false);

        // logged_in is cleared before the permissions are dropped; the stage flag flips afterwards
        // whether or not anyone was logged in.
        if (userLoggedIn) {
            //a super user is logged in, so log out the user.
            preferences.edit().putBoolean("logged_in", false).commit();
            logOutSuperUser();
        }

        if (preferences.getBoolean("login_with_stage", false)) {
            preferences.edit().putBoolean("login_with_stage", false).commit();
            Toast.makeText(getActivity(), "Login with live enabled!", Toast.LENGTH_LONG).show();
        }
        else {
            preferences.edit().putBoolean("login_with_stage", true).commit();
            Toast.makeText(getActivity(), "Login with stage enabled!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Clears the in-memory super permissions, then deletes the stored copy when an activity is
     * available as the Context.
     */
    void logOutSuperUser() {
        LmfPermissionsManager.getInstance().clearSuperPermissions();
        if (getActivity() != null)
            LmfPermissionsManager.getInstance().deleteStoredSuperPermissions(getActivity());
    }
}
