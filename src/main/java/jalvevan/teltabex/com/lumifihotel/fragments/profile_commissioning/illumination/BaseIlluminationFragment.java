/*
 * Holds the state and navigation shared by the illumination-type picker screens. onCreate reads
 * the parcelled light, LMF light and room, and the two mode flags. Subclasses bind container,
 * nextButton and backButton from their own layouts, then call setupTouchListener. Swiping right or
 * openNextScreen goes back through showBackFragment to a fixture-type screen, and profComm chooses
 * which one. openSettings forwards a subclass's chosen illumination to OtherIlluminationsFragment,
 * and resetSelection dims the image chosen before.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.FixtureTypesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.FixtureTypeFragment;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

public class BaseIlluminationFragment extends Fragment implements ScreenContract {

    public boolean profComm = false;
    public boolean addLightsFragment = false;

    RelativeLayout container;
    /**
     * Subclasses rebuild this bundle on each submit and pass it to openSettings.
     */
    Bundle arguments;
    /**
     * The option currently highlighted. It is null until the user touches one, and subclasses
     * refuse to submit while it is null.
     */
    ImageView selectedImage;
    TextView nextButton;
    View backButton;

    LmfLight lmfLight;
    ProfileRoom selectedRoom;
    ProfileLight profileLight;

    /**
     * When arguments exist but lack the key, getString returns null and overwrites this empty
     * default.
     */
    String illuminationType = "";

    @Override
    public String getFragmentTag() {
        // The base screen has no tag of its own, and each subclass returns its own.
        return null;
    }

    @Override
    public void openNextScreen() {
        Fragment fragment;
        Bundle b = new Bundle();
        // Outside profile commissioning, profileLight must be set because its fields are read.
        // light_id joins identifier and bridge MAC with "@", so identifier "7" on bridge "AA:BB"
        // gives "7@AA:BB".
        if (!profComm) {
            fragment = new FixtureTypesFragment();
            b.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
            b.putInt("fixture_type", profileLight.fixtureType);
            b.putInt("illumination_type", profileLight.illuminationType);
            b.putParcelable("profile_light", profileLight);
            b.putParcelable("lmf_light", lmfLight);
            b.putParcelable("selected_room", selectedRoom);
        } else {
            // In profile commissioning the next screen gets only the two flags below.
            fragment = new jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.FixtureTypeFragment();
        }
        b.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
        b.putBoolean("prof_comm", profComm);
        fragment.setArguments(b);
        ((HotelActivity) getActivity()).showBackFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each parcelable stays null when its key is absent.
            profComm = getArguments().getBoolean("prof_comm", false);
            lmfLight = getArguments().getParcelable("lmf_light");
            profileLight = getArguments().getParcelable("profile_light");
            selectedRoom = getArguments().getParcelable("selected_room");
            illuminationType = getArguments().getString("illumination_type");
            addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
        }
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return false;
    }

    public void setupTouchListener() {
        // container must already be bound, which subclasses do in onCreateView before calling
        // this.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                Bundle b = new Bundle();
                // prof_comm is sent as true whatever this fragment's profComm is, including in the
                // non-commissioning branch below.
                b.putBoolean("prof_comm", true);
                b.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);

                Fragment fragment;
                // Outside commissioning the bundle gets the same light, room and type keys that
                // openNextScreen sends.
                if (!profComm) {
                    fragment = new FixtureTypesFragment();
                    b.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
                    b.putInt("fixture_type", profileLight.fixtureType);
                    b.putInt("illumination_type", profileLight.illuminationType);
                    b.putParcelable("profile_light", profileLight);
                    b.putParcelable("lmf_light", lmfLight);
                    b.putParcelable("selected_room", selectedRoom);
                } else {
                    // In profile commissioning, swiping right goes to lighting's FixtureTypeFragment,
                    // while openNextScreen goes to edit_name's FixtureTypeFragment.
                    fragment = new jalvevan.teltabex.com.lumifihotel.fragments.lighting.FixtureTypeFragment();
                }
                fragment.setArguments(b);

                ((HotelActivity) getActivity()).showBackFragment(fragment);

            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Passing the event to the superclass lets SwipeTouchListener detect the swipe
                // gestures.
                return super.onTouch(view, motionEvent);
            }
        });
    }

    /**
     * Changes the caller's bundle by adding both mode flags before it becomes the next fragment's
     * arguments.
     */
    public void openSettings(Bundle b) {
        OtherIlluminationsFragment fragment = new OtherIlluminationsFragment();
        b.putBoolean("prof_comm", profComm);
        b.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
        fragment.setArguments(b);
        ((HotelActivity) getActivity()).showFragment(fragment);
    }

    /**
     * Target of the subclasses' back button. It always sends prof_comm true and the current
     * add-lights flag, and returns when detached.
     */
    public void openQuickAssign() {
        if (getActivity() == null) return;
        FixtureTypeFragment fragment = new FixtureTypeFragment();
        Bundle b = new Bundle();
        b.putBoolean("prof_comm", true);
        b.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
        fragment.setArguments(b);
        ((HotelActivity) getActivity()).showBackFragment(fragment);
    }

    /**
     * Restores the unselected alpha of 80 on the previous image and resets the next button's text
     * colour, but leaves selectedImage set. Any exception, such as getResources on a detached
     * fragment, is logged instead of thrown.
     */
    public void resetSelection() {
        if (selectedImage != null) {
            try {
                selectedImage.setAlpha(80);
                nextButton.setTextColor(getResources().getColor(R.color.white_text));
            } catch (Exception e) {
                Log2.error(e.toString());
            }
        }
    }
}
