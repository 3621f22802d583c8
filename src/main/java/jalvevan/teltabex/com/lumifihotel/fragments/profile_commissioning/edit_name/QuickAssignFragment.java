/*
 * Asks a yes/no question during commissioning and sends the user to one of two screens. onCreate
 * reads the "prof_comm" and "ADD_LIGHTS_FRAGMENT" flags from the arguments, and onCreateView sizes
 * the action bar and wires the two buttons. Yes passes both flags unchanged to
 * FixtureTypeFragment. No, and openNextScreen, first reset the activity's commissioning model
 * (apply-to-all off, a fresh LightDetails) and then show BulbCommissioningFragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;

public class QuickAssignFragment extends Fragment implements ScreenContract {

    View yesButton, noButton;
    private RelativeLayout actionBar;
    boolean profComm = false;
    boolean addLightsFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // Both flags stay false when the fragment has no arguments or a key is missing.
        if (getArguments() != null) {
            profComm = getArguments().getBoolean("prof_comm", false);
            addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_assign_screen, null);
        actionBar = v.findViewById(R.id.actionbar);

        // The action bar is 7.75% of the screen height, truncated by the cast: a 1920 px screen
        // gives 148.8, so 148 px. requestLayout makes the changed params take effect.
        actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBar.requestLayout();

        yesButton = v.findViewById(R.id.yes_button);
        noButton = v.findViewById(R.id.no_button);

        // Runs after both buttons are looked up, because the listeners are attached to those
        // fields.
        setupClickListeners();

        return v;
    }

    private void setupClickListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FixtureTypeFragment nextFragment = new FixtureTypeFragment();
                Bundle b = new Bundle();
                // Forwarding both flags keeps the next screen in the same mode as this one.
                b.putBoolean("prof_comm", profComm);
                b.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                nextFragment.setArguments(b);
                ((HotelActivity) getActivity()).showFragment(nextFragment);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showIlluminationScreen();
            }
        });
    }


    /**
     * The activity-driven "next" takes the same path as the no button.
     */
    @Override
    public void openNextScreen() {
        showIlluminationScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Once the view exists, the activity's left navigation drawer is closed.
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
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
        return "QUICK";
    }

    //Called when no is clicked
    private void showIlluminationScreen() {
        // Every step below goes through the activity, so a detached fragment returns without doing
        // anything.
        if (getActivity() == null) return;
        ((HotelActivity) getActivity()).getCommissioningModel().setApplyToAll(false);
        //Create a new light object
        ((HotelActivity) getActivity()).getCommissioningModel().setSettings(new LightDetails());
        // The bulb screen is told explicitly that it was not opened from the bridges screen.
        BulbCommissioningFragment nextFragment = new BulbCommissioningFragment();
        Bundle b = new Bundle();
        b.putBoolean("from_bridges_screen", false);
        nextFragment.setArguments(b);
        ((HotelActivity) getActivity()).showFragment(nextFragment);
    }
}
