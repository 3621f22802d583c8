/*
 * Illumination picker for the linear strip fixture, with the same four choices as the wall-sconce
 * screen: glowing, upward, downward, and down-and-up. After the views are bound,
 * setupTouchListener adds swipe navigation to the container and one touch handler per image.
 * Touching an image dims the earlier choice and highlights the new one. Next passes the light,
 * room, the fixed fixture type "linearstrip" and the mapped illumination string to openSettings.
 * Back goes to the quick-assign screen through openQuickAssign.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class FourLinearIlluminationFragment extends BaseIlluminationFragment {

    ImageView glowingImage, upwardImage, downwardImage, downAndUpImage;
    private RelativeLayout actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setCurrentFragment follows super.onCreate, so the arguments have already been read into
        // the base fields.
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_four_linear_glowing_object_normal, container,
                false);
        actionBar = v.findViewById(R.id.actionbar);

        // Height is 7.75% of the screen height, truncated. For example, 1280 px gives 99.2, so 99
        // px.
        actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBar.requestLayout();


        // Sets the base class's container, which the swipe listener needs, rather than the
        // method's container parameter.
        this.container = v.findViewById(R.id.container);
        glowingImage = v.findViewById(R.id.glowing_image);
        upwardImage = v.findViewById(R.id.upward_image);
        downwardImage = v.findViewById(R.id.downward_image);
        downAndUpImage = v.findViewById(R.id.downandup_image);
        nextButton = v.findViewById(R.id.next_button);
        backButton = v.findViewById(R.id.back_button);
        // All four images and both buttons are bound above, because this call attaches listeners
        // to each of them.
        setupTouchListener();

        // Every option starts at alpha 80, the same value resetSelection restores, so nothing
        // looks chosen until a touch.
        glowingImage.setAlpha(80);
        downwardImage.setAlpha(80);
        upwardImage.setAlpha(80);
        downAndUpImage.setAlpha(80);

        return v;
    }

    @Override
    public void setupTouchListener() {
        // Keeps the base swipe navigation on the container, then adds per-image selection.
        super.setupTouchListener();
        glowingImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Dims whatever was chosen before, so only one image is ever at full alpha 255.
                resetSelection();
                selectedImage = glowingImage;
                glowingImage.setAlpha(255);
                // Consuming the event means every phase of a touch, not just the first, reselects
                // this image.
                return true;
            }
        });

        upwardImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetSelection();
                selectedImage = upwardImage;
                upwardImage.setAlpha(255);
                return true;
            }
        });

        downwardImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetSelection();
                selectedImage = downwardImage;
                downwardImage.setAlpha(255);
                return true;
            }
        });

        downAndUpImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetSelection();
                selectedImage = downAndUpImage;
                downAndUpImage.setAlpha(255);
                return true;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });

        // Back leads to the quick-assign fixture screen in commissioning mode, not to the previous
        // screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuickAssign();
            }
        });

    }

    private void submitSelection() {
        // Without a selection, Next only shows a toast and no bundle is built.
        if (selectedImage == null) {
            Toast.makeText(getActivity(), "Please select an illumination type!", Toast
                    .LENGTH_SHORT).show();
            return;
        }
        arguments = new Bundle();
        arguments.putParcelable("profile_light", profileLight);
        arguments.putParcelable("lmf_light", lmfLight);
        arguments.putParcelable("selected_room", selectedRoom);
        // Only the fixture type differs from the wall-sconce screen, and the illumination strings
        // are the same four.
        arguments.putString("fixture_type", "linearstrip");
        // Compares against the bound views by identity. For example, choosing the down-and-up
        // image gives "updown_illum".
        if (selectedImage == downwardImage) {
            arguments.putString("illumination_type", "down_illum");
        } else if (selectedImage == glowingImage) {
            arguments.putString("illumination_type", "glow_illum");
        } else if (selectedImage == upwardImage) {
            arguments.putString("illumination_type", "up_illum");
        } else if (selectedImage == downAndUpImage) {
            arguments.putString("illumination_type", "updown_illum");
        }
        // The bundle gains both mode flags in openSettings before OtherIlluminationsFragment is
        // shown.
        openSettings(arguments);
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
        return "FourLinearIlluminationsFragment";
    }
}
