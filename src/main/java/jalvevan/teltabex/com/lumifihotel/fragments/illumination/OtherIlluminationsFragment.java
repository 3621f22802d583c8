/*
 * Shows the confirmation screen for a light's fixture. It reads the light, room, fixture type and
 * illumination type from the fragment arguments, shows the light and room names, and cross-fades a
 * plain fixture drawable into its illuminated variant. The inherited fields commissionMode,
 * profileLight, lmfLight, room and container decide which path runs. In commissioning mode the
 * names come from the activity's commissioning model instead of the light and room arguments.
 * Swipes on the container confirm or go back, and the two edit buttons open EditNameFragment with
 * the same arguments; setupIlluminationTouch runs last in onCreateView because its listeners need
 * the views found there.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.illumination;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.logging.Log2;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.fragments.EditNameFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.FixtureTypesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.lighting.BulbCommissioningFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

public class OtherIlluminationsFragment extends IlluminationBaseFragment {
    ImageView fixtureIlluminationImage;
    ImageView fixtureColorImage;
    private RelativeLayout actionBar;
    ImageView editRoomNameButton;
    ImageView editLightNameButton;
    TextView roomNameText;

    TextView lightNameText;
    /**
     * Illumination type from the arguments, e.g. "up_illum"; it forms the suffix of the
     * illuminated drawable's name and is written to the light or commissioning settings on
     * confirm.
     */
    String illuminationType2 = "";
    /**
     * Fixture type from the arguments; the value "other" skips the icon animation and blanks the
     * illumination type passed to the name editor.
     */
    String fixtureType = "";

    /**
     * Commissioning settings object, set only in commissioning mode; a left swipe stores the
     * fixture type in its color field and the illumination type in its model field.
     */
    LightDetails commissioningProfile;

    /**
     * Commissioning model taken from HotelActivity; read only when commissionMode is true.
     */
    CommissioningState commissioningSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_glowing_object, container, false);
        ((HotelActivity) getActivity()).hideActionBar();
        ((HotelActivity) getActivity()).lockDrawer();
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        //change actionbar height
        actionBar.getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (LinearLayout) view.findViewById(R.id.container);
        fixtureIlluminationImage = (ImageView) view.findViewById(R.id.fixture_illumination_type);
        fixtureColorImage = (ImageView) view.findViewById(R.id.fixture_illumination_type_color);
        editRoomNameButton = (ImageView) view.findViewById(R.id.edit_room_name);
        editLightNameButton = (ImageView) view.findViewById(R.id.edit_light_name);
        roomNameText = (TextView) view.findViewById(R.id.room_name);
        lightNameText = (TextView) view.findViewById(R.id.light_name);

        // The argument bundle must exist and hold these keys; profile_light and selected_room are
        // dereferenced just below when not commissioning.
        lmfLight = getArguments().getParcelable("lmf_light");
        profileLight = getArguments().getParcelable("profile_light");

        illuminationType2 = getArguments().getString("illumination_type");
        room = getArguments().getParcelable("selected_room");

        // commissionMode is inherited and is read here, so it must already be set when the view is
        // created.
        if (commissionMode == false) {
            lightNameText.setText(profileLight.getLightName());
            roomNameText.setText(room.getRoomName());
        } else {

            commissioningSession = ((HotelActivity) getActivity()).getCommissioningModel();

            commissioningProfile = commissioningSession.getSettings();


            // The room name is looked up in the session by the settings' hueName, while the light
            // label shows hueType directly.
            String roomName = commissioningSession.getRoomName(commissioningProfile.hueName);
            roomNameText.setText(roomName);

            String lightName = commissioningProfile.hueType;
            lightNameText.setText(lightName);
        }


        try {
            // A missing key leaves fixtureType null, which both the icon block below and the left
            // swipe check for before using it.
            fixtureType = getArguments().getString("fixture_type");

        } catch (Exception e) {
            Log2.error("No fixture type could be read, this is not an actual error :)");
        }

        RelativeLayout.LayoutParams imageparams;

        imageparams = (RelativeLayout.LayoutParams) fixtureIlluminationImage.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Both fixture images are squares 58% of the display width, e.g. 1080 px wide gives 626 px
        // per side, so the two layers share one size.
        int width = (int) (size.x * 0.58);
        int height = width;
        imageparams.width = width;
        imageparams.height = height;

        fixtureIlluminationImage.setLayoutParams(imageparams);

        imageparams = (RelativeLayout.LayoutParams) fixtureColorImage.getLayoutParams();
        imageparams.width = width;
        imageparams.height = height;

        fixtureColorImage.setLayoutParams(imageparams);
        if (fixtureType != null && !fixtureType.equalsIgnoreCase("other")) {

            // Drawables are resolved by name: fixture "table" with illumination "up_illum" loads
            // "table" as the placeholder and "table_up_illum" as the lit image; getIdentifier
            // returns 0 when no drawable has that name.
            String icAnim = fixtureType + "_" + illuminationType2;
            String icStr = fixtureType;
            int fixtureplaceholderRes = getResources().getIdentifier(icStr, "drawable", getActivity().getApplicationContext().getPackageName());
            int fixtureIllumRes = getResources().getIdentifier(icAnim, "drawable", getActivity().getApplicationContext().getPackageName());
            fixtureIlluminationImage.setImageResource(fixtureplaceholderRes);
            fixtureColorImage.setImageResource(fixtureIllumRes);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fadeout);

            Animation fadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fadein);


            // The placeholder fades out while the lit image fades in; at the end the visibility is
            // swapped so the lit image stays shown once the animations finish.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fixtureIlluminationImage.setVisibility(View.INVISIBLE);
                    fixtureColorImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fixtureIlluminationImage.startAnimation(fadeOut);
            fixtureColorImage.startAnimation(fadeIn);
        }

        //resize custom objects
        int temp = (int) (0.0385f * HotelActivity.screenHeight);
        // Heading text is 18 dp converted to pixels or 3.85% of the screen height, whichever is
        // larger; at density 3 and 1920 px height, 54 px loses to 73 px.
        int size36 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, container.getContext().getResources().getDisplayMetrics());
        if (size36 <= temp) size36 = temp;
        ((TextView) view.findViewById(R.id.title_room)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size36);
        ((TextView) view.findViewById(R.id.swipe_confirm_tv)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size36);
        // The name labels use 5.85% of the screen height, e.g. 112 px at 1920 px.
        temp = (int) (0.0585f * HotelActivity.screenHeight);
        lightNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp);
        roomNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temp);

        setupIlluminationTouch();

        return view;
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
        return "OtherIlluminationsFragment";
    }

    @Override
    public void setupIlluminationTouch() {

        // Swipes on the whole container drive navigation: right goes back to fixture selection,
        // left confirms the choice.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                // Outside commissioning, a right swipe reopens FixtureTypesFragment through
                // showBackFragment. The bundle carries the light's stored types as ints and an id
                // formed as identifier@bridgeMac.
                if (!commissionMode) {
                    Bundle bundle = new Bundle();
                    bundle.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
                    bundle.putInt("fixture_type", profileLight.fixtureType);
                    bundle.putInt("illumination_type", profileLight.illuminationType);
                    bundle.putParcelable("profile_light", profileLight);
                    bundle.putParcelable("lmf_light", lmfLight);
                    bundle.putParcelable("selected_room", room);

                    Fragment fragment = new FixtureTypesFragment();
                    bundle.putBoolean("prof_comm", commissionMode);

                    fragment.setArguments(bundle);

                    ((HotelActivity) getActivity()).showBackFragment(fragment);

                } else {
                    // In commissioning mode the inherited openNextScreen decides where to go.
                    openNextScreen();
                }

            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();

                if (!commissionMode) {

                    // Confirming writes each chosen type into the light only when it is non-empty,
                    // so a missing argument keeps the light's existing value. It then pushes the
                    // light and room to their managers, stores and activates the active profile,
                    // and opens that profile's room screen.
                    Profile profile = LmfSDK.getInstance().getActiveProfile();
                    if (fixtureType != null && !fixtureType.isEmpty())
                        profileLight.setFixtureType(fixtureType);
                    if (illuminationType2 != null && !illuminationType2.isEmpty())
                        profileLight.setIlluminationType(illuminationType2);

                    LmfBridgeManager.getInstance().updateProfileLight(profileLight);
                    LmfRoomManager.getInstance().updateRoom(room);

                    LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                    Bundle profileBundle = new Bundle();
                    profileBundle.putString("profile_id", profile.getId());

                    LmfProfileManager.getInstance().setActiveProfile(profile);
                    ((HotelActivity) getActivity()).showRoomFragment(profile.getId(), true);

                } else {
                    // While commissioning, the choice is kept in the settings object, and
                    // BulbCommissioningFragment is opened with the commissioning and add-lights
                    // flags.
                    commissioningProfile.color = fixtureType;
                    commissioningProfile.model = illuminationType2;

                    BulbCommissioningFragment bulbCommissioningFragment = new BulbCommissioningFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("prof_comm", commissionMode);
                    bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsMode);
                    bulbCommissioningFragment.setArguments(bundle);
                    ((HotelActivity) getActivity()).showFragment(bulbCommissioningFragment);
                }

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        });
        editLightNameButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event other than release is consumed, so the editor opens once, when the
                // finger lifts.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_room", room);
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putString("fixture_type", fixtureType);

                // Fixture "other" has no illumination variant, so an empty illumination type is
                // passed.
                if ("other".equalsIgnoreCase(fixtureType)) {
                    bundle.putString("illumination_type", "");
                } else {
                    bundle.putString("illumination_type", illuminationType2);
                }

                bundle.putBoolean("edit_light_name", true);
                bundle.putBoolean("edit_room_name", false);
                bundle.putBoolean("prof_comm", commissionMode);
                EditNameFragment editNameFragment = new EditNameFragment();
                editNameFragment.setArguments(bundle);
                ((HotelActivity) getActivity()).showFragment(editNameFragment);


                return true;
            }
        });


        // The room name comes from the commissioning session in this mode, so its edit button is
        // hidden.
        if(commissionMode){
            editRoomNameButton.setVisibility(View.INVISIBLE);

        }
        editRoomNameButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same release-only handling as the light-name button, but the flags select
                // room-name editing and clear group-name editing.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_room", room);
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putString("fixture_type", fixtureType);

                if ("other".equalsIgnoreCase(fixtureType)) {
                    bundle.putString("illumination_type", "");
                } else {
                    bundle.putString("illumination_type", illuminationType2);
                }

                bundle.putBoolean("edit_light_name", false);
                bundle.putBoolean("edit_room_name", true);
                bundle.putBoolean("edit_group_name",false);
                bundle.putBoolean("prof_comm", commissionMode);
                EditNameFragment editNameFragment = new EditNameFragment();
                editNameFragment.setArguments(bundle);
                ((HotelActivity) getActivity()).showFragment(editNameFragment);

                return true;
            }
        });
    }

}
