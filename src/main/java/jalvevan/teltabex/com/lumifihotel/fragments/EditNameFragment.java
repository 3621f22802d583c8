/*
 * Lets the user edit a room (group) name, move a light to another room, or rename a light; boolean
 * arguments read in onCreate pick the mode. onCreateView sets up the views for that mode: a text
 * field for the group or light name, or a room list for the location. The keyboard Done action and
 * the confirm button save through the SDK managers and store the active profile, then return to
 * ControlGroupFragment, ControlLightFragment or OtherIlluminationsFragment. A right swipe and
 * openNextScreen go back the same way without applying the typed text. The listeners all read the
 * fields that onCreate fills from the arguments.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import java.util.ArrayList;
import java.util.List;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.RoomListAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

/**
 * Fragment implementing screens - Edit Light Name, Edit Light Location and Edit Group Name.
 */
public class EditNameFragment extends Fragment implements ScreenContract {

    TextView titleView;
    LightDetails commissioningProfile;
    EditText nameInput;
    LinearLayout container;
    /**
     * Mode flags: editRoomName with editGroupName means group name, editRoomName alone means light
     * location, and neither means light name. backToControl is read only outside group mode, so it
     * stays false when a group is edited.
     */
    boolean editRoomName, editGroupName, editLightName, backToControl = false;
    /**
     * Only illuminationType has an initializer; fixtureType stays null in group mode because
     * onCreate skips the light arguments there. Both are passed on as strings.
     */
    String fixtureType, illuminationType = "";
    /**
     * Null in group mode. In the other modes it is whatever the caller put under "profile_light".
     */
    ProfileLight light;
    ProfileRoom room;
    LmfLight lmfLight;
    private RelativeLayout actionBar;
    private RoomListAdapter roomAdapter;
    /**
     * Set only in light-name mode while commissioning, together with commissioningProfile; the
     * confirm button checks commissioningProfile for null before writing to it.
     */
    CommissioningState commissioningState;
    /**
     * True while a light is commissioned; a typed name then goes into commissioningProfile.hueType
     * instead of being saved on the light.
     */
    public boolean profComm = false;

    /**
     * Needs non-null arguments. The room is read in every mode, while the light, lmf light, back
     * flag and type strings are read only when no group name is edited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        room = getArguments().getParcelable("selected_room");
        profComm = getArguments().getBoolean("prof_comm", false);
        editGroupName = getArguments().getBoolean("edit_group_name", false);
        editRoomName = getArguments().getBoolean("edit_room_name", false);
        if (!editGroupName) {
            light = getArguments().getParcelable("profile_light");
            editLightName = getArguments().getBoolean("edit_light_name", false);
            lmfLight = getArguments().getParcelable("lmf_light");
            backToControl = getArguments().getBoolean("back_to_control", false);
            fixtureType = getArguments().getString("fixture_type", "");
            illuminationType = getArguments().getString("illumination_type", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_name, container, false);

        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // The action bar height is 7.75% of the screen height; for a 1920 px screen 1920 * 0.0775
        // = 148.8, cut to 148 px by the cast.
        actionBar.getLayoutParams().height = (int) (HotelActivity.screenHeight *0.0775f);
        actionBar.requestLayout();

        // The text size is the larger of 18dp in pixels and 4.95% of the screen height; for a 1920
        // px screen at density 3, 18dp is 54 px and the minimum is 95 px, so 95 px is used.
        int textMinSizeInPixels = (int)(HotelActivity.screenHeight *0.0495f);
        // Here container is the parent ViewGroup parameter, not the field of the same name, which
        // is assigned below through this.container.
        int textSizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, container.getContext().getResources().getDisplayMetrics());
        if (textSizeInPixels <= textMinSizeInPixels){
            textSizeInPixels = textMinSizeInPixels;
        }

        ((HotelActivity) getActivity()).setCurrentFragment(this);

        ImageView logoView = (ImageView) view.findViewById(R.id.logo_edit_name);
        // Without a bitmap held by the activity, the logo keeps the image set in the layout.
        if (HotelActivity.logoBitmap != null) {
          logoView.setImageBitmap(HotelActivity.logoBitmap);
        }

        this.container = (LinearLayout) view.findViewById(R.id.container);

        nameInput = (EditText) view.findViewById(R.id.editText);
        titleView = (TextView) view.findViewById(R.id.textView);
        // Pixel units are given because textSizeInPixels is already converted; passing it as sp
        // would scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
        ImageView addRoomButton = (ImageView) view.findViewById(R.id.add_room_button);

        // Group mode is text input, location mode is a room list, and the outer else is light-name
        // text input.
        if (editRoomName) {
            if (editGroupName) {
                titleView.setText("Edit Group Name");
                nameInput.setVisibility(View.VISIBLE);
                nameInput.setText(room.getRoomName());
                nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String name = nameInput.getText().toString();

                            // Only the empty string is rejected; the text is not trimmed, so a
                            // name of a single space is accepted and saved.
                            if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                                Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                                room.setRoomName(name);

                                // The room is changed through the room manager before the active
                                // profile is passed to storeProfile, so the store call comes after
                                // the change.
                                Profile profile = LmfSDK.getInstance().getActiveProfile();
                                LmfRoomManager.getInstance().updateRoom(room);
                                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);

                                Bundle bundle = new Bundle();

                                if (editGroupName) {
                                    bundle.putParcelable("selected_room", room);

                                    ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                                    controlGroupFragment.setArguments(bundle);

                                    //start the fragment
                                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                                    ((HotelActivity) getActivity()).showBackFragment(controlGroupFragment);
                                }

                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                            }

                            // Returning true consumes Done even when the name was rejected, so the
                            // keyboard's default Done handling does not run; other actions return
                            // false and keep it.
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                // Location mode hides the text input, so the confirm button is the only way to
                // save a chosen room.
                titleView.setText("Edit Light Location");
                nameInput.setVisibility(View.GONE);

                ListView list = (ListView) view.findViewById(R.id.room_list); // Show location list view instead
                list.setVisibility(View.VISIBLE);

                // addAll copies the references into a new list, so remove(0) drops the first room
                // from this list only and not from the manager's own list. With no rooms at all,
                // remove(0) throws IndexOutOfBoundsException.
                List<ProfileRoom> rooms = new ArrayList<ProfileRoom>();
                rooms.addAll(LmfRoomManager.getInstance().getRooms());
                rooms.remove(0);

                // Kept in a field so the confirm button can ask it for the selected room.
                roomAdapter = new RoomListAdapter(getActivity(), R.layout.edit_name_item, rooms);
                list.setAdapter(roomAdapter);
            }

        } else {
            // Light-name mode hides the title and the add-room button, leaving only the input.
            nameInput.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            addRoomButton.setVisibility(View.GONE);

            // The prefill comes from the light outside commissioning, and from the commissioning
            // settings' hueType while commissioning.
            if (!profComm){
                nameInput.setText(light.getLightName());
            } else {
                // Sets commissioningProfile; outside this branch it stays null.
                commissioningState = ((HotelActivity)getActivity()).getCommissioningModel();
                commissioningProfile = commissioningState.getSettings();
                String lightAlias = commissioningProfile.hueType;
                nameInput.setText(lightAlias);
            }

            nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // String.valueOf on the Editable gives its toString() text.
                        String name = String.valueOf(nameInput.getText());

                        if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {

                            // Outside commissioning, the light is renamed, updated through the
                            // bridge manager and the active profile stored before navigation.
                            if (!profComm){
                                Toast.makeText(getActivity().getApplicationContext(), "Light name was changed", Toast.LENGTH_SHORT).show();
                                light.setLightName(name);
                                Profile profile = LmfSDK.getInstance().getActiveProfile();
                                LmfBridgeManager.getInstance().updateProfileLight(light);
                                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                                if (backToControl) {
                                    Bundle bundle = new Bundle();
                                    // The light id is the identifier, "@" and the lower-cased
                                    // bridge MAC; identifier 7 with MAC "00:AB" gives "7@00:ab".
                                    bundle.putString("light_id", light.identifier + "@" + light.getBridgeMac().toLowerCase());
                                    bundle.putInt("fixture_type", light.fixtureType);
                                    bundle.putInt("illumination_type", light.illuminationType);
                                    bundle.putString("bridge_mac", light.getBridgeMac().toLowerCase());
                                    bundle.putParcelable("profile_light", light);
                                    bundle.putParcelable("selected_room", room);

                                    ControlLightFragment controlLightFragment = new ControlLightFragment();
                                    controlLightFragment.setArguments(bundle);

                                    //start the fragment
                                    ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                                } else {
                                    // Without backToControl, the arguments this screen received
                                    // are passed back to OtherIlluminationsFragment, with
                                    // prof_comm false here.
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("profile_light", light);
                                    bundle.putParcelable("lmf_light", lmfLight);
                                    bundle.putParcelable("selected_room", room);
                                    bundle.putString("fixture_type", fixtureType);
                                    bundle.putString("illumination_type", illuminationType);
                                    bundle.putBoolean("prof_comm", profComm);

                                    OtherIlluminationsFragment otherIlluminationsFragment = new OtherIlluminationsFragment();
                                    otherIlluminationsFragment.setArguments(bundle);

                                    //start the fragment
                                    ((HotelActivity) getActivity()).showBackFragment(otherIlluminationsFragment);
                                }
                            } else {
                                // While commissioning, nothing is saved through the managers; only
                                // commissioningProfile.hueType takes the typed name.
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("profile_light", light);
                                bundle.putParcelable("lmf_light", lmfLight);
                                bundle.putParcelable("selected_room", room);
                                bundle.putString("fixture_type", fixtureType);
                                bundle.putString("illumination_type", illuminationType);
                                bundle.putBoolean("prof_comm", profComm);
                                commissioningProfile.hueType = name;

                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);

                                OtherIlluminationsFragment otherIlluminationsFragment = new OtherIlluminationsFragment();
                                otherIlluminationsFragment.setArguments(bundle);
                                ((HotelActivity) getActivity()).showBackFragment(otherIlluminationsFragment);
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show();
                        }

                        // Done is consumed whether or not the name passed the check.
                        return true;
                    }

                    return false;
                }
            });
        }

        // Forwards every argument this screen was created with except prof_comm, and
        // opens AddRoomFragment with showFragment.
        addRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                bundle.putParcelable("selected_room", room);
                bundle.putBoolean("edit_room_name", editRoomName);
                bundle.putBoolean("edit_group_name", editGroupName);
                bundle.putParcelable("profile_light", light);
                bundle.putParcelable("lmf_light", lmfLight);
                bundle.putString("fixture_type", fixtureType);
                bundle.putString("illumination_type", illuminationType);
                bundle.putBoolean("edit_light_name", editLightName);
                bundle.putBoolean("back_to_control", backToControl);

                AddRoomFragment addRoomFragment = new AddRoomFragment();
                addRoomFragment.setArguments(bundle);

                //start the fragment
                ((HotelActivity) getActivity()).showFragment(addRoomFragment);
            }
        });

        // Saves for every mode: group name as with the keyboard, a selected room in location mode,
        // otherwise the typed light name.
        TextView confirmButton = (TextView) view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();

                if (editGroupName) {
                    String name = nameInput.getText().toString();
                    if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                        room.setRoomName(name);
                        Profile profile = LmfSDK.getInstance().getActiveProfile();
                        LmfRoomManager.getInstance().updateRoom(room);
                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);

                        bundle.putParcelable("selected_room", room);

                        ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                        controlGroupFragment.setArguments(bundle);

                        ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                        ((HotelActivity) getActivity()).showBackFragment(controlGroupFragment);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The text path runs when there is no room list (group or light-name mode) or
                    // no room was selected. In location mode the input is hidden and never filled
                    // here, so with no selection the empty-name check decides.
                    if (roomAdapter == null || roomAdapter.getSelectedRoom() == null) {
                        String name = String.valueOf(nameInput.getText());
                        if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                            // The toast appears before the save calls, so it shows even if one of
                            // them fails afterwards.
                            Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                            // Same split as the keyboard path: while commissioning, the name
                            // reaches only commissioningProfile.hueType below, and that only on the
                            // branch without backToControl.
                            if (!profComm){
                                light.setLightName(name);
                                Profile profile = LmfSDK.getInstance().getActiveProfile();
                                LmfBridgeManager.getInstance().updateProfileLight(light);
                                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                            }

                            // backToControl is checked after saving, so both branches leave the
                            // light renamed outside commissioning.
                            if (backToControl) {

                                Bundle bundle2 = new Bundle();
                                bundle2.putString("light_id", light.identifier + "@" + light.getBridgeMac().toLowerCase());
                                bundle2.putInt("fixture_type", light.fixtureType);
                                bundle2.putInt("illumination_type", light.illuminationType);
                                bundle2.putString("bridge_mac", light.getBridgeMac().toLowerCase());
                                bundle2.putParcelable("profile_light", light);
                                bundle2.putParcelable("selected_room", room);

                                ControlLightFragment controlLightFragment = new ControlLightFragment();
                                controlLightFragment.setArguments(bundle2);

                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                                ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                            } else {
                                // The outer bundle is filled here because this branch has no other
                                // use for it; the backToControl branch builds bundle2 instead.
                                bundle.putParcelable("profile_light", light);
                                bundle.putParcelable("lmf_light", lmfLight);
                                bundle.putParcelable("selected_room", room);
                                bundle.putString("fixture_type", fixtureType);
                                bundle.putString("illumination_type", illuminationType);
                                // only set while commissioning a profile
                                if (commissioningProfile != null) {
                                    commissioningProfile.hueType = name;
                                }
                                bundle.putBoolean("prof_comm", profComm);

                                OtherIlluminationsFragment otherIlluminationsFragment = new OtherIlluminationsFragment();
                                otherIlluminationsFragment.setArguments(bundle);

                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                                ((HotelActivity) getActivity()).showBackFragment(otherIlluminationsFragment);
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Location save: the selected room replaces the room field, so every
                        // bundle below passes on the newly chosen room.
                        Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                        room = roomAdapter.getSelectedRoom();

                        //  removing the light from its current room scene
                        LmfSDK.getInstance().removeLightFromScenesForRoom(light, LmfRoomManager.getInstance().getRoomByIdentifier(light.getRoomIdentifier()));

                        // Scenes are cleared using the light's old room identifier, so that call
                        // has to run before setRoom replaces the identifier.
                        light.setRoom(room.getRoomIdentifier());
                        Profile profile = LmfSDK.getInstance().getActiveProfile();
                        // The room manager is updated with the new room, and the active profile is
                        // stored afterwards.
                        LmfRoomManager.getInstance().updateRoom(room);
                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);

                        if (backToControl) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("light_id", light.identifier + "@" + light.getBridgeMac().toLowerCase());
                            bundle2.putInt("fixture_type", light.fixtureType);
                            bundle2.putInt("illumination_type", light.illuminationType);
                            bundle2.putString("bridge_mac", light.getBridgeMac().toLowerCase());
                            bundle2.putParcelable("profile_light", light);
                            bundle2.putParcelable("selected_room", room);

                            ControlLightFragment controlLightFragment = new ControlLightFragment();
                            controlLightFragment.setArguments(bundle2);

                            //start the fragment
                            ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                            ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                        } else {
                            // prof_comm is not added in this branch, unlike the text-name branch
                            // above.
                            bundle.putParcelable("profile_light", light);
                            bundle.putParcelable("lmf_light", lmfLight);
                            bundle.putParcelable("selected_room", room);
                            bundle.putString("fixture_type", fixtureType);
                            bundle.putString("illumination_type", illuminationType);

                            OtherIlluminationsFragment otherIlluminationsFragment = new OtherIlluminationsFragment();
                            otherIlluminationsFragment.setArguments(bundle);

                            //start the fragment
                            ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                            ((HotelActivity) getActivity()).showBackFragment(otherIlluminationsFragment);
                        }
                    }
                }
            }
        });

        // Called after this.container is assigned, since the swipe listener is attached to that
        // view.
        setupSwipeListener();
        return view;
    }

    /**
     * Focuses the input and asks for the soft keyboard each time the screen resumes; SHOW_IMPLICIT
     * marks the request as not coming from an explicit user action.
     */
    @Override
    public void onResume() {
        super.onResume();
        nameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Both ScreenContract flags answer false in every mode of this screen.
     */
    @Override
    public boolean isFullScreen() { return false; }

    @Override
    public boolean isNavigationVisible() {
        return false;
    }

    /**
     * Left swipes only run the base handler. A right swipe leaves the screen without applying
     * typed text: group mode goes through openNextScreen, and the other modes build the same
     * targets as the save paths.
     */
    private void setupSwipeListener() {
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();

                if (editGroupName) {
                    openNextScreen();
                    return;
                }

                if (backToControl) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("light_id", light.identifier + "@" + light.getBridgeMac().toLowerCase());
                    bundle2.putInt("fixture_type", light.fixtureType);
                    bundle2.putInt("illumination_type", light.illuminationType);
                    bundle2.putString("bridge_mac", light.getBridgeMac().toLowerCase());
                    bundle2.putParcelable("profile_light", light);
                    bundle2.putParcelable("selected_room", room);

                    ControlLightFragment controlLightFragment = new ControlLightFragment();
                    controlLightFragment.setArguments(bundle2);

                    //start the fragment
                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                    ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                } else {
                    Bundle bundle = new Bundle();
                    // While commissioning, only the two type strings and prof_comm are passed on,
                    // not the light or room.
                    if (!profComm){
                        // This light id keeps the bridge MAC's original case, whereas the
                        // ControlLightFragment bundles lower-case it; "00:AB" stays "00:AB" here.
                        bundle.putString("light_id", light.identifier + "@" + light.getBridgeMac());
                        bundle.putParcelable("profile_light", light);
                        bundle.putParcelable("lmf_light", lmfLight);
                        bundle.putParcelable("selected_room", room);
                    }
                    bundle.putString("fixture_type", fixtureType);
                    bundle.putString("illumination_type", illuminationType);
                    bundle.putBoolean("prof_comm", profComm);

                    OtherIlluminationsFragment otherIlluminationsFragment = new OtherIlluminationsFragment();
                    otherIlluminationsFragment.setArguments(bundle);

                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                    ((HotelActivity) getActivity()).showBackFragment(otherIlluminationsFragment);
                }
            }

            // The base listener's return value decides whether the touch is consumed.
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return super.onTouch(v, e);
            }
        });
    }

    /**
     * In location mode the active profile is stored before leaving; the selected room is not
     * applied here. In group mode backToControl is always false, so control goes to
     * ControlGroupFragment.
     */
    @Override
    public void openNextScreen() {
        if (editRoomName && !editGroupName) {
            Profile profile = LmfSDK.getInstance().getActiveProfile();
            LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
        }
        if (backToControl) {

            Bundle bundle2 = new Bundle();
            bundle2.putString("light_id", light.identifier + "@" + light.getBridgeMac().toLowerCase());
            bundle2.putInt("fixture_type", light.fixtureType);
            bundle2.putInt("illumination_type", light.illuminationType);
            bundle2.putString("bridge_mac", light.getBridgeMac().toLowerCase());
            bundle2.putParcelable("profile_light", light);
            bundle2.putParcelable("selected_room", room);

            ControlLightFragment controlLightFragment = new ControlLightFragment();
            controlLightFragment.setArguments(bundle2);

            //start the fragment
            ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
            ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
        } else {
            Bundle bundle = new Bundle();

            if (editGroupName) {
                bundle.putParcelable("selected_room", room);

                ControlGroupFragment controlGroupFragment = new ControlGroupFragment();
                controlGroupFragment.setArguments(bundle);

                //start the fragment
                ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                ((HotelActivity) getActivity()).showBackFragment(controlGroupFragment);

            } else {
                // Outside commissioning the light, lmf light, room and an unlowered light id are
                // passed on; while commissioning, only the type strings and the flag.
                if (!profComm){
                    bundle.putParcelable("selected_room", room);
                    bundle.putString("light_id", light.identifier + "@" + light.getBridgeMac());
                    bundle.putParcelable("profile_light", light);
                    bundle.putParcelable("lmf_light", lmfLight);
                }
                bundle.putString("fixture_type", fixtureType);
                bundle.putString("illumination_type", illuminationType);
                bundle.putBoolean("prof_comm", profComm);

                OtherIlluminationsFragment otherIlluminationsFragment = new OtherIlluminationsFragment();
                otherIlluminationsFragment.setArguments(bundle);

                //start the fragment
                ((HotelActivity) getActivity()).hideSoftKeyboard(nameInput);
                ((HotelActivity) getActivity()).showBackFragment(otherIlluminationsFragment);
            }
        }
    }

    /**
     * Returns a fixed tag that is the same for all three modes.
     */
    @Override
    public String getFragmentTag() {
        return "EditNameFragment";
    }
}
