/*
 * Shared base for the illumination screens. It reads the selected light, room and mode flags from
 * the fragment arguments and provides the ways onward. Swiping right on the container and
 * openNextScreen both open a fixture-type screen: FixtureTypesFragment with full light details
 * outside commission mode, or FixtureTypeFragment with only the flags inside it.
 * openAddLightsFragment opens OtherIlluminationsFragment with a Bundle built by the caller.
 * Subclasses must bind container before calling setupIlluminationTouch.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.illumination;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.FixtureTypesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.lighting.FixtureTypeFragment;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

public class IlluminationBaseFragment extends Fragment implements ScreenContract {
    /**
     * Both flags come from the arguments and are copied into every Bundle this class builds, so
     * they carry over to the next screen.
     */
    public boolean commissionMode = false, addLightsMode;
    LinearLayout container;
    LmfLight lmfLight;
    ProfileRoom room;
    ProfileLight profileLight;
    /**
     * Stays "" only when there are no arguments. With arguments but no illumination_type key,
     * getString makes it null.
     */
    String illuminationType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default. The non-commission paths below need
        // profileLight to be set.
        if (getArguments() != null) {
            commissionMode = getArguments().getBoolean("prof_comm", false);
            lmfLight =(LmfLight) getArguments().getParcelable("lmf_light");
            profileLight =(ProfileLight) getArguments().getParcelable("profile_light");
            room = (ProfileRoom) getArguments().getParcelable("selected_room");
            illuminationType = getArguments().getString("illumination_type");
            addLightsMode = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);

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

    @Override
    public String getFragmentTag() {
        // The two subclasses here override this with their own names.
        return null;
    }

    public void setupIlluminationTouch() {
        // Requires container to be non-null, since the swipe listener is attached to it.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                Bundle bundle = new Bundle();
                // A swipe always passes prof_comm as true, while openNextScreen passes the current
                // commissionMode.
                bundle.putBoolean("prof_comm", true);
                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsMode);

                Fragment nextFrag;
                if( !commissionMode )
                {
                    // light_id joins the identifier and the bridge MAC with "@"; for example,
                    // identifier 7 on bridge m gives "7@m".
                    bundle.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
                    bundle.putInt("fixture_type", profileLight.fixtureType);
                    bundle.putInt("illumination_type", profileLight.illuminationType);
                    bundle.putParcelable("profile_light", profileLight);
                    bundle.putParcelable("lmf_light", lmfLight);
                    bundle.putParcelable("selected_room", room);
                    nextFrag = new FixtureTypesFragment();
                }
                else
                    nextFrag = new FixtureTypeFragment();

                nextFrag.setArguments(bundle);
                ((HotelActivity) getActivity()).showBackFragment(nextFrag);

            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        });
    }

    @Override
    public void openNextScreen() {
        Bundle bundle = new Bundle();
        Fragment nextFrag;
        // Outside commission mode profileLight must be set, because its identifier, bridge MAC,
        // fixture type and illumination type are copied into the bundle.
        if( !commissionMode )
        {
            nextFrag = new FixtureTypesFragment();
            bundle.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
            bundle.putInt("fixture_type", profileLight.fixtureType);
            bundle.putInt("illumination_type", profileLight.illuminationType);
            bundle.putParcelable("profile_light", profileLight);
            bundle.putParcelable("lmf_light", lmfLight);
            bundle.putParcelable("selected_room", room);
        }
        else
            nextFrag = new FixtureTypeFragment();


        bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsMode);
        bundle.putBoolean("prof_comm", commissionMode);
        nextFrag.setArguments(bundle);
        ((HotelActivity) getActivity()).showBackFragment(nextFrag);


    }

    /**
     * Adds the mode flags to the caller's Bundle itself rather than a copy, then opens the
     * fragment with showFragment instead of showBackFragment.
     */
    public void openAddLightsFragment(Bundle args) {

        OtherIlluminationsFragment frag = new OtherIlluminationsFragment();
        args.putBoolean("prof_comm", commissionMode);
        args.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsMode);

        frag.setArguments(args);
        ((HotelActivity) getActivity()).showFragment(frag);
    }
}
