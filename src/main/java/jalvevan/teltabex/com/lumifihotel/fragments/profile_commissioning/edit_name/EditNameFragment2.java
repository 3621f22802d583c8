/*
 * Shows one editing screen that works in three modes, chosen by boolean arguments read in
 * onCreate: renaming a group (a ProfileRoom), moving a light to a room picked from a list, or
 * renaming a light. A renamed light is either an existing ProfileLight or the LightDetails held by
 * the host activity's commissioning model. A change is committed by the keyboard's Done action or
 * by the confirm button. A commit writes the change through the SDK managers, stores the active
 * profile (commissioning edits are not stored), hides the keyboard and replaces this screen
 * through HotelActivity.showBackFragment. The next screen is the group control screen, the light
 * control screen when back_to_control is set, or the other-illuminations screen. A right swipe and
 * openNextScreen leave by the same routes without applying the typed name, and every listener
 * reads the fields filled in onCreate.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name;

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

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.RoomListAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.AddRoomFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ControlGroupFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ControlLightFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.CommissioningState;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.LightDetails;
import jalvevan.teltabex.com.lumifihotel.tools.SwipeTouchListener;

import java.util.ArrayList;

/**
 * Implements ScreenContract, so the host activity, which receives this instance through
 * setCurrentFragment, can read its layout flags and call openNextScreen.
 */
public class EditNameFragment2 extends Fragment implements ScreenContract {
    /**
     * fixtureType and illuminationType are kept as strings only to be handed on to
     * OtherIlluminationsFragment. When edit_group_name is true they are never read, so fixtureType
     * stays null and illuminationType stays "".
     */
    String fixtureType;
    String illuminationType = "";
    /**
     * The light being renamed or moved. It stays null in group mode and is not used there.
     */
    ProfileLight profileLight;
    LmfLight lmfLight;
    ProfileRoom selectedRoom;
    private RelativeLayout actionBar;
    EditText nameEditText;
    TextView titleView;
    LinearLayout container;
    /**
     * Together with editGroupName this picks the mode: both true renames a group, editRoomName
     * alone moves a light to another room, and editRoomName false renames a light.
     */
    boolean editRoomName;
    /**
     * When true, the light modes leave for ControlLightFragment, built from profileLight, instead
     * of going forward to OtherIlluminationsFragment. The swipe and openNextScreen exits test it
     * before any mode. It is only read outside group mode, so it is false there.
     */
    boolean backToControl = false;
    boolean editGroupName;
    boolean editLightName;
    /**
     * When true, the light-name mode edits the commissioning model's LightDetails rather than
     * profileLight, and nothing is written to the SDK or stored in the profile.
     */
    public boolean profComm = false;
    /**
     * commissionItem and commissionModel are assigned only in the light-name branch of
     * onCreateView when profComm is set, and stay null otherwise.
     */
    LightDetails commissionItem;
    CommissioningState commissionModel;

    /**
     * Created only in the relocation mode. The confirm button uses a non-null adapter with a
     * picked row to tell relocation apart from a rename.
     */
    private RoomListAdapter roomAdapter;

    /**
     * Read from the arguments and passed through unchanged to OtherIlluminationsFragment; this
     * screen does not act on it.
     */
    boolean addLightsFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // The fragment must be created with arguments: every read below calls getArguments()
        // directly.
        addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT",false);
        selectedRoom = (ProfileRoom) getArguments().getParcelable("selected_room");
        profComm = getArguments().getBoolean("prof_comm", false);
        editGroupName = getArguments().getBoolean("edit_group_name", false);
        editRoomName = getArguments().getBoolean("edit_room_name", false);
        // The light-related keys are read only outside group mode, because a group rename carries
        // no light.
        if (!editGroupName) {
            profileLight = getArguments().getParcelable("profile_light");
            editLightName = getArguments().getBoolean("edit_light_name", false);
            lmfLight = getArguments().getParcelable("lmf_light");
            backToControl = getArguments().getBoolean("back_to_control", false);
            fixtureType = getArguments().getString("fixture_type", "");
            illuminationType = getArguments().getString("illumination_type", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_edit_name_normal, container, false);
        actionBar = (RelativeLayout)root.findViewById(R.id.actionbar);
        // The action bar is sized from the screen height, not from the layout. For example, a
        // screenHeight of 1920 gives (int)(1920 * 0.0775) = 148 px.
        actionBar.getLayoutParams().height = (int)(HotelActivity.screenHeight * .0775f);
        actionBar.requestLayout();

        // The text size is the larger of 18dp converted to pixels and 4.95% of the screen height.
        // For example, with screenHeight 1920 and density 3.0, minSize is 95 and 18dp is 54 px, so
        // 95 px is used.
        int minSize = (int)(HotelActivity.screenHeight*.0495f);
        // container here is the parent ViewGroup passed in, not the field of the same name. It is
        // only used to reach the display metrics.
        int fontSize = (int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,container.getContext().getResources().getDisplayMetrics());
        fontSize = fontSize > minSize ? fontSize : minSize;
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        ImageView logo = (ImageView)root.findViewById(R.id.logo_edit_name);
        // The logo is replaced only when the activity holds a bitmap; otherwise the image set in
        // the layout remains.
        if(HotelActivity.logoBitmap != null)
        logo.setImageBitmap(HotelActivity.logoBitmap);
        this.container = (LinearLayout) root.findViewById(R.id.container);
        nameEditText = (EditText) root.findViewById(R.id.editText);
        titleView = (TextView) root.findViewById(R.id.textView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
        nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
        final ImageView addRoomBtn = (ImageView) root.findViewById(R.id.add_room_button);

        // editRoomName splits the light-name mode from the two modes below. Inside it,
        // editGroupName picks group rename over light relocation.
        if (editRoomName) {
            if (editGroupName) {
                titleView.setText("Edit Group Name");
                nameEditText.setVisibility(View.VISIBLE);
                // The field starts with the group's current name, so pressing Done unchanged
                // stores the same name again.
                nameEditText.setText(selectedRoom.getRoomName());

                nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the Done action commits. Other actions return false so their
                        // default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String name = nameEditText.getText().toString();
                            // Only an exactly empty string is rejected, so a name of only spaces
                            // such as "  " is accepted and stored.
                            if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                                Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                                // The room object is renamed first, then handed to
                                // LmfRoomManager.updateRoom, and only then is the active profile
                                // stored, so the stored profile is written after the room update.
                                selectedRoom.setRoomName(name);
                                Profile profile = LmfSDK.getInstance().getActiveProfile();
                                LmfRoomManager.getInstance().updateRoom(selectedRoom);
                                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                                Bundle arguments = new Bundle();
                                if (editGroupName) {
                                    arguments.putParcelable("selected_room", selectedRoom);
                                    ControlGroupFragment controlFragment = new ControlGroupFragment();
                                    controlFragment.setArguments(arguments);
                                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                                    ((HotelActivity) getActivity()).showBackFragment(controlFragment);
                                }
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                            }
                            // Done is consumed even when the name is rejected, so the default Done
                            // handling does not run and the user can correct the text.
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                titleView.setText("Edit Light Location");
                // Relocation uses no free text: the edit field is hidden and the room list below
                // takes its place.
                nameEditText.setVisibility(View.GONE);
                ListView listView = (ListView) root.findViewById(R.id.room_list);
                listView.setVisibility(View.VISIBLE);
                ArrayList<ProfileRoom> roomList = new ArrayList<>();
                // roomList is a new ArrayList, so the removal below changes only this copy, not
                // the collection returned by getRooms.
                roomList.addAll(LmfRoomManager.getInstance().getRooms());

                // The first room is not offered as a location
                roomList.remove(0);

                // The adapter remembers which row was picked. The confirm button reads that pick
                // through getSelectedRoom().
                roomAdapter = new RoomListAdapter(getActivity(),
                        R.layout.edit_name_item, roomList);
                listView.setAdapter(roomAdapter);
            }
        } else {
            nameEditText.setVisibility(View.VISIBLE);
            // Light renaming shows only the edit field; the title and the add-room button are
            // hidden.
            titleView.setVisibility(View.GONE);
            addRoomBtn.setVisibility(View.GONE);
            if (!profComm) {
                // Outside commissioning the field starts with the light's current name.
                nameEditText.setText(profileLight.getLightName());
            } else {
                commissionModel = ((HotelActivity) getActivity()).getCommissioningModel();
                commissionItem = commissionModel.getSettings();
                // In commissioning the editable name is the hueType field of the model's settings.
                String name = commissionItem.hueType;
                nameEditText.setText(name);
            }
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // String.valueOf turns the editor's text into a String; the same emptiness
                        // rule as above follows.
                        String name = String.valueOf(nameEditText.getText());
                        if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                            // The direct path renames profileLight, pushes it to
                            // LmfBridgeManager.updateProfileLight, and then stores the active
                            // profile.
                            if (!profComm) {
                                Toast.makeText(getActivity().getApplicationContext(), "Light name was changed", Toast.LENGTH_SHORT).show();
                                profileLight.setLightName(name);
                                Profile profile = LmfSDK.getInstance().getActiveProfile();
                                LmfBridgeManager.getInstance().updateProfileLight(profileLight);
                                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                                if (backToControl) {
                                    Bundle arguments = new Bundle();
                                    // The control screen identifies the light as identifier, "@",
                                    // then the bridge MAC in lower case. For example, identifier 7
                                    // and MAC "AA:BB" give "7@aa:bb".
                                    arguments.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase());
                                    // ControlLightFragment receives fixture and illumination types
                                    // as ints taken from profileLight. OtherIlluminationsFragment
                                    // instead gets the string copies read from this screen's
                                    // arguments.
                                    arguments.putInt("fixture_type", profileLight.fixtureType);
                                    arguments.putInt("illumination_type", profileLight.illuminationType);
                                    arguments.putString("bridge_mac", profileLight.getBridgeMac().toLowerCase());
                                    arguments.putParcelable("profile_light", profileLight);
                                    arguments.putParcelable("selected_room", selectedRoom);
                                    ControlLightFragment controlLightFragment = new ControlLightFragment();
                                    controlLightFragment.setArguments(arguments);
                                    ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                                } else {
                                    // Going forward hands on the same light, room, type strings
                                    // and flags this screen received, so the next screen continues
                                    // the same flow.
                                    Bundle arguments = new Bundle();
                                    arguments.putParcelable("profile_light", profileLight);
                                    arguments.putParcelable("lmf_light", lmfLight);
                                    arguments.putParcelable("selected_room", selectedRoom);
                                    arguments.putString("fixture_type", fixtureType);
                                    arguments.putString("illumination_type", illuminationType);
                                    arguments.putBoolean("prof_comm", profComm);
                                    arguments.putBoolean("ADD_LIGHTS_FRAGMENT",addLightsFragment);
                                    OtherIlluminationsFragment nextFragment = new OtherIlluminationsFragment();
                                    nextFragment.setArguments(arguments);
                                    ((HotelActivity) getActivity()).showBackFragment(nextFragment);
                                }
                            } else {
                                // Commissioning path: no SDK call and no profile store. The new
                                // name goes only into commissionItem, not into the arguments
                                // bundle.
                                Bundle arguments = new Bundle();
                                arguments.putParcelable("profile_light", profileLight);
                                arguments.putParcelable("lmf_light", lmfLight);
                                arguments.putParcelable("selected_room", selectedRoom);
                                arguments.putString("fixture_type", fixtureType);
                                arguments.putString("illumination_type", illuminationType);
                                arguments.putBoolean("prof_comm", profComm);
                                arguments.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                                // The next screen sees the new name only through this LightDetails
                                // object, which came from the activity's commissioning model.
                                commissionItem.hueType = name;
                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                                OtherIlluminationsFragment nextFragment = new OtherIlluminationsFragment();
                                nextFragment.setArguments(arguments);
                                ((HotelActivity) getActivity()).showBackFragment(nextFragment);
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show();
                        }
                        // As in group mode, Done is consumed whether or not the name was accepted.
                        return true;
                    }
                    return false;
                }
            });
        }

        // AddRoomFragment is opened with showFragment. It receives this screen's own arguments
        // but not "prof_comm" or "ADD_LIGHTS_FRAGMENT".
        addRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putParcelable("selected_room", selectedRoom);
                arguments.putBoolean("edit_room_name", editRoomName);
                arguments.putBoolean("edit_group_name", editGroupName);
                arguments.putParcelable("profile_light", profileLight);
                arguments.putParcelable("lmf_light", lmfLight);
                arguments.putString("fixture_type", fixtureType);
                arguments.putString("illumination_type", illuminationType);
                arguments.putBoolean("edit_light_name", editLightName);
                arguments.putBoolean("back_to_control", backToControl);
                AddRoomFragment controlLightFragment = new AddRoomFragment();
                controlLightFragment.setArguments(arguments);
                ((HotelActivity) getActivity()).showFragment(controlLightFragment);
            }
        });

        TextView confirmBtn = (TextView) root.findViewById(R.id.confirm_button);
        // The confirm button handles all three modes: group rename first, then relocation when a
        // room is picked, and light renaming otherwise.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                // Group mode repeats the Done-action logic: validate, rename the room, update it,
                // store the profile, then return to ControlGroupFragment.
                if (editGroupName) {
                    String name = nameEditText.getText().toString();
                    if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                        selectedRoom.setRoomName(name);
                        Profile profile = LmfSDK.getInstance().getActiveProfile();
                        LmfRoomManager.getInstance().updateRoom(selectedRoom);
                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                        arguments.putParcelable("selected_room", selectedRoom);
                        ControlGroupFragment controlFragment = new ControlGroupFragment();
                        controlFragment.setArguments(arguments);
                        ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                        ((HotelActivity) getActivity()).showBackFragment(controlFragment);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // If there is no adapter, or no row has been picked yet, control falls to the
                    // light-name branch below.
                    if (roomAdapter != null && roomAdapter.getSelectedRoom() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                        selectedRoom = roomAdapter.getSelectedRoom();
                        // The light is taken out of the scenes of its current room, found through
                        // its own room identifier, before setRoom changes that identifier. In the
                        // other order the lookup would return the destination room.
                        LmfSDK.getInstance().removeLightFromScenesForRoom(profileLight, LmfRoomManager.getInstance().getRoomByIdentifier(profileLight.getRoomIdentifier()));
                        profileLight.setRoom(selectedRoom.getRoomIdentifier());
                        Profile profile = LmfSDK.getInstance().getActiveProfile();
                        // updateRoom is given the destination room, the one picked in the list,
                        // not the room the light left.
                        LmfRoomManager.getInstance().updateRoom(selectedRoom);
                        LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                        // After a move the exits match the rename path: back to light control when
                        // backToControl is set, otherwise forward to OtherIlluminationsFragment.
                        if (backToControl) {
                            Bundle arguments1 = new Bundle();
                            arguments1.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase());
                            arguments1.putInt("fixture_type", profileLight.fixtureType);
                            arguments1.putInt("illumination_type", profileLight.illuminationType);
                            arguments1.putString("bridge_mac", profileLight.getBridgeMac().toLowerCase());
                            arguments1.putParcelable("profile_light", profileLight);
                            arguments1.putParcelable("selected_room", selectedRoom);
                            ControlLightFragment controlLightFragment = new ControlLightFragment();
                            controlLightFragment.setArguments(arguments1);
                            ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                            ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                        } else {
                            arguments.putParcelable("profile_light", profileLight);
                            arguments.putParcelable("lmf_light", lmfLight);
                            arguments.putParcelable("selected_room", selectedRoom);
                            arguments.putString("fixture_type", fixtureType);
                            arguments.putString("illumination_type", illuminationType);
                            arguments.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                            arguments.putBoolean("prof_comm", profComm);
                            OtherIlluminationsFragment nextFragment = new OtherIlluminationsFragment();
                            nextFragment.setArguments(arguments);
                            ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                            ((HotelActivity) getActivity()).showBackFragment(nextFragment);
                        }
                    } else {
                        String name = String.valueOf(nameEditText.getText());
                        if (!name.equalsIgnoreCase("") && name != null && !name.isEmpty()) {
                            Toast.makeText(getActivity().getApplicationContext(), "Name was successfully changed", Toast.LENGTH_SHORT).show();
                            // Only outside commissioning is the light renamed and the profile
                            // stored. In commissioning the name is written to commissionItem
                            // further down, in the forward branch.
                            if (!profComm) {
                                profileLight.setLightName(name);
                                Profile profile = LmfSDK.getInstance().getActiveProfile();
                                LmfBridgeManager.getInstance().updateProfileLight(profileLight);
                                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
                            }
                            // Both the direct and the commissioning rename leave through the same
                            // two destinations chosen by backToControl.
                            if (backToControl) {
                                Bundle arguments1 = new Bundle();
                                arguments1.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase());
                                arguments1.putInt("fixture_type", profileLight.fixtureType);
                                arguments1.putInt("illumination_type", profileLight.illuminationType);
                                arguments1.putString("bridge_mac", profileLight.getBridgeMac().toLowerCase());
                                arguments1.putParcelable("profile_light", profileLight);
                                arguments1.putParcelable("selected_room", selectedRoom);
                                ControlLightFragment controlLightFragment = new ControlLightFragment();
                                controlLightFragment.setArguments(arguments1);
                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                                ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                            } else {
                                arguments.putParcelable("profile_light", profileLight);
                                arguments.putParcelable("lmf_light", lmfLight);
                                arguments.putParcelable("selected_room", selectedRoom);
                                arguments.putString("fixture_type", fixtureType);
                                arguments.putString("illumination_type", illuminationType);
                                arguments.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                                // commissionItem is non-null only when profComm was set in
                                // onCreateView, which is what this check matches.
                                if (profComm) {
                                    commissionItem.hueType = name;
                                }
                                arguments.putBoolean("prof_comm", profComm);
                                OtherIlluminationsFragment nextFragment = new OtherIlluminationsFragment();
                                nextFragment.setArguments(arguments);
                                ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                                ((HotelActivity) getActivity()).showBackFragment(nextFragment);
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        setupTouchListener();
        return root;
    }

    /**
     * Attaches the swipe detector to the screen's container layout. It must run after onCreateView
     * has assigned the container field.
     */
    private void setupTouchListener() {
        container.setOnTouchListener(new SwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                // A left swipe does nothing beyond the base detector's own handling.
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                // A right swipe leaves the screen without validating, applying or storing the
                // typed name or the picked room.
                super.onSwipeRight();

                // The checks run in this order: light control when backToControl is set, then
                // group control in group mode, and otherwise the other-illuminations screen.
                if (backToControl) {
                    Bundle arguments2 = new Bundle();
                    arguments2.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase());
                    arguments2.putInt("fixture_type", profileLight.fixtureType);
                    arguments2.putInt("illumination_type", profileLight.illuminationType);
                    arguments2.putString("bridge_mac", profileLight.getBridgeMac().toLowerCase());
                    arguments2.putParcelable("profile_light", profileLight);
                    arguments2.putParcelable("selected_room", selectedRoom);
                    ControlLightFragment controlLightFragment = new ControlLightFragment();
                    controlLightFragment.setArguments(arguments2);
                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                    ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
                } else if (editGroupName) {
                    Bundle arguments2 = new Bundle();
                    arguments2.putParcelable("selected_room", selectedRoom);
                    ControlGroupFragment controlFragment = new ControlGroupFragment();
                    controlFragment.setArguments(arguments2);
                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                    ((HotelActivity) getActivity()).showBackFragment(controlFragment);
                } else {
                    Bundle arguments2 = new Bundle();
                    // In commissioning the light, room and light_id entries are left out, and only
                    // the type strings and flags go to the next screen.
                    if (!profComm) {
                        arguments2.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
                        arguments2.putParcelable("profile_light", profileLight);
                        arguments2.putParcelable("lmf_light", lmfLight);
                        arguments2.putParcelable("selected_room", selectedRoom);
                    }
                    arguments2.putString("fixture_type", fixtureType);
                    arguments2.putString("illumination_type", illuminationType);
                    arguments2.putBoolean("prof_comm", profComm);
                    arguments2.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                    OtherIlluminationsFragment nextFragment = new OtherIlluminationsFragment();
                    nextFragment.setArguments(arguments2);
                    ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                    ((HotelActivity) getActivity()).showBackFragment(nextFragment);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passes each touch to SwipeTouchListener so it can detect the swipe and call the
                // callbacks above.
                return super.onTouch(v, event);
            }
        });
    }

    @Override
    public boolean isFullScreen() {
        // Reports to the host that this screen is not shown full screen.
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        // Reports that the host's navigation should be hidden on this screen.
        return false;
    }

    @Override
    public String getFragmentTag() {
        // The reported tag is a fixed string, not derived from the class name.
        return "EditNameFragment";
    }

    /**
     * Leaves the screen by the same three routes as the right swipe. The typed name is not applied
     * here.
     */
    @Override
    public void openNextScreen() {
        // In relocation mode the active profile is stored before leaving. The row picked in the
        // list is not applied to the light here.
        if (editRoomName && !editGroupName) {
            Profile profile = LmfSDK.getInstance().getActiveProfile();
            LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(), profile);
        }
        if (backToControl) {
            Bundle arguments2 = new Bundle();
            arguments2.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac().toLowerCase());
            arguments2.putInt("fixture_type", profileLight.fixtureType);
            arguments2.putInt("illumination_type", profileLight.illuminationType);
            arguments2.putString("bridge_mac", profileLight.getBridgeMac().toLowerCase());
            arguments2.putParcelable("profile_light", profileLight);
            arguments2.putParcelable("selected_room", selectedRoom);
            ControlLightFragment controlLightFragment = new ControlLightFragment();
            controlLightFragment.setArguments(arguments2);
            ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
            ((HotelActivity) getActivity()).showBackFragment(controlLightFragment);
        } else {
            Bundle arguments2 = new Bundle();
            if (editGroupName) {
                arguments2.putParcelable("selected_room", selectedRoom);
                ControlGroupFragment controlFragment = new ControlGroupFragment();
                controlFragment.setArguments(arguments2);
                ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                ((HotelActivity) getActivity()).showBackFragment(controlFragment);
            } else {
                // Same rule as the swipe: in commissioning no light, room or light_id entries are
                // sent forward.
                if (!profComm) {
                    arguments2.putParcelable("selected_room", selectedRoom);
                    arguments2.putString("light_id", profileLight.identifier + "@" + profileLight.getBridgeMac());
                    arguments2.putParcelable("profile_light", profileLight);
                    arguments2.putParcelable("lmf_light", lmfLight);
                }
                arguments2.putString("fixture_type", fixtureType);
                arguments2.putString("illumination_type", illuminationType);
                arguments2.putBoolean("prof_comm", profComm);
                arguments2.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                OtherIlluminationsFragment nextFragment = new OtherIlluminationsFragment();
                nextFragment.setArguments(arguments2);
                ((HotelActivity) getActivity()).hideSoftKeyboard(nameEditText);
                ((HotelActivity) getActivity()).showBackFragment(nextFragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen focuses the edit field and asks for
        // the keyboard again.
        nameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks the input method to show the keyboard without forcing it, so the
        // input method may decline.
        imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
