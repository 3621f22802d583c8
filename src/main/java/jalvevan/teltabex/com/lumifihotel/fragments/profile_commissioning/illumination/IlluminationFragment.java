/*
 * Shows two fixture images for the current illuminationType, one for a glow and one for a downward
 * light, and lets the user pick one by touching it. Both images start dimmed; a touch clears the
 * previous pick, stores the touched image in selectedImage and shows it at full opacity. The next
 * button packs the light, the room and the chosen fixture and illumination strings into a Bundle
 * and passes it to openSettings, while the back button opens quick assign. onCreateView must bind
 * the views before setupTouchListener runs, since the listeners attach to those fields.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class IlluminationFragment extends BaseIlluminationFragment
{
    ImageView glowImage;
    ImageView downwardImage;

    private RelativeLayout actionBar;//actionbar


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View baseView = inflater.inflate(R.layout.fragment_two_glowing_object_normal, container, false);

        //actionbar
        actionBar = (RelativeLayout) baseView.findViewById(R.id.actionbar);
        // Sizes the action bar to 7.75% of the screen height, truncated to whole pixels: a 1920 px
        // screen gives 148 px.
        actionBar.getLayoutParams().height = (int) (0.0775F * HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (RelativeLayout) baseView.findViewById(R.id.container);
        glowImage = (ImageView) baseView.findViewById(R.id.glowing_image);
        downwardImage = (ImageView) baseView.findViewById(R.id.downward_image);
        nextButton = (TextView) baseView.findViewById(R.id.next_button);
        backButton = baseView.findViewById(R.id.back_button);

        // Setup the touch listeners.
        setupTouchListener();

        // Setup the images.
        switch(illuminationType) {
            // illuminationType must be non-null here, since a String switch on null throws
            // NullPointerException; any other unknown value falls through to the downlight images.
            case "downlight":
                glowImage.setImageResource(R.drawable.downlight_glow_illum);
                downwardImage.setImageResource(R.drawable.downlight_down_illum);
                break;
            case "uplight":
                glowImage.setImageResource(R.drawable.uplight_glow_illum);
                downwardImage.setImageResource(R.drawable.uplight_down_illum);
                break;
            case "steplight":
                glowImage.setImageResource(R.drawable.steplight_glow_illum);
                downwardImage.setImageResource(R.drawable.steplight_down_illum);
                break;
            default:
                glowImage.setImageResource(R.drawable.downlight_glow_illum);
                downwardImage.setImageResource(R.drawable.downlight_down_illum);
                break;
        }

        // ImageView.setAlpha(int) takes 0 to 255, so 80 leaves both images at about 31% opacity
        // until one is touched.
        glowImage.setAlpha(80);
        downwardImage.setAlpha(80);

        return baseView;
    }

    @Override
    public void setupTouchListener() {
        super.setupTouchListener();

        this.glowImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event on the image, so a press, a move or a
                // release each re-selects it.
                resetSelection();
                selectedImage = glowImage;
                glowImage.setAlpha(255);
                return true;
            }
        });

        this.downwardImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetSelection();
                selectedImage = downwardImage;
                downwardImage.setAlpha(255);
                return true;
            }
        });

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedWithSelection();
            }
        });



        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuickAssign();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast assumes the hosting activity is a HotelActivity; registering here lets it track
        // this page as the current one.
        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);
    }
    private void proceedWithSelection() {
        // Is anything selected - if not, return!
        if (selectedImage == null) {
            // Without a pick nothing is sent on, so the user stays on this page.
            Toast.makeText(getActivity(), "Please select an illumination type!", Toast.LENGTH_SHORT).show();
            return;
        }

        arguments = new Bundle();
        arguments.putParcelable("profile_light", this.profileLight);
        arguments.putParcelable("lmf_light", this.lmfLight);
        arguments.putParcelable("selected_room", this.selectedRoom);

        // Fixture type.
        switch(illuminationType) {
            // For the three known types the fixture_type string equals illuminationType; any other
            // value is sent as steplight.
            case "downlight":
                arguments.putString("fixture_type", "downlight");
                break;
            case "uplight":
                arguments.putString("fixture_type", "uplight");
                break;
            case "steplight":
                arguments.putString("fixture_type", "steplight");
                break;
            default:
                arguments.putString("fixture_type", "steplight");
                break;
        }

        // Illumination type.
        if (selectedImage == downwardImage) {
            arguments.putString("illumination_type", "down_illum");
        }
        else if (selectedImage == glowImage) {
            arguments.putString("illumination_type", "glow_illum");
        }

        // Open the next settings page.
        openSettings(arguments);
    }
    @Override
    public String getFragmentTag() { return "TwoIlluminationsFragment"; }
    @Override
    public boolean isFullScreen() { return false; }
    @Override
    public boolean isNavigationVisible() { return false; }
}
