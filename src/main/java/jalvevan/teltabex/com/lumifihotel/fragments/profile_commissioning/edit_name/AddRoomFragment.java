/*
 * Screen for choosing the room that the current commissioning step applies to. It reads its
 * options from the fragment arguments and builds the list from the activity's commissioning model:
 * commissioned room names come first, then stored names, with defaults added if none are stored.
 * The user taps a name or types a new one; pressing done on a new name adds it to the model's name
 * list, rebuilds the list and taps that name in code. Next accepts only names shown in the list,
 * sets a room entry with an id as the model's selected room, copies the id into the settings and
 * opens the illumination screen.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.LabelListAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.illumination.OtherIlluminationsFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class AddRoomFragment extends Fragment implements ScreenContract {
    private EditText roomNameEdit;
    private RelativeLayout actionBar;
    private ListView roomList;
    /**
     * Arguments read in onCreate; of these, only fixtureType, illuminationType and addLightsFlag
     * are used later, forwarded to the next screen.
     */
    ProfileRoom selectedRoom;
    boolean editGroupName;
    boolean editRoomName;
    boolean editLightName;

    /**
     * Text view of the highlighted row; it stays null until the first tap, which is also when the
     * Next button text turns white.
     */
    TextView selectedItem = null;

    private View placeholderView = null;
    private int selectedPosition = -1;
    LabelListAdapter roomAdapter;
    View backButton;
    ProfileLight profileLight;
    LmfLight lmfLight;
    String fixtureType, illuminationType;
    boolean backToControl;

    /**
     * Stays false when the ADD_LIGHTS_FRAGMENT argument is missing; it is forwarded under that
     * same key.
     */
    boolean addLightsFlag = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // Any exception while these arguments are read is caught and ignored, so fields not yet
        // read keep their default values.
        try {
            selectedRoom = getArguments().getParcelable("selected_room");
            editGroupName = getArguments().getBoolean("edit_group_name");
            editRoomName = getArguments().getBoolean("edit_room_name");
            profileLight = getArguments().getParcelable("profile_light");
            lmfLight = getArguments().getParcelable("lmf_light");
            fixtureType = getArguments().getString("fixture_type");
            illuminationType = getArguments().getString("illumination_type");
            editLightName = getArguments().getBoolean("edit_light_name");
            backToControl = getArguments().getBoolean("back_to_control");
        } catch (Exception exp) {
        }
        addLightsFlag = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_profile_room_normal_layout, container, false);
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // Action bar height is 7.75% of the activity's screen height: 1920 px gives 148.8, cut to
        // 148 by the int cast.
        actionBar.getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBar.requestLayout();
        roomNameEdit = (EditText) view.findViewById(R.id.room_name);
        backButton = view.findViewById(R.id.back_button);
        roomList = (ListView) view.findViewById(R.id.all_rooms);
        // The list is filled before the listeners are attached and needs the roomList view found
        // just above.
        refreshRoomList();
        final TextView nextButton = (TextView) view.findViewById(R.id.next_button);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                final TextView view1 = (TextView) view.findViewById(R.id.item);
                // The highlight moves from the old row to the tapped row; only the first selection
                // turns the Next text white. In both cases the row text goes into the edit field,
                // which Next reads.
                if (selectedItem != null) {
                    selectedItem.setBackgroundColor(getResources().getColor(R.color.transparent_color));
                    view1.setBackgroundColor(getResources().getColor(R.color.selected_background));
                    selectedItem = view1;
                } else {
                    view1.setBackgroundColor(getResources().getColor(R.color.selected_background));
                    selectedItem = view1;
                    nextButton.setTextColor(getResources().getColor(R.color.white_text));
                }
                roomNameEdit.setText(view1.getText().toString());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next reads the field, not the highlight, so typed text must still match a listed
                // name exactly, letter case included.
                String roomName = roomNameEdit.getText().toString();
                if (roomName != null && !roomName.isEmpty()) {
                    // only names shown in the list are accepted
                    boolean validName = false;
                    for (int i = 0; i < roomAdapter.getItems().length; i++) {
                        if (roomName.equals(roomAdapter.getItems()[i])) {
                            validName = true;
                            break;
                        }
                    }

                    if (validName == false) {
                        Toast.makeText(getActivity().getApplicationContext(), "Please choose a valid room!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first commissioned room with the same name is reused and gets a
                    // 9-character random id if it had none, so both branches give the selected
                    // room a non-empty id.
                    boolean roomExists = false;
                    for (RoomEntry roomEntry : ((HotelActivity) getActivity()).getCommissioningModel().getRoomEntries()) {
                        if (roomEntry.roomName.equals(roomName)) {
                            if(roomEntry.roomId==null||roomEntry.roomId.isEmpty()){
                                roomEntry.roomId=CommonUtils.randomAlphanumeric(9);
                            }
                            ((HotelActivity) getActivity()).getCommissioningModel().setSelectedRoom(roomEntry);
                            roomExists = true;
                            break;
                        }
                    }
                    // A new entry is only set as selected here; it is not added to the model's
                    // room entries.
                    if (roomExists == false) {
                        RoomEntry roomEntry = new RoomEntry();
                        roomEntry.roomId=CommonUtils.randomAlphanumeric(9);
                        roomEntry.roomName = roomName;
                        ((HotelActivity) getActivity()).getCommissioningModel().setSelectedRoom(roomEntry);
                    }

                    ((HotelActivity) getActivity()).getCommissioningModel().getSettings().hueName = ((HotelActivity) getActivity()).getCommissioningModel().getSelectedRoom().roomId;

                    // The illumination screen gets the commissioning flag, the fixture and
                    // illumination types, and addLightsFlag under ADD_LIGHTS_FRAGMENT.
                    Bundle arguments = new Bundle();
                    Fragment fragment = new OtherIlluminationsFragment();
                    arguments.putBoolean("prof_comm",true);
                    arguments.putBoolean("ADD_LIGHTS_FRAGMENT",false);
                    arguments.putString("fixture_type", fixtureType);
                    arguments.putString("illumination_type", illuminationType);
                    arguments.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFlag);
                    fragment.setArguments(arguments);
                    ((HotelActivity) getActivity()).showFragment(fragment);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        roomNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is handled and consumed by returning true; other actions
                // return false, so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String roomName = roomNameEdit.getText().toString();
                    if (roomName != null && !roomName.isEmpty()) {
                        boolean roomNameExists = false;
                        // A typed name already in the list is rejected with a toast and the field
                        // is cleared instead of the name being selected.
                        for (int i = 0; i < roomAdapter.getItems().length; i++) {
                            if (roomAdapter.getItems()[i].equals(roomName)) {
                                roomNameExists = true;
                                Toast.makeText(getActivity(), "A room with this name already exists!", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        if (roomNameExists == true) {
                            roomNameEdit.setText("");
                        } else {
                            ((HotelActivity) getActivity()).getCommissioningModel().getLightNames().add(0, roomName);
                            refreshRoomList();
                            ((HotelActivity) getActivity()).hideSoftKeyboard(roomNameEdit);
                            // After the rebuild, the new name's position is looked up and the
                            // click listener is run with a freshly built row view, which copies
                            // the name into the field and sets selectedItem.
                            int position = roomAdapter.indexOfItem(roomName);
                            roomList.performItemClick(roomAdapter.getView(position, null, null), position, roomAdapter.getItemId(position));
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNextScreen();
            }
        });
        return view;
    }

    /**
     * Builds a new adapter on every call, so any earlier highlight from the old adapter is not
     * carried over.
     */
    private void refreshRoomList() {
        ArrayList<RoomEntry> commissionedRoomList = ((HotelActivity) getActivity()).getCommissioningModel().getRoomEntries();
        ArrayList<String> roomsList = ((HotelActivity) getActivity()).getCommissioningModel().getLightNames();
        // A missing name list is replaced by eight default names, which are stored back in the
        // model so later calls and added names use the same list.
        if (roomsList == null) {
            String[] rooms = {"LIVING ROOM", "BED ROOM", "DINING ROOM", "KIDS ROOM", "KITCHEN", "BATHROOM", "CORRIDOR", "GARDEN"};
            roomsList = new ArrayList<String>(Arrays.asList(rooms));
            ((HotelActivity) getActivity()).getCommissioningModel().setLightNames(roomsList);
        }
        // commissioned rooms first, then the remaining known names, without duplicates
        Set<String> mergeSet = new LinkedHashSet<>();
        if (commissionedRoomList.size() > 0) {
            for (RoomEntry entry : commissionedRoomList) {
                RoomEntry localRoomEntry = new RoomEntry();
                localRoomEntry.roomId = entry.roomId;
                localRoomEntry.roomName = entry.roomName;
                mergeSet.add(entry.roomName);
            }
        }
        // Insertion order is kept and repeats are dropped: a commissioned KITCHEN with stored
        // names LIVING ROOM and KITCHEN gives KITCHEN, LIVING ROOM.
        mergeSet.addAll(roomsList);
        int size = mergeSet.size();
        ArrayList arrayList = new ArrayList<>(mergeSet);
        // The merged names are copied into a String array, the form the adapter is given.
        String[] rooms = new String[size];
        for (int i = 0; i < rooms.length; i++) {
            rooms[i] = (String) arrayList.get(i);
        }
        roomAdapter = new LabelListAdapter(getActivity(), R.layout.listview_itm, rooms);
        roomList.setAdapter(roomAdapter);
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
        return "AddRoomFragment";
    }

    /**
     * Used by the Back button: it opens the illumination screen with the same arguments as Next
     * but leaves the selected room and settings unchanged.
     */
    @Override
    public void openNextScreen() {
        Bundle arguments = new Bundle();
        Fragment fragment = new OtherIlluminationsFragment();
        arguments.putBoolean("prof_comm",true);
        arguments.putBoolean("ADD_LIGHTS_FRAGMENT",false);
        arguments.putString("fixture_type", fixtureType);
        arguments.putString("illumination_type", illuminationType);
        arguments.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFlag);
        fragment.setArguments(arguments);
        ((HotelActivity) getActivity()).showFragment(fragment);
    }
}
