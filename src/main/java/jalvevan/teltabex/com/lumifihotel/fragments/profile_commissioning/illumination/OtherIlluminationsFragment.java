/*
 * Shows a chosen fixture with its illumination mode during light setup, and lets the user rename
 * the light or room before saving or moving on. onCreateView reads the light, room, illumination
 * type and optional fixture type from the fragment arguments. It fills the name labels from the
 * passed profile light and room, or, when profComm is set, from the activity's commissioning
 * model. It then sizes the images and text from the screen dimensions and crossfades from the
 * plain fixture drawable to its illumination variant. setupTouchListener wires the edit icons and
 * buttons: Next runs saveSelection and Back runs goBack, and both branch on profComm the same way
 * onCreateView does.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import jalvevan.teltabex.com.lumifihotel.fragments.FixtureTypesFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.findlights.FindLightsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.AddRoomFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.BulbCommissioningFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.EditNameFragment2;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

public class OtherIlluminationsFragment extends BaseIlluminationFragment {

    /**
     * The plain fixture image and its illumination-mode overlay, which onCreateView crossfades,
     * plus the two icons that open the name editors.
     */
    ImageView illuminationImage, illuminationColorImage, roomNameEditIcon, lightNameEditIcon;
    TextView roomNameView, lightNameView;
    /**
     * Both start empty but are overwritten from the arguments; fixtureType ends up null when no
     * fixture_type argument was passed, and the later null checks cover that.
     */
    String illuminationType4 = "", fixtureType = "";
    /**
     * Set only when profComm is true; saveSelection and the Finish button of the add-another
     * dialog use it only in that mode.
     */
    CommissioningState commissioningState;
    /**
     * The commissioning model's settings: its hueType is shown as the light name, and
     * saveSelection writes the chosen fixture and illumination type into its color and model
     * fields.
     */
    LightDetails lightSelection ;
    private RelativeLayout actionBar;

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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_other_glowing_object_normal, container, false);

        ((HotelActivity) getActivity()).hideActionBar();

        ((HotelActivity)getActivity()).lockDrawer();
        actionBar = (RelativeLayout)view.findViewById(R.id.actionbar);
        // The action bar height is 7.75% of the screen height; for example, 1920 px gives (int)
        // 148.8 = 148 px.
        actionBar.getLayoutParams().height = (int)(0.0775f * HotelActivity.screenHeight);
        actionBar.requestLayout();

        this.container = (RelativeLayout) view.findViewById(R.id.container);
        illuminationImage = (ImageView) view.findViewById(R.id.fixture_illumination_type);
        illuminationColorImage = (ImageView) view.findViewById(R.id.fixture_illumination_type_color);
        roomNameEditIcon = (ImageView) view.findViewById(R.id.edit_room_name);
        lightNameEditIcon = (ImageView) view.findViewById(R.id.edit_light_name);
        roomNameView = (TextView) view.findViewById(R.id.room_name);
        lightNameView = (TextView) view.findViewById(R.id.light_name);

        // The arguments are read before the profComm branch below, which needs profileLight and
        // selectedRoom outside commissioning.
        lmfLight = getArguments().getParcelable("lmf_light");
        profileLight = getArguments().getParcelable("profile_light");
        illuminationType4 = getArguments().getString("illumination_type");
        selectedRoom = getArguments().getParcelable("selected_room");

        // Outside commissioning the labels come from the passed profile light and room. During
        // commissioning they come from the activity's shared commissioning model, so the passed
        // objects are not used for display.
        if(!profComm){
            lightNameView.setText(profileLight.getLightName());
            roomNameView.setText(selectedRoom.getRoomName());
        } else { //during commissioning
            commissioningState = ((HotelActivity) getActivity()).getCommissioningModel();
            lightSelection = commissioningState.getSettings();
            String roomName = commissioningState.getSelectedRoom().roomName;
            roomNameView.setText(roomName);
            String hueNameslmf = lightSelection.hueType;
            lightNameView.setText(hueNameslmf);


        }

        // A missing key gives null rather than an exception, and the checks below treat null like
        // no fixture type; the catch only logs.
        try {
            fixtureType = getArguments().getString("fixture_type");
        } catch (Exception e) {
            Log2.error("No fixture type could be read, this is not an actual error :)");
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) illuminationImage.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Both images are squares of 58% of the display width; for example, 1080 px gives (int)
        // 626.4 = 626 px per side. They share one size so the overlay lines up over the plain
        // image during the crossfade.
        int width = (int) (size.x *  .58);
        params.width = width;
        params.height = width;
        illuminationImage.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) illuminationColorImage.getLayoutParams();
        params1.width = width;
        params1.height = width;
        illuminationColorImage.setLayoutParams(params1);

        // A null or "other" fixture type skips the drawable lookup and the crossfade, so the
        // images keep whatever the layout gives them.
        if (fixtureType != null && !fixtureType.equalsIgnoreCase("other")) {
            // set fixture type and glowing mode

            String stringilmalpha = fixtureType + "_" + illuminationType4;
            String glowingimage = fixtureType;
            // getIdentifier returns 0 when no drawable of that name exists in the package.
            int resource = getResources().getIdentifier(glowingimage, "drawable", getActivity().getApplicationContext().getPackageName());
            int resource1 = getResources().getIdentifier(stringilmalpha, "drawable", getActivity().getApplicationContext().getPackageName());
            illuminationImage.setImageResource(resource);
            illuminationColorImage.setImageResource(resource1);

            Animation fadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fadeout);
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fadein);

            // Once the plain image has faded out it is hidden and the overlay made visible, so
            // only the illumination-mode image stays on screen.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    illuminationImage.setVisibility(View.INVISIBLE);
                    illuminationColorImage.setVisibility(View.VISIBLE);
                }
            });

            // Both animations start together, so the overlay fades in while the plain image fades
            // out.
            illuminationImage.startAnimation(fadeOut);
            illuminationColorImage.startAnimation(fadeIn);

        }

        // action bar text: the larger of 18dp and a share of the screen height
        int textSizeActionbar = (int)(0.0385f * HotelActivity.screenHeight);
        // The dp value is converted to pixels with the display density; for example, 18 dp at
        // density 3.0 is 54 px. On a 1920 px screen the height share is (int) 73.92 = 73 px, so
        // the next line picks 73.
        textSizeActionbar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, container.getContext().getResources().getDisplayMetrics());
        textSizeActionbar = (textSizeActionbar > (int)(0.0385f * HotelActivity.screenHeight)) ? textSizeActionbar : (int)(0.0385f * HotelActivity.screenHeight);
        TextView title_room = (TextView) view.findViewById(R.id.title_room);
        TextView sliding_confirm_tv = (TextView) view.findViewById(R.id.swipe_confirm_tv);
        // The sizes are given as pixels because both candidates above were already computed in
        // pixels.
        title_room.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeActionbar);
        sliding_confirm_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeActionbar);

        // The name labels scale with screen height only; for example, 1920 px gives (int) 112.32 =
        // 112 px.
        int textSizeTitle = (int)(0.0585f * HotelActivity.screenHeight);
        lightNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTitle);
        roomNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTitle);

        nextButton = (TextView) view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        // This must run after nextButton and backButton are assigned, since setupTouchListener
        // attaches click listeners to them.
        setupTouchListener();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public void setupTouchListener(){
        // Swipes on the container go straight to SwipeTouchListener; each override only calls
        // through to it.
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()){
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
            }
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }

        });

        lightNameEditIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Every event except ACTION_UP is consumed without action. Returning true for
                // ACTION_DOWN is what keeps the rest of the gesture, including ACTION_UP, coming
                // to this view, so the editor opens once per tap.
                if (arg1.getAction() != MotionEvent.ACTION_UP) return true;
                // The editor receives everything this screen was built from, plus flags saying
                // which name to edit and which flow is active.
                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_room", selectedRoom);
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putString("fixture_type", fixtureType);
                // For the "other" fixture the illumination type is sent as empty, just as
                // onCreateView shows no mode image for that fixture.
                if ("other".equalsIgnoreCase(fixtureType))
                    bundle.putString("illumination_type", "");
                else
                    bundle.putString("illumination_type", illuminationType4);
                bundle.putBoolean("edit_light_name", true);
                bundle.putBoolean("edit_room_name", false);
                bundle.putBoolean("prof_comm", profComm);
                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);

                EditNameFragment2 edit_light_name_fragment = new EditNameFragment2();
                edit_light_name_fragment.setArguments(bundle);
                ((HotelActivity) getActivity()).showFragment(edit_light_name_fragment);
                return true;
            }
        });

        // Works like the light-name handler, but opens AddRoomFragment with the room-name flag set
        // and edit_group_name explicitly false.
        roomNameEditIcon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() != MotionEvent.ACTION_UP) return true;
                Bundle bundle = new Bundle();
                bundle.putParcelable("selected_room", selectedRoom);
                bundle.putParcelable("profile_light", profileLight);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putString("fixture_type", fixtureType);
                if ("other".equalsIgnoreCase(fixtureType))
                    bundle.putString("illumination_type", "");
                else
                    bundle.putString("illumination_type", illuminationType4);
                bundle.putBoolean("edit_light_name", false);
                bundle.putBoolean("edit_room_name", true);
                bundle.putBoolean("edit_group_name", false);
                bundle.putBoolean("prof_comm", profComm);
                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);

                AddRoomFragment add_room_fragment = new AddRoomFragment();
                add_room_fragment.setArguments(bundle);
                ((HotelActivity) getActivity()).showFragment(add_room_fragment);
                return true;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void saveSelection(){
        // Outside commissioning the choice is written straight into the active profile. During
        // commissioning it is only recorded in the shared model and the flow moves on.
        if(!profComm){
            Profile profile = LmfSDK.getInstance().getActiveProfile();
            // Null or empty values leave the light's existing fixture and illumination types
            // unchanged.
            if(fixtureType != null && !fixtureType.isEmpty())
                profileLight.setFixtureType(fixtureType);
            if(illuminationType4 != null && !illuminationType4.isEmpty())
                profileLight.setIlluminationType(illuminationType4);
            // The light and room are updated before storeProfile saves the profile; the profile is
            // then set active and its room screen shown.
            LmfBridgeManager.getInstance().updateProfileLight(profileLight);
            LmfRoomManager.getInstance().updateRoom(selectedRoom);
            LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(),
                    profile);

            Bundle dataBundle = new Bundle();
            dataBundle.putString("profile_id",
                    profile.getId());
            LmfProfileManager mgr = LmfProfileManager.getInstance();
            mgr.setActiveProfile(profile);
            ((HotelActivity) getActivity()).showRoomFragment(profile.getId(), true);
        }else{
            // During commissioning nothing is saved through the managers here; the choice is kept
            // only in the activity's commissioning settings.
            lightSelection.color = fixtureType;
            lightSelection.model = illuminationType4;
            // Outside the add-lights flow, commissioning continues with bulb commissioning; inside
            // it, the user is asked whether to add another light.
            if(!addLightsFragment){
                BulbCommissioningFragment bulbCommissioningFragment = new BulbCommissioningFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_bridges_screen", false);
                bulbCommissioningFragment.setArguments(bundle);
                ((HotelActivity) getActivity()).showFragment(bulbCommissioningFragment);
            }else{
                showAddAnotherDialog();
            }



        }

    }

    /**
     * Both buttons dismiss the dialog and open FindLightsFragment with the same add-lights flag;
     * only Finish first marks the commissioning state as cancelled.
     */
    private void showAddAnotherDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage("The light has been successfully added. Do you want to add another light or finish?")
                .setPositiveButton("Add",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                FindLightsFragment fragment = new FindLightsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                                fragment.setArguments(bundle);
                                ((HotelActivity) getActivity()).showFragment(fragment);
                            }
                        })
                .setNegativeButton("Finish",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                commissioningState.setCancelled(true);
                                dialog.dismiss();
                                FindLightsFragment fragment = new FindLightsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                                fragment.setArguments(bundle);
                                ((HotelActivity) getActivity()).showFragment(fragment);
                            }
                        }).show();
    }

    private void goBack(){
        // Outside commissioning, Back returns to fixture type selection through showBackFragment;
        // during commissioning it calls openNextScreen instead.
        if(!profComm){
            Bundle bundle = new Bundle();
            // The light id is the identifier and bridge MAC joined by "@". The fixture and
            // illumination types are sent as the profile light's stored int fields, not this
            // screen's strings.
            bundle.putString("light_id",
                    profileLight.identifier + "@" + profileLight.getBridgeMac());
            bundle.putInt("fixture_type",
                    profileLight.fixtureType);
            bundle.putInt("illumination_type",
                    profileLight.illuminationType);
            bundle.putParcelable("profile_light", profileLight);
            bundle.putParcelable("lmf_light", lmfLight);
            bundle.putParcelable("selected_room", selectedRoom);
            Fragment obj = new FixtureTypesFragment();

            bundle.putBoolean("prof_comm", profComm);
            obj.setArguments(bundle);

            ((HotelActivity) getActivity()).showBackFragment(obj);
        }else{
            openNextScreen();
        }
    }

}
