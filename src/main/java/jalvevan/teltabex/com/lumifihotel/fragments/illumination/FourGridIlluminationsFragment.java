/*
 * Shows four illumination choices for a wall-sconce fixture and passes the chosen one to the next
 * screen. onCreate lets the base class read the light, room and mode arguments before onCreateView
 * binds the views, so setupIlluminationTouch can copy those values into a single Bundle. Each of
 * the four images writes its own illumination_type into that Bundle and opens the next fragment
 * through the base class. The base class also adds swipe-right navigation on the container.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.illumination;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class FourGridIlluminationsFragment extends IlluminationBaseFragment {

    ImageView glowImage, upImage, downImage, downUpImage;
    private RelativeLayout actionBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_four_grid_glowing_object, container, false);

        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // The action bar is 7.75% of the screen height, e.g. 148px on a 1920px screen.
        actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
        actionBar.requestLayout();

        // Must be bound before setupIlluminationTouch, because the base method attaches its swipe
        // listener to this container.
        this.container = (LinearLayout) view.findViewById(R.id.container);
        glowImage = (ImageView) view.findViewById(R.id.glowing_image);
        upImage = (ImageView) view.findViewById(R.id.upward_image);
        downImage = (ImageView) view.findViewById(R.id.downward_image);
        downUpImage = (ImageView) view.findViewById(R.id.downandup_image);


        setupIlluminationTouch();
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupIlluminationTouch() {
        super.setupIlluminationTouch();
        // All four listeners share this one Bundle, and each touch overwrites illumination_type
        // just before opening. The image touched last therefore decides the value sent.
        final Bundle args = new Bundle();
        args.putParcelable("profile_light", profileLight);
        args.putParcelable("lmf_light", lmfLight);
        args.putParcelable("selected_room", room);
        args.putString("fixture_type", "wallsconce");

        glowImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on any touch event, not only a completed tap, and returns false so the
                // listener does not report the event as consumed.
                args.putString("illumination_type", "glow_illum");
                openAddLightsFragment(args);
                return false;
            }
        });

        upImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                args.putString("illumination_type", "up_illum");
                openAddLightsFragment(args);
                return false;
            }
        });

        downImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                args.putString("illumination_type", "down_illum");
                openAddLightsFragment(args);
                return false;
            }
        });

        downUpImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                args.putString("illumination_type", "updown_illum");
                openAddLightsFragment(args);
                return false;
            }
        });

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
        return "FourGridIlluminationsFragment";
    }
}
