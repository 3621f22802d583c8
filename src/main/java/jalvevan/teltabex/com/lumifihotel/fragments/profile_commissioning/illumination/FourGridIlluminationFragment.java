/*
 * Lets the user pick how a wall sconce lights: glowing, upward, downward or both. onCreateView
 * binds the layout's views, including the inherited container and buttons, then calls
 * setupTouchListener, which adds the base swipe handler and one handler per image. Touching an
 * image makes it the only highlighted choice, and Next runs submitSelection. That tags the fixture
 * as "wallsconce", maps the chosen image to an illumination string and passes the bundle to
 * openSettings. Back opens the quick-assign screen.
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

public class FourGridIlluminationFragment extends BaseIlluminationFragment {

    ImageView glowingImage, upwardImage, downwardImage, downAndUpImage;
    private RelativeLayout actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers with the activity only after the base class has read the arguments.
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.fragment_four_grid_glowing_object_normal, container, false);
        actionBar = v.findViewById(R.id.actionbar);

        // Same 7.75%-of-screen-height rule as the other commissioning screens.
        actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight * 0.0775f);
        actionBar.requestLayout();

        // Assigns the inherited container field, not the parameter of the same name. It must be
        // set before setupTouchListener, because the swipe listener attaches to it.
        this.container = v.findViewById(R.id.container);
        glowingImage = v.findViewById(R.id.glowing_image);
        upwardImage = v.findViewById(R.id.upward_image);
        downwardImage = v.findViewById(R.id.downward_image);
        downAndUpImage = v.findViewById(R.id.downandup_image);
        nextButton = v.findViewById(R.id.next_button);
        backButton = v.findViewById(R.id.back_button);

        setupTouchListener();
        // Alpha 80 of 255 marks an unselected option. A touch raises it to 255, and resetSelection
        // puts it back to 80.
        glowingImage.setAlpha(80);
        downwardImage.setAlpha(80);
        upwardImage.setAlpha(80);
        downAndUpImage.setAlpha(80);

        return v;
    }

    @Override
    public void setupTouchListener() {
        // The superclass call adds the swipe handling to the container before each image gets its
        // own handler.
        super.setupTouchListener();
        glowingImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch event, so down, move and up each rerun the
                // dim, record and brighten steps.
                resetSelection();
                selectedImage = glowingImage;
                glowingImage.setAlpha(255);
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
                // Next only submits; all checks happen in submitSelection.
                submitSelection();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuickAssign();
            }
        });


    }

    private void submitSelection() {
        // With no image touched, a toast is shown and no screen opens.
        if (selectedImage == null) {
            Toast.makeText(getActivity(), "Please select an illumination type!", Toast
                    .LENGTH_SHORT).show();
            return;
        }
        arguments = new Bundle();
        arguments.putParcelable("profile_light", profileLight);
        arguments.putParcelable("lmf_light", lmfLight);
        arguments.putParcelable("selected_room", selectedRoom);
        // The fixture type is fixed for this screen, and only the illumination type varies.
        arguments.putString("fixture_type", "wallsconce");
        // Matches by reference to the bound views. For example, touching the upward image and then
        // Next gives "up_illum".
        if (selectedImage == downwardImage) {
            arguments.putString("illumination_type", "down_illum");
        } else if (selectedImage == glowingImage) {
            arguments.putString("illumination_type", "glow_illum");
        } else if (selectedImage == upwardImage) {
            arguments.putString("illumination_type", "up_illum");
        } else if (selectedImage == downAndUpImage) {
            arguments.putString("illumination_type", "updown_illum");
        }
        // openSettings adds the mode flags and shows OtherIlluminationsFragment.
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
        return "FourGridIlluminationsFragment";
    }
}
