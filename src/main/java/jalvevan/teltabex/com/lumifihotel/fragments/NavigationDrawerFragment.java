/*
 * Builds and refreshes the rows of a navigation drawer inside a LinearLayout that onCreateView
 * finds and keeps through a weak reference, so onCreateView must run before any menu is built.
 * onActivityCreated adds a first menu chosen by HotelActivity.profileUsername. buildDefaultMenu
 * and buildMenu clear the list and rebuild it, buildMenu from permission flags and the stored
 * login state. Rows come from small factory methods sized by the shared textSize. Tapping a
 * clickable row closes the left drawer and then runs a Runnable that asks the host activity to
 * show a screen, in most cases only when LmfSDK reports an active profile. buildMenu can keep the
 * BRIDGE UPDATES row so startBlink and stopBlink can make its title pulse red or return it to
 * white, retrying each second until that row exists.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.evtetia.lib.Profile;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.TeltabexHomeActivity;

import java.lang.ref.WeakReference;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Text size in pixels for the menu title and every row. onCreateView replaces this starting
     * value of 25 with a third of the title bar height, and rows built earlier keep whatever value
     * was current when they were made.
     */
    float textSize = 25;
    /**
     * Default shared preferences, fetched lazily the first time buildMenu runs with an attached
     * activity, then reused by later builds and by the logout confirmation.
     */
    SharedPreferences prefs = null;
    /**
     * Login state read from the "logged_in" preference during buildMenu. The LOGIN/LOGOUT row
     * decides what to do from this field on tap, so it reflects the last build, not the preference
     * at tap time.
     */
    boolean loggedIn = false;

    /**
     * Set by onCreateView. onActivityCreated checks it, but buildDefaultMenu and buildMenu call
     * get() directly, so they need the view to have been created and the layout still to be
     * referenced by the fragment's view tree.
     */
    public WeakReference<LinearLayout> listLayout;
    /**
     * Holds the BRIDGE UPDATES row made by buildMenu when showUpdates is true. startBlink and
     * stopBlink act on it and reschedule themselves while it is null or cleared.
     */
    public WeakReference<View> bridgeUpdateView;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one has to
     * stay even though it does nothing.
     */
    public NavigationDrawerFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     }

    /**
     * Runs after onCreateView, so listLayout and textSize are already set. It appends rows without
     * clearing the list, so only a later buildDefaultMenu or buildMenu replaces what is added
     * here.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opts this fragment into options-menu callbacks from the host activity.
        setHasOptionsMenu(true);
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        // Skips the whole build when the view was never created or the layout has been collected,
        // which leaves the drawer empty until a build method runs. The switch below needs
        // HotelActivity.profileUsername to be non-null, since switching on a null String throws
        // NullPointerException.
        if (listLayout != null && listLayout.get() != null) {
            // The initial menu depends on the app flavor
            switch(HotelActivity.profileUsername) {
                // In the housekeeping flavor only SELECT SCENES, PROFESSIONAL ADVICE and ABOUT
                // TELTABEX respond to taps. EDIT LIGHT, the schedules and SCAN PROFILE are grey
                // display-only rows with grey section titles.
                case "acehotel_housekeeping":
                    // createPlainTitle keeps the layout's default text color, while
                    // createSectionTitle below greys it out; that grey is how the display-only
                    // groups are marked.
                    listLayout.get().addView(createPlainTitle(mInflater, "LIGHT"));
                    // There is no active-profile check here, so this row works before any profile
                    // is chosen. It opens the advice fragment, not the profile fragment that the
                    // other flavors use.
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_moods, "SELECT SCENES", new Runnable() {
                        @Override
                        public void run() {
                            ((HotelActivity)getActivity()).showAdviceFragment();
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createSectionTitle(mInflater, "LIGHTS"));
                    listLayout.get().addView(createIconItem(mInflater, R.drawable.menu_icon_editlights, "EDIT LIGHT"));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createSectionTitle(mInflater, "FEATURES"));

                    listLayout.get().addView(createIconItem(mInflater, R.drawable.sunrise_menu, "SUNRISE SCHEDULE"));

                    listLayout.get().addView(createIconItem(mInflater, R.drawable.sunset_menu, "SUNSET SCHEDULE"));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createSectionTitle(mInflater, "GENERAL"));
                    listLayout.get().addView(createIconItem(mInflater, R.drawable.menu_icon_profiles, "SCAN PROFILE"));
                    // Calls showLightsFragment only when a profile is active; otherwise the tap
                    // just closes the drawer.
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_advice, "PROFESSIONAL ADVICE", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showLightsFragment();
                            }
                        }
                    }));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_information, "ABOUT TELTABEX", new Runnable() {
                            @Override
                            public void run() {
                                if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showInfoFragment();
                            }
                        }
                        }));

                    listLayout.get().addView(createDivider(mInflater));

                    break;
                // Same groups as housekeeping, but the titles are white and every row is tappable,
                // with SCHEDULES MANAGER and SCHEDULES LIST added under FEATURES.
                case "acehotel_manager":
                    listLayout.get().addView(createPlainTitle(mInflater, "LIGHT"));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_moods, "SELECT SCENES", new Runnable() {
                        @Override
                        public void run() {
                            // Inside this branch flavor is "acehotel_manager", so the housekeeping
                            // test is false and showProfileFragment runs. That path calls getId() on the
                            // active profile, so it runs only when a profile is set.
                            if (LmfSDK.getInstance().getActiveProfile() != null)
                                if(HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping"))
                                    ((HotelActivity)getActivity()).showAdviceFragment();
                                else
                                    ((HotelActivity)getActivity()).showProfileFragment(LmfSDK.getInstance().getActiveProfile().getId());
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createPlainTitle(mInflater, "LIGHTS"));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_editlights, "EDIT LIGHT", new Runnable() {
                        @Override
                        public void run() {
                            // The profile is read once into a local, so the null check and getId()
                            // use the same object even if the active profile changes between
                            // calls.
                            Profile profile =  LmfSDK.getInstance().getActiveProfile();
                            if(profile!= null) {
                                ((HotelActivity)getActivity()).showRoomFragment(profile.getId(), false);
                            }
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createPlainTitle(mInflater, "FEATURES"));

                    // Sunrise and sunset pass true as the first flag to showTimerEditFragment and
                    // showScheduleEditFragment. SLEEP TIMER and WAKE UP ALARM call the same methods with
                    // false.
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.sunrise_menu, "SUNRISE SCHEDULE", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showTimerEditFragment(true, false);
                            }
                        }
                    }));

                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.sunset_menu, "SUNSET SCHEDULE", new Runnable() {
                        @Override
                        public void run() {
                            Profile profile =  LmfSDK.getInstance().getActiveProfile();
                            if(profile!= null) {
                                ((HotelActivity)getActivity()).showScheduleEditFragment(profile.getId(), true, false);
                            }
                        }
                    }));



                    // Opens showDefaultFragment and reuses the edit-lights icon; SCHEDULES LIST
                    // below opens showSecondaryFragment under the same profile check.
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_editlights, "SCHEDULES MANAGER", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showDefaultFragment();
                            }
                        }
                    }));


                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_editlights, "SCHEDULES LIST", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showSecondaryFragment();
                            }
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createPlainTitle(mInflater, "GENERAL"));
                    // Has no active-profile guard, so it works with no profile set. It passes true
                    // to showHomeFragment, whereas CONNECT in buildMenu passes false.
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_profiles, "SCAN PROFILE", new Runnable() {
                        @Override
                        public void run() {
                            ((HotelActivity)getActivity()).showHomeFragment(true);
                        }
                    }));

                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_advice, "PROFESSIONAL ADVICE", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showLightsFragment();
                            }
                        }
                    }));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_information, "ABOUT TELTABEX", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showInfoFragment();
                        }
                        }
                    }));

                    listLayout.get().addView(createDivider(mInflater));
                    break;
                // Any other flavor: SELECT SCENES opens moods only when a profile is active.
                // FEATURES holds the sleep timer and
                // wake-up alarm instead of sunrise and sunset.
                default:
                    // Besides the differences already noted, this flavor adds RESET TO DEFAULTS
                    // under GENERAL, which the two hotel flavors leave out.
                    listLayout.get().addView(createPlainTitle(mInflater, "LIGHT"));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_moods, "SELECT SCENES", new Runnable() {
                        @Override
                        public void run() {
                            Profile profile =  LmfSDK.getInstance().getActiveProfile();
                            if(profile!= null) {
                                ((HotelActivity)getActivity()).showProfileFragment(profile.getId());
                            }
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createPlainTitle(mInflater, "LIGHTS"));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_editlights, "EDIT LIGHT", new Runnable() {
                        @Override
                        public void run() {
                            Profile profile =  LmfSDK.getInstance().getActiveProfile();
                            if(profile!= null) {
                                ((HotelActivity)getActivity()).showRoomFragment(profile.getId(), false);
                            }
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createPlainTitle(mInflater, "FEATURES"));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_schedule, "SLEEP TIMER", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showTimerEditFragment(false, false);
                            }
                        }
                    }));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_timer, "WAKE UP ALARM", new Runnable() {
                        @Override
                        public void run() {
                            Profile profile =  LmfSDK.getInstance().getActiveProfile();
                            if(profile!= null) {
                                ((HotelActivity)getActivity()).showScheduleEditFragment(profile.getId(), false, false);
                            }
                        }
                    }));
                    listLayout.get().addView(createDivider(mInflater));

                    listLayout.get().addView(createPlainTitle(mInflater, "GENERAL"));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_profiles, "SCAN PROFILE", new Runnable() {
                        @Override
                        public void run() {
                            ((HotelActivity)getActivity()).showHomeFragment(true);
                        }
                    }));

                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_advice, "PROFESSIONAL ADVICE", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                            ((HotelActivity)getActivity()).showLightsFragment();
                        }
                        }
                    }));
                    // Opens a confirmation through showResetConfirmation rather than resetting on
                    // tap.
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.bridge_update, "RESET TO DEFAULTS", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showResetConfirmation();
                            }
                        }
                    }));
                    listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_information, "ABOUT TELTABEX", new Runnable() {
                        @Override
                        public void run() {
                            if(LmfSDK.getInstance().getActiveProfile()!= null) {
                                ((HotelActivity)getActivity()).showInfoFragment();
                            }
                        }
                    }));

                    // Closing divider after GENERAL, matching the other two branches.
                    listLayout.get().addView(createDivider(mInflater));
                    break;
            }
         }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied
        // at this point.
        RelativeLayout baseLayout = (RelativeLayout)inflater.inflate(R.layout.navigationdrawer_layout, null);
        FrameLayout navWrapper = (FrameLayout)baseLayout.findViewById(R.id.nav_wrapper);
        // The title bar takes 7.75% of the screen height, truncated to whole pixels: a
        // screenHeight of 1920 gives 148.8, cast to 148.
        int titleBarHeight = (int)(HotelActivity.screenHeight*0.0775f);
        RelativeLayout.LayoutParams wrapperParams = (RelativeLayout.LayoutParams) navWrapper.getLayoutParams();
        // The list wrapper starts below the title bar by that same height, so the two don't
        // overlap.
        wrapperParams.setMargins(0, (int)titleBarHeight, 0, 0);
        TextView menuTitle = (TextView)baseLayout.findViewById(R.id.menu_text);
        menuTitle.getLayoutParams().height = (int)titleBarHeight;
        // Continuing the example, 148 / 3.0f gives about 49.3 px, and every row built from now on
        // uses that size.
        textSize = titleBarHeight / 3.0f;
        // COMPLEX_UNIT_PX makes the size raw pixels, so it scales with screen height and not with
        // the user's font-size setting.
        menuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Only a weak reference is kept; the view tree returned below holds the layout strongly
        // for as long as the fragment's view lives.
        listLayout = new WeakReference<LinearLayout>((LinearLayout)baseLayout.findViewById(R.id.list));
        return baseLayout;
    }

    /**
     * Builds a tappable row. The same listener is set on the row and on its text, so a tap on
     * either area closes the drawer and then runs onClick.
     */
    private View createClickableItem(LayoutInflater mInflater, int resIcon, String title, final Runnable onClick) {
        RelativeLayout item = (RelativeLayout)mInflater.inflate(R.layout.navigationdrawer_item, null);
        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
                onClick.run();
            }
        };
        ImageView icon = (ImageView)item.findViewById(R.id.icon);
        icon.setImageResource(resIcon);
        TextView tv = (TextView)item.findViewById(R.id.text);

        tv.setText(title);
        item.setOnClickListener(listener);
        tv.setOnClickListener(listener);
        // textSize is read at build time, so a later change to the field does not resize rows
        // already built.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        item.setClickable(true);
        return item;
    }

    /**
     * Display-only row: it uses the same layout as a tappable row, but with grey text, no listener
     * and clicks disabled.
     */
    private View createIconItem(LayoutInflater mInflater, int resIcon, String title) {
        RelativeLayout item = (RelativeLayout)mInflater.inflate(R.layout.navigationdrawer_item, null);
        ImageView icon = (ImageView)item.findViewById(R.id.icon);
        icon.setImageResource(resIcon);
        TextView tv = (TextView)item.findViewById(R.id.text);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setTextColor(getResources().getColor(R.color.grey_text));
        item.setClickable(false);
        return item;
    }

    /**
     * Header row in the layout's default text color, used above groups whose rows are tappable.
     */
    private View createPlainTitle(LayoutInflater mInflater, String title) {
        RelativeLayout item = (RelativeLayout)mInflater.inflate(R.layout.navigationdrawer_title, null);
        TextView tv = (TextView)item.findViewById(R.id.text);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        item.setClickable(false);
        return item;
    }

    /**
     * Separator between groups; not clickable.
     */
    private View createDivider(LayoutInflater mInflater) {
        View item = mInflater.inflate(R.layout.navigationdrawer_divider, null);
        item.setClickable(false);
        return item;
    }

    /**
     * Same as createPlainTitle but with grey text. It is used above display-only rows and as the
     * BRIDGE UPDATES header in buildDefaultMenu.
     */
    private View createSectionTitle(LayoutInflater mInflater, String title) {
        RelativeLayout item = (RelativeLayout)mInflater.inflate(R.layout.navigationdrawer_title, null);
        TextView tv = (TextView)item.findViewById(R.id.text);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setTextColor(getResources().getColor(R.color.grey_text));
        item.setClickable(false);
        return item;
    }

    /**
     * Rebuilds the list as the limited menu from the housekeeping branch of onActivityCreated,
     * plus a grey BRIDGE UPDATES header and a RESET TO DEFAULTS row. The header is not tappable,
     * and bridgeUpdateView is not set here.
     */
    public void buildDefaultMenu() {

        // Clearing first keeps repeated calls from stacking duplicate rows. This dereference needs
        // onCreateView to have run.
        listLayout.get().removeAllViews();
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        listLayout.get().addView(createPlainTitle(mInflater, "LIGHT"));
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_moods, "SELECT SCENES", new Runnable() {
            @Override
            public void run() {
                ((HotelActivity)getActivity()).showAdviceFragment();
            }
        }));
        listLayout.get().addView(createDivider(mInflater));

        listLayout.get().addView(createSectionTitle(mInflater, "LIGHTS"));
        listLayout.get().addView(createIconItem(mInflater, R.drawable.menu_icon_editlights, "EDIT LIGHT"));
        listLayout.get().addView(createDivider(mInflater));

        listLayout.get().addView(createSectionTitle(mInflater, "FEATURES"));
        listLayout.get().addView(createIconItem(mInflater, R.drawable.sunrise_menu, "SUNRISE SCHEDULE"));
        listLayout.get().addView(createIconItem(mInflater, R.drawable.sunset_menu, "SUNSET SCHEDULE"));
        listLayout.get().addView(createDivider(mInflater));

        listLayout.get().addView(createSectionTitle(mInflater, "GENERAL"));
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_profiles, "SCAN PROFILE", new Runnable() {
            @Override
            public void run() {
                ((HotelActivity)getActivity()).showHomeFragment(true);
            }
        }));

        // This is a grey header only; the blinking BRIDGE UPDATES row is made only by buildMenu.
        listLayout.get().addView(createSectionTitle(mInflater, "BRIDGE UPDATES"));

        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_advice, "PROFESSIONAL ADVICE", new Runnable() {
            @Override
            public void run() {
                if(LmfSDK.getInstance().getActiveProfile()!= null) {
                    ((HotelActivity)getActivity()).showLightsFragment();
                }
            }
        }));

        listLayout.get().addView(createClickableItem(mInflater, R.drawable.bridge_update, "RESET TO DEFAULTS", new Runnable() {
            @Override
            public void run() {
                if(LmfSDK.getInstance().getActiveProfile()!= null) {
                    ((HotelActivity)getActivity()).showResetConfirmation();
                }
            }
        }));
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_information, "ABOUT TELTABEX", new Runnable() {
            @Override
            public void run() {
                if(LmfSDK.getInstance().getActiveProfile()!= null) {
                    ((HotelActivity)getActivity()).showInfoFragment();
                }
            }
        }));
        listLayout.get().addView(createDivider(mInflater));
    }

    /**
     * Clears the list and rebuilds it from permission flags. The headers and ABOUT TELTABEX always
     * appear, along with SELECT SCENES, ROOMS, PROFILE MANAGER, CONNECT, PROFESSIONAL ADVICE, the
     * login/logout row and the dividers. WAKE UP ALARM is added together with SLEEP TIMER under
     * showTimer.
     */
    public void buildMenu(boolean showScheduleManager,
                          boolean showTimer,
                          boolean showSunriseSunsetMenu,
                          boolean showWakeupMenu,
                          boolean showEditLightsMenu,
                          boolean showKioskModeMenu,
                          boolean showUpdates,
                          boolean showResetMenu,
                          boolean showScheduleList)  {

        // Old rows are removed first so each call yields exactly one menu. The fixed rows named in
        // the Javadoc are always added, and each flag only adds or omits its own rows.
        listLayout.get().removeAllViews();
        LayoutInflater mInflater = getActivity().getLayoutInflater();

        listLayout.get().addView(createPlainTitle(mInflater, "LIGHT"));
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_moods, "SELECT SCENES", new Runnable() {
            @Override
            public void run() {
                // Housekeeping users are sent to the advice screen and everyone else to the
                // profile screen for the active profile's id. With no active profile nothing
                // opens.
                if (getActivity() != null && LmfSDK.getInstance().getActiveProfile() != null)
                    if(HotelActivity.profileUsername.equalsIgnoreCase("acehotel_housekeeping"))
                        ((HotelActivity)getActivity()).showAdviceFragment();
                    else
                        ((HotelActivity)getActivity()).showProfileFragment(LmfSDK.getInstance().getActiveProfile().getId());
            }
        }));

        // Added directly under SELECT SCENES, with no divider between them.
        if (showEditLightsMenu) {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_editlights, "EDIT LIGHT", new Runnable() {
                @Override
                public void run() {
                    Profile profile =  LmfSDK.getInstance().getActiveProfile();
                    if( profile!= null) {
                        ((HotelActivity) getActivity()).showRoomFragment(profile.getId(), false);
                    }
                }
            }));
        }

        // ROOMS is always present and opens showSchedulerFragment for the active profile's id.
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_rooms, "ROOMS", new Runnable() {
            @Override
            public void run() {
               Profile profile =  LmfSDK.getInstance().getActiveProfile();
                if(profile!= null) {
                    ((HotelActivity)getActivity()).showSchedulerFragment(profile.getId(), false);
                }
            }
        }));
        listLayout.get().addView(createDivider(mInflater));

        // Feature rows appear in a fixed order: SCHEDULE MANAGER, SCHEDULES LIST, the
        // sunrise/sunset pair, then the timer pair. For example, showScheduleManager false,
        // showScheduleList true, showSunriseSunsetMenu false and showTimer true give SCHEDULES
        // LIST, SLEEP TIMER, WAKE UP ALARM. With all four false, the header is followed directly
        // by the divider.
        listLayout.get().addView(createPlainTitle(mInflater, "FEATURES"));

        if(showScheduleManager) {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_calendar, "SCHEDULE MANAGER", new Runnable() {
                @Override
                public void run() {
                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        ((HotelActivity)getActivity()).showDefaultFragment();
                    }
                }
            }));
         }
        if (showScheduleList)
        {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.schedule_list_icon, "SCHEDULES LIST", new Runnable() {
                @Override
                public void run() {
                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        ((HotelActivity)getActivity()).showSecondaryFragment();
                    }
                }
            }));
        }

        if(showSunriseSunsetMenu) {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.sunrise_menu, "SUNRISE SCHEDULE", new Runnable() {
                @Override
                public void run() {
                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        ((HotelActivity)getActivity()).showTimerEditFragment(true, false);
                    }
                }
            }));

            listLayout.get().addView(createClickableItem(mInflater, R.drawable.sunset_menu, "SUNSET SCHEDULE", new Runnable() {
                @Override
                public void run() {
                    Profile profile =  LmfSDK.getInstance().getActiveProfile();
                    if(profile!= null) {
                        ((HotelActivity)getActivity()).showScheduleEditFragment(profile.getId(), true, false);
                    }
                }
            }));
        }

        if (showTimer) {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_schedule, "SLEEP TIMER", new Runnable() {
                @Override
                public void run() {
                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        ((HotelActivity)getActivity()).showTimerEditFragment(false, false);
                    }
                }
            }));

            listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_timer, "WAKE UP ALARM", new Runnable() {
                @Override
                public void run() {
                    Profile profile =  LmfSDK.getInstance().getActiveProfile();
                    if(profile!= null) {
                        ((HotelActivity)getActivity()).showScheduleEditFragment(profile.getId(), false, false);
                    }
                }
            }));
        }

        listLayout.get().addView(createDivider(mInflater));

        listLayout.get().addView(createPlainTitle(mInflater, "GENERAL"));
        // Outside kiosk mode this opens showLoginFragment(true, false). No active profile is
        // needed either way.
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_profiles, "PROFILE MANAGER", new Runnable() {
            @Override
            public void run() {
                // In kiosk mode this row, CONNECT and RESET TO DEFAULTS all exit kiosk mode
                // instead of opening their own screen.
                if(getActivity() instanceof TeltabexHomeActivity)
                    ((TeltabexHomeActivity)getActivity()).exitKiosk();
                else
                    ((HotelActivity)getActivity()).showLoginFragment(true, false);
            }
        }));


        // CONNECT passes false to showHomeFragment, while SCAN PROFILE elsewhere passes true.
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.connect_active, "CONNECT", new Runnable() {
            @Override
            public void run() {
                if(getActivity() instanceof TeltabexHomeActivity)
                    ((TeltabexHomeActivity)getActivity()).exitKiosk();
                else
                ((HotelActivity)getActivity()).showHomeFragment(false);
            }
        }));

        // When tapped with an active profile, this row opens showBridgeUpdates. It uses the
        // information icon; bridge_update is the icon of RESET TO DEFAULTS.
        if (showUpdates) {
            // The local updateView keeps the row strongly reachable until addView, so the get()
            // below cannot return null.
            View updateView = createClickableItem(mInflater, R.drawable.icon_information, "BRIDGE UPDATES", new Runnable() {
                @Override
                public void run() {

                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        ((HotelActivity)getActivity()).showBridgeUpdates();
                    }
                }
            });
            // Stored so startBlink and stopBlink can reach this row after the build. The list
            // holds the view strongly, so the weak reference stays valid while the row is shown; once a
            // rebuilt menu drops the row, the blink calls wait for a row again.
            bridgeUpdateView = new WeakReference<View>(updateView);
            listLayout.get().addView(bridgeUpdateView.get());
        }

        if (showKioskModeMenu)
        {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.icon_kiosk, "MANAGE KIOSK MODE", new Runnable() {
                @Override
                public void run() {
                    // Also in kiosk mode: KioskModeFragment turns it off from TeltabexHomeActivity.
                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        ((HotelActivity)getActivity()).showPermissionsFragment();
                    }
                }
            }));
        }

        if (showResetMenu) {
            listLayout.get().addView(createClickableItem(mInflater, R.drawable.bridge_update, "RESET TO DEFAULTS", new Runnable() {
                @Override
                public void run() {
                    if(LmfSDK.getInstance().getActiveProfile()!= null) {
                        if (getActivity() instanceof TeltabexHomeActivity)
                            ((TeltabexHomeActivity)getActivity()).exitKiosk();
                        else
                            ((HotelActivity)getActivity()).showResetConfirmation();
                    }
                }
            }));
        }

        // Whether EXIT EXPLORE MODE appears is decided at build time from the active profile's
        // explore flag. A later change to that flag needs another buildMenu to add or drop the
        // row.
        if( LmfSDK.getInstance().getActiveProfile()!= null) {
            if(LmfSDK.getInstance().getActiveProfile().isExplore_mode()) {
                listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_explore, "EXIT EXPLORE MODE", new Runnable() {
                    @Override
                    public void run() {
                        // On tap the steps run in order: show the splash fragment, clear the
                        // active profile, then overwrite the stored active_profile_id. commit()
                        // writes synchronously, so the change is on disk before the handler
                        // returns.
                        if(LmfSDK.getInstance().getActiveProfile()!= null) {

                            SplashScreenFragment frag = new SplashScreenFragment();

                            ((HotelActivity) getActivity()).showFragment(frag);
                            // From here on, every active-profile guard in the menu blocks its row
                            // until a new profile is set.
                            LmfProfileManager.getInstance().setActiveProfile(null);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                            editor.putString("active_profile_id", "");
                            editor.commit();
                        }
                    }
                }));
            }
        }
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_advice, "PROFESSIONAL ADVICE", new Runnable() {
            @Override
            public void run() {
                if(LmfSDK.getInstance().getActiveProfile()!= null) {
                    ((HotelActivity)getActivity()).showLightsFragment();
                }
            }
        }));
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_information, "ABOUT TELTABEX", new Runnable() {
            @Override
            public void run() {
                if(LmfSDK.getInstance().getActiveProfile()!= null) {
                    ((HotelActivity)getActivity()).showInfoFragment();
                }
            }
        }));

        // Add log in / log out button
        if(prefs == null && getActivity() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        if(prefs != null) {
            loggedIn = prefs.getBoolean("logged_in", false);
        }
        // The label follows loggedIn: true gives LOGOUT, and false, which includes a missing
        // preference, gives LOGIN.
        String menuItemLabel = "LOGIN";
        if(loggedIn)
            menuItemLabel = "LOGOUT";
        listLayout.get().addView(createClickableItem(mInflater, R.drawable.menu_icon_profile_menu, menuItemLabel, new Runnable() {
            @Override
            public void run() {
                // If logged out, the row opens the start screen; if logged in, it asks for
                // confirmation before logging out.
                if(!loggedIn) {
                    ((HotelActivity)getActivity()).showStartFragment(false);
                }
                else {

                    new AlertDialog.Builder(getActivity())
                            .setMessage("Are you sure you want to logout?")

                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (prefs != null) {
                                        // The flag is written with commit() before the rebuild, so
                                        // the buildMenu call below reads false and labels the row
                                        // LOGIN.
                                        prefs.edit().putBoolean("logged_in", false).commit();
                                    }

                                    // Super permissions are cleared before the flags are read, so
                                    // the rebuilt menu reflects only the permissions left after
                                    // logout.
                                    clearPermissions();
                                    // Rebuild the menu
                                    boolean isEdit = LmfPermissionsManager.getInstance().showEditLightsMenu();
                                    boolean isReset = LmfPermissionsManager.getInstance().showResetMenu();
                                    boolean isKioskMode = LmfPermissionsManager.getInstance().showKioskModeMenu();
                                    boolean isScheduleManager = LmfPermissionsManager.getInstance().showScheduleManager();
                                    boolean isScheduleList = LmfPermissionsManager.getInstance().showScheduleList();
                                    boolean isSleepTimerMenu = LmfPermissionsManager.getInstance().showTimer();
                                    boolean isWakeupMenu = LmfPermissionsManager.getInstance().showWakeup();
                                    boolean isSunriseSunset = LmfPermissionsManager.getInstance().showSunriseSunset();
                                    // showUpdates is passed as false, so the BRIDGE UPDATES row is
                                    // not part of the menu rebuilt after logout.
                                    buildMenu(isScheduleManager,
                                            isSleepTimerMenu,
                                            isSunriseSunset,
                                            true,
                                            isEdit,
                                            isKioskMode,
                                            false,
                                            isReset,
                                            isScheduleList);

                                    ((HotelActivity)getActivity()).onLoggedOut();
                                }
                            })

                                    // Set Neutral Button "Cancel"
                            .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only closes the dialog; preferences, permissions and
                                    // the menu stay as they were.
                                    dialog.dismiss();
                                }
                            })

                                    // Show Dialog
                            .show();
                    }

            }

        }));
        listLayout.get().addView(createDivider(mInflater));
    }

    /**
     * If the BRIDGE UPDATES row exists, turns its title red and makes it pulse. Otherwise it posts
     * itself again after 1000 ms, repeating until buildMenu has added the row. new Handler() binds
     * to the calling thread's Looper, so this must be called from a thread that has one, such as
     * the main thread.
     */
    public void startBlink() {
        if (bridgeUpdateView != null && bridgeUpdateView.get() != null) {
            bridgeUpdateView.get().setVisibility(View.VISIBLE);
            TextView title = (TextView)bridgeUpdateView.get().findViewById(R.id.text);
            title.setTextColor(Color.RED);
            // Alpha runs from 0.4 to 1.0 over 1000 ms and REVERSE plays it back, so with INFINITE
            // repeats one full rise and fall takes about 2000 ms, after a 20 ms start offset.
            Animation anim = new AlphaAnimation(0.4f, 1.0f);
            anim.setDuration(1000); //You can manage the time of the blink with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            title.startAnimation(anim);
        }
        else {
                Handler h = new Handler();

                // Each call that finds no row posts its own callback, so two calls made while the
                // row is missing leave two retry chains running.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Retry once the bridge update item exists
                        startBlink();
                    }
                }, 1000);

        }


    }

    /**
     * Undoes startBlink: cancels any running animation, sets the title back to white and leaves
     * the row visible. While the row is missing, it retries every 1000 ms the same way.
     */
    public void stopBlink() {
        if (bridgeUpdateView != null && bridgeUpdateView.get() != null) {
            bridgeUpdateView.get().setVisibility(View.VISIBLE);
            TextView title = (TextView)bridgeUpdateView.get().findViewById(R.id.text);
            // getAnimation() is null when startBlink never animated this title.
            if (title.getAnimation() != null) {
                title.getAnimation().cancel();
            }
            title.setTextColor(Color.WHITE);
        }
        else {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retry once the bridge update item exists
                    stopBlink();
                }
            }, 1000);

        }

    }

    /**
     * In-memory super permissions are always cleared. The stored copy is deleted only while the
     * fragment is attached, because that call takes the activity as its context.
     */
    void clearPermissions() {
        LmfPermissionsManager.getInstance().clearSuperPermissions();
        if(getActivity()!= null)
            LmfPermissionsManager.getInstance().deleteStoredSuperPermissions(getActivity());
    }


}
