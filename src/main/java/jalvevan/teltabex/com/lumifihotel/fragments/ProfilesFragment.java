/*
 * Lists the stored profiles in a swipe list, where each row can swipe open a delete button, and
 * switches the active profile. Tapping a row other than the selected one stores its id under
 * active_profile_id in the default shared preferences, clears the manager's profilesAlreadyRead
 * flag, zeroes the drawer offset and has the activity reload profiles; tapping the selected row
 * moves on. Deleting the only profile resets the profile manager and shows the landing screen,
 * while deleting the selected one of several switches to the first remaining profile. The add area
 * opens ScanProfileFragment by replacing the container directly.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfProfileManager;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

public class ProfilesFragment extends Fragment implements ScreenContract {

    /**
     * Set from from_login; when true, the view is not shifted by the drawer offset.
     */
    boolean fromLogin = false;
    private RelativeLayout actionBar;
    private SwipeMenuListView profilesList;
    private jalvevan.teltabex.com.lumifihotel.adapters.ProfileListAdapter2 profilesAdapter;
    TextView exclamationText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);
        if (getArguments() != null) {
            // getBoolean without a default returns false when the key is missing.
            fromLogin = getArguments().getBoolean("from_login");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profiles, null);
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        if (actionBar != null) {
            // The bar height is 7.75% of the shared screen height, truncated; 1920 px gives 148
            // px.
            actionBar.getLayoutParams().height = (int) ((HotelActivity.screenHeight) * 0.0775f);
            actionBar.requestLayout();
        }
        profilesList = (SwipeMenuListView) view.findViewById(R.id.profiles_list);
        profilesAdapter = new jalvevan.teltabex.com.lumifihotel.adapters.ProfileListAdapter2(container.getContext().getApplicationContext());
        SwipeMenuAdapter swipeAdapter = new SwipeMenuAdapter(getActivity().getApplicationContext(), profilesAdapter);
        profilesList.setAdapter(swipeAdapter);
        profilesList.setAdapter(profilesAdapter);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Only one item is added to each menu, so the click listener's index always refers to
            // the delete item.
            @Override
            public void create(SwipeMenu menu) {
                // create the delete item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // set item width
                deleteItem.setWidth(CommonUtils.dpToPx(90));
                // set a icon
                deleteItem.setIcon(R.drawable.delete_btn);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        profilesList.setMenuCreator(creator);

        // step 2. listener item click event
        profilesList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                if (getActivity() == null) return true;
                // When this is the last profile, the stored profile is deleted, the manager is
                // reset and its read flag cleared, and the landing screen is shown.
                if (profilesAdapter.getCount() == 1) {
                    String profileId = profilesAdapter.getProfileId(position);
                    profilesAdapter.removeProfile(position);
                    LmfProfileManager.getInstance().deleteStoredProfile(getActivity().getApplicationContext(), profileId);
                    LmfProfileManager.getInstance().reset(getActivity().getApplicationContext());
                    LmfProfileManager.getInstance().profilesAlreadyRead = false;
                    // Zeroing the shared offset keeps the next screen from being shifted by
                    // setTranslationX(drawerOffset).
                    HotelActivity.drawerOffset = 0;
                    ((HotelActivity)getActivity()).showLandingFragment();
                } else {
                    // The selected index is read before removal, because removing the row and
                    // calling updateSelectedIndex can change it. For example, with 3 rows and row
                    // 2 selected, deleting row 2 makes the profile at index 0 active.
                    int oldSelectedIndex = profilesAdapter.selectedIndex;
                    String profileId = profilesAdapter.getProfileId(position);
                    profilesAdapter.removeProfile(position);
                    profilesAdapter.updateSelectedIndex();
                    LmfProfileManager.getInstance().deleteStoredProfile(getActivity().getApplicationContext(), profileId);
                    // The active id changes and profiles reload only when the deleted row was the
                    // active one; deleting any other row keeps the current profile.
                    if (position == oldSelectedIndex) {
                        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                        // The count was not 1 and a row had been swiped, so at least one row
                        // remains and index 0 exists.
                        prefs.putString("active_profile_id", profilesAdapter.getProfileId(0));
                        // commit writes synchronously, so the new id is stored before
                        // loadProfiles runs.
                        prefs.commit();
                        LmfProfileManager.getInstance().profilesAlreadyRead = false;
                        HotelActivity.drawerOffset = 0;
                        ((HotelActivity)getActivity()).loadProfiles();
                    }
                }
                return true;
            }
        });
        profilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected moves on instead of reloading.
                if (position == profilesAdapter.selectedIndex) {
                    openNextScreen();
                } else {
                    if (getActivity() != null) {
                        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                        prefs.putString("active_profile_id", profilesAdapter.getProfileId(position));
                        prefs.commit();
                        // Clears the read flag before loadProfiles, the same as the delete path
                        // does.
                        LmfProfileManager.getInstance().profilesAlreadyRead = false;
                        HotelActivity.drawerOffset = 0;
                        ((HotelActivity)getActivity()).loadProfiles();
                    }
                }
            }
        });
        // Replaces the container directly rather than through showFragment. currentScreen is
        // set first, and full screen and navigation follow the new fragment's own flags.
        view.findViewById(R.id.add_schedule_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The scan screen receives with_animation and from_profiles, both set to true.
                args.putBoolean("with_animation", true);
                args.putBoolean("from_profiles", true);
                ScanProfileFragment scanProfileFragment = new ScanProfileFragment();
                scanProfileFragment.setArguments(args);
                HotelActivity activity = (HotelActivity)getActivity();
                activity.currentScreen = scanProfileFragment;
                if (activity.currentScreen.isFullScreen()) {
                    activity.showActionBar();
                } else {
                    activity.hideActionBar();
                }
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // The slide animations apply to this replace only, and the new fragment is tagged
                // lmf_fragment.
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                transaction.replace(R.id.container, scanProfileFragment, "lmf_fragment");
                transaction.commit();
                if (activity.currentScreen.isNavigationVisible()) {
                    activity.unlockDrawer();
                } else {
                    activity.lockDrawer();
                }
            }
        });
        ImageView logo = (ImageView) view.findViewById(R.id.logo_image);
        if (HotelActivity.logoBitmap != null) {
            logo.setImageBitmap(HotelActivity.logoBitmap);
        }
        exclamationText = (TextView) view.findViewById(R.id.exclamation);
        // Whether the mark blinks is decided from the shared flag each time the view is created.
        if (HotelActivity.outdatedWarningShown) {
            startBlinking();
        } else {
            stopBlinking();
        }
        if (!fromLogin) {
            view.setTranslationX(HotelActivity.drawerOffset);
        }
        return view;
    }

    @Override
    public void openNextScreen() {
        // With an active profile in the SDK the mood switcher opens; without one the landing
        // screen is shown, and any exception from that call is swallowed.
        if (LmfSDK.getInstance().getActiveProfile() != null) {
            MoodSwitcherFragment moodFragment = new MoodSwitcherFragment();
            ((HotelActivity)getActivity()).showBackFragment(moodFragment);
        } else {
            try {
                ((HotelActivity)getActivity()).showLandingFragment();
            } catch (Exception e) {}
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void startBlinking() {
        // Returns early when called before onCreateView has set the field.
        if (exclamationText == null) return;
        exclamationText.setVisibility(View.VISIBLE);
        // Alpha runs between 0.4 and 1.0 for one second each way, after a 20 ms offset, reversing
        // with no end.
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        exclamationText.startAnimation(anim);
    }

    public void stopBlinking() {
        if (exclamationText == null) return;
        // Cancels any running animation first, then hides the text while its space in the layout
        // is kept.
        if (exclamationText.getAnimation() != null) {
            exclamationText.getAnimation().cancel();
        }
        exclamationText.setVisibility(View.INVISIBLE);
    }

    /**
     * Screen flags read through ScreenContract: not full screen, with navigation shown, under the
     * PROFILE MANAGER tag.
     */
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
        return "PROFILE MANAGER";
    }
}
