/*
 * Shows a connecting screen whose "show_text" argument, default false, shows or hides the
 * one-time-setup label and view together. sceneUpdateText is public so other code can write
 * progress text into it. The screen reports no navigation and no full-screen mode, and
 * openNextScreen does nothing.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class ConnectFragment extends Fragment implements ScreenContract {

    public TextView sceneUpdateText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((HotelActivity)getActivity()).setCurrentFragment(this);
        View root = inflater.inflate(R.layout.connecting_layout, null);

        // The fragment must be given an arguments bundle before its view is created, since it is
        // read without a null check.
        Bundle b = getArguments();
        boolean shouldShowText = b.getBoolean("show_text",false);

        sceneUpdateText = (TextView) root.findViewById(R.id.scene_update_tv);

        // GONE removes both views from layout, so they take no space when hidden.
        if(shouldShowText){
            root.findViewById(R.id.onetimesetup_tv).setVisibility(View.VISIBLE);
            root.findViewById(R.id.onetimesetup).setVisibility(View.VISIBLE);
        }else{
            root.findViewById(R.id.onetimesetup_tv).setVisibility(View.GONE);
            root.findViewById(R.id.onetimesetup).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isFullScreen() {

        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return false;
    }

    /**
     * No next screen for this fragment.
     */
    @Override
    public void openNextScreen() {

    }

    @Override
    public String getFragmentTag() {
        return "ConnectFragment";
    }

}
