/*
 * Lets the user choose between a glowing and a downward illumination for a steplight, uplight or
 * downlight fixture by touching one of two images. The fixture kind is the inherited
 * illuminationType field, not an argument read in this class. It picks both background drawables
 * and also becomes the fixture_type in each listener's bundle. That bundle, with the inherited
 * light and room, goes to openAddLightsFragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.illumination;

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

public class TwoIlluminationsFragment extends IlluminationBaseFragment {
    ImageView glowingImage;
    ImageView downwardImage;

    private RelativeLayout actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_two_glowing_object, container, false);
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        //change actionbar height
        actionBar.getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (LinearLayout) view.findViewById(R.id.container);

        glowingImage = (ImageView) view.findViewById(R.id.glowing_image);
        downwardImage = (ImageView) view.findViewById(R.id.downward_image);

        // Listeners are attached before the drawables are chosen; the order does not matter
        // because they read illuminationType only when touched.
        setupIlluminationTouch();

        // illuminationType must be non-null here, since switching on a null String throws;
        // unmatched values show the downlight images.
        switch (illuminationType) {
            case "steplight":
                // The drawables go into the view backgrounds rather than the image source.
                glowingImage.setBackgroundResource(R.drawable.steplight_glow_illum);
                downwardImage.setBackgroundResource(R.drawable.steplight_down_illum);
                break;
            case "uplight":
                glowingImage.setBackgroundResource(R.drawable.uplight_glow_illum);
                downwardImage.setBackgroundResource(R.drawable.uplight_down_illum);
                break;
            case "downlight":
                glowingImage.setBackgroundResource(R.drawable.downlight_glow_illum);
                downwardImage.setBackgroundResource(R.drawable.downlight_down_illum);
                break;
            default:
                glowingImage.setBackgroundResource(R.drawable.downlight_glow_illum);
                downwardImage.setBackgroundResource(R.drawable.downlight_down_illum);
                break;
        }
        return view;
    }

    @Override
    public void setupIlluminationTouch() {
        // The base setup runs first, then each image gets its own listener.
        super.setupIlluminationTouch();
        glowingImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fires on any touch action and does not consume it; the bundle carries the
                // inherited light and room objects.
                Bundle bundle = new Bundle();
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putParcelable("selected_room", room);
                bundle.putString("illumination_type", "glow_illum");
                // Unmatched fixture kinds are sent as "steplight", while the images fall back to
                // downlight.
                switch (illuminationType) {
                    case "downlight":
                        bundle.putString("fixture_type", "downlight");
                        break;
                    case "uplight":
                        bundle.putString("fixture_type", "uplight");
                        break;
                    case "steplight":
                        bundle.putString("fixture_type", "steplight");
                        break;
                    default:
                        bundle.putString("fixture_type", "steplight");
                        break;
                }
                openAddLightsFragment(bundle);
                return false;
            }
        });

        downwardImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putParcelable("selected_room", room);
                // Identical to the glowing bundle apart from "down_illum".
                bundle.putString("illumination_type", "down_illum");
                switch (illuminationType) {
                    case "downlight":
                        bundle.putString("fixture_type", "downlight");
                        break;
                    case "uplight":
                        bundle.putString("fixture_type", "uplight");
                        break;
                    case "steplight":
                        bundle.putString("fixture_type", "steplight");
                        break;
                    default:
                        bundle.putString("fixture_type", "steplight");
                        break;
                }
                openAddLightsFragment(bundle);
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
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
        return "TwoIlluminationsFragment";
    }
}
