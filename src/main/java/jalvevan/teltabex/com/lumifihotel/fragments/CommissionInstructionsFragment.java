/*
 * Shows commissioning instructions and, on the okay button, opens BridgeSearchFragment. The
 * fromSplash flag, read from the "from_splash" argument in onCreate, sets the rest of the
 * behaviour. It decides whether the view is shifted by drawerOffset or the hamburger button is
 * hidden, whether navigation is visible, and which fragment openNextScreen shows. It is also
 * passed on to the commissioning model and to the bridge search arguments.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class CommissionInstructionsFragment extends Fragment implements ScreenContract{


    private RelativeLayout actionBar;
    /**
     * Defaults to true when no arguments bundle is set or the key is missing.
     */
    boolean fromSplash = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);
        Bundle b = getArguments();
        if(b!=null){
            fromSplash = b.getBoolean("from_splash",true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((HotelActivity)getActivity()).setCurrentFragment(this);
        View root = inflater.inflate(R.layout.admin_commission_instructions, null);

        // Action bar
        actionBar = (RelativeLayout) root.findViewById(R.id.actionbar);
        if (actionBar != null) {
            // Action bar height is 7.75% of screen height, the same ratio the cleaning screen uses
            // for its top margin.
            actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
            actionBar.requestLayout();
        }
        ImageView logo = (ImageView) root.findViewById(R.id.logo_image);
        // The layout's own logo stays unless HotelActivity holds a bitmap.
        if (HotelActivity.logoBitmap != null) logo.setImageBitmap(HotelActivity.logoBitmap);


        // When reached from the menu the view is shifted like the other drawer screens; from the
        // splash screen the hamburger is hidden but keeps its space.
        if(!fromSplash){
            root.setTranslationX(HotelActivity.drawerOffset);
        }else{
            root.findViewById(R.id.hamburger_menu_btn).setVisibility(View.INVISIBLE);
        }





        root.findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedToNext();
            }
        });



        return root;
    }




    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        // Navigation shows only when the screen was reached from the menu.
        return !fromSplash;
    }

    @Override
    public void openNextScreen() {

        // Back goes to MoodSwitcherFragment from the menu and to SplashScreenFragment from the
        // splash path.
        if(!fromSplash){
            MoodSwitcherFragment f = new MoodSwitcherFragment();
            ((HotelActivity)getActivity()).showBackFragment(f);
        }else{
            SplashScreenFragment f = new SplashScreenFragment();
            ((HotelActivity)getActivity()).showBackFragment(f);
        }


    }

    @Override
    public String getFragmentTag() {
        return "CommissionInstructionsFragment";
    }



    /**
     * Stores the flag on the commissioning model before showing bridge search, and always asks for
     * an animated entry.
     */
    private void proceedToNext(){


        //start bridge search
        ((HotelActivity)getActivity()).getCommissioningModel().setFromSplash(fromSplash);
        Bundle b = new Bundle();
        b.putBoolean("with_animation",true);
        b.putBoolean("from_splash",fromSplash);
        BridgeSearchFragment bridgeSearchFragment = new BridgeSearchFragment();
        bridgeSearchFragment.setArguments(b);
        ((HotelActivity)getActivity()).showFragment(bridgeSearchFragment);


    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Closes the left drawer once the view exists.
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity)getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);

    }



}
