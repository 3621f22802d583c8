/*
 * Lets the user pick how a table, pendant or floor fixture lights up (glowing, upward or downward)
 * by touching one of three images. onCreateView reads the fixture kind from the illumination_type
 * argument into illuminationType3. That value picks the three drawables and later becomes the
 * fixture_type passed on. Each image's listener builds a bundle with profileLight2, lmfLight2 and
 * profileRoom, adds its own illumination type and the fixture type, and hands it to the inherited
 * openAddLightsFragment.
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
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class ThreeIlluminationsFragment extends IlluminationBaseFragment {
    ImageView glowingImage;
    ImageView upwardImage;
    ImageView downwardImage;
    /**
     * Light and room objects placed in every bundle the image listeners build.
     */
    ProfileLight profileLight2;
    LmfLight lmfLight2;
    ProfileRoom profileRoom;
    /**
     * Fixture kind: "table", "pendant" or "floor"; the empty default, like any other value, falls
     * through to the table images.
     */
    String illuminationType3 = "";
    private RelativeLayout actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_three_glowing_object, container, false);

        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        //change actionbar height
        actionBar.getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (LinearLayout) view.findViewById(R.id.container);

        glowingImage = (ImageView) view.findViewById(R.id.glowing_image);
        upwardImage = (ImageView) view.findViewById(R.id.upward_image);
        downwardImage = (ImageView) view.findViewById(R.id.downward_image);


        // Switching on a null String throws NullPointerException, so a missing argument keeps the
        // empty default instead.
        if (getArguments() != null && getArguments().getString("illumination_type") != null) {
            illuminationType3 = getArguments().getString("illumination_type");
        }
        switch (illuminationType3) {
            case "table":
                glowingImage.setImageResource(R.drawable.table_glow_illum);
                upwardImage.setImageResource(R.drawable.table_up_illum);
                downwardImage.setImageResource(R.drawable.table_down_illum);
                break;
            case "pendant":
                glowingImage.setImageResource(R.drawable.pendant_glow_illum);
                upwardImage.setImageResource(R.drawable.pendant_up_illum);
                downwardImage.setImageResource(R.drawable.pendant_down_illum);
                break;
            case "floor":
                glowingImage.setImageResource(R.drawable.floor_glow_illum);
                upwardImage.setImageResource(R.drawable.floor_up_illum);
                downwardImage.setImageResource(R.drawable.floor_down_illum);
                break;
            default:
                glowingImage.setImageResource(R.drawable.table_glow_illum);
                upwardImage.setImageResource(R.drawable.table_up_illum);
                downwardImage.setImageResource(R.drawable.table_down_illum);
                break;

        }
        setupIlluminationTouch();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public void setupIlluminationTouch() {
        // The base setup runs first, then the three listeners below are attached to this layout's
        // images.
        super.setupIlluminationTouch();
        glowingImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on any touch action, not only release, and returns false so the event is
                // not consumed here.
                Bundle bundle = new Bundle();
                bundle.putParcelable("profile_light", profileLight2);
                bundle.putParcelable("lmf_light", lmfLight2);
                bundle.putParcelable("selected_room", profileRoom);
                // Uses the same keys OtherIlluminationsFragment reads; there, fixture "table" with
                // "glow_illum" resolves to the drawable "table_glow_illum".
                bundle.putString("illumination_type", "glow_illum");
                // Maps the fixture kind one to one, defaulting to "table" to match the default
                // images.
                switch (illuminationType3) {
                    case "table":
                        bundle.putString("fixture_type", "table");
                        break;
                    case "pendant":
                        bundle.putString("fixture_type", "pendant");
                        break;
                    case "floor":
                        bundle.putString("fixture_type", "floor");
                        break;
                    default:
                        bundle.putString("fixture_type", "table");
                        break;
                }
                openAddLightsFragment(bundle);
                return false;
            }
        });


        upwardImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("profile_light", profileLight2);
                bundle.putParcelable("lmf_light", lmfLight2);
                bundle.putParcelable("selected_room", profileRoom);
                // Same bundle as for the glowing image except for "up_illum".
                bundle.putString("illumination_type", "up_illum");
                switch (illuminationType3) {
                    case "table":
                        bundle.putString("fixture_type", "table");
                        break;
                    case "pendant":
                        bundle.putString("fixture_type", "pendant");
                        break;
                    case "floor":
                        bundle.putString("fixture_type", "floor");
                        break;
                    default:
                        bundle.putString("fixture_type", "table");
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
                bundle.putParcelable("profile_light", profileLight2);
                bundle.putParcelable("lmf_light", lmfLight2);
                bundle.putParcelable("selected_room", profileRoom);
                // Same bundle again, this time with "down_illum".
                bundle.putString("illumination_type", "down_illum");
                switch (illuminationType3) {
                    case "table":
                        bundle.putString("fixture_type", "table");
                        break;
                    case "pendant":
                        bundle.putString("fixture_type", "pendant");
                        break;
                    case "floor":
                        bundle.putString("fixture_type", "floor");
                        break;
                    default:
                        bundle.putString("fixture_type", "table");
                        break;
                }
                openAddLightsFragment(bundle);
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
        return "ThreeIlluminationsFragment";
    }
}
