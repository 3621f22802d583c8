/*
 * Lets the user name a new room, either by typing or by picking one of eight preset labels, and
 * adds it to the activity's shared commissioning model. onCreate copies the launch arguments into
 * fields, and onCreateView builds the label list and the confirm handler. openNextScreen passes
 * those same fields on unchanged to an EditNameFragment. The confirm handler rejects an empty or
 * already used name; otherwise it appends a RoomEntry to the model's room list and opens
 * EditNameFragment set for room-name editing in profile commissioning mode. Registering with
 * HotelActivity in onCreate makes this the activity's current fragment.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.lighting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name.EditNameFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;
import jalvevan.teltabex.com.lumifihotel.tools.CommonUtils;

import java.util.ArrayList;

public class AddRoomFragment extends Fragment implements ScreenContract {

    ProfileRoom selectedRoom;
    boolean editGroupName;
    boolean editRoomName;
    boolean editLightName;
    boolean backToControl;
    ProfileLight profileLight;
    LmfLight lmfLight;
    String fixtureType;
    String illuminationType;

    private RelativeLayout actionBar;
    private EditText roomNameInput;
    private ListView roomList;

    /**
     * The row text last highlighted; null until the first pick, so the click handler only clears a
     * previous highlight once one exists.
     */
    TextView selectedItemView = null;
    private View emptyView = null;
    private int selectedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((HotelActivity)getActivity()).setCurrentFragment(this);
        // The fragment must be given an arguments Bundle; a key missing from it reads as false for
        // the booleans and null for the parcelables and strings. These values are only kept to be
        // passed on in openNextScreen.
        selectedRoom = getArguments().getParcelable("selected_room");
        editGroupName = getArguments().getBoolean("edit_group_name");
        editRoomName = getArguments().getBoolean("edit_room_name");
        profileLight = getArguments().getParcelable("profile_light");
        lmfLight = getArguments().getParcelable("lmf_light");
        fixtureType = getArguments().getString("fixture_type");
        illuminationType = getArguments().getString("illumination_type");
        editLightName = getArguments().getBoolean("edit_light_name");
        backToControl = getArguments().getBoolean("back_to_control");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_room_layout, container, false);
        actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
        // Sizes the action bar to 7.75% of the stored screen height, truncated by the int cast: a
        // 1920 pixel screen gives 148 pixels. requestLayout is needed for the changed height to
        // take effect.
        actionBar.getLayoutParams().height = (int) (0.0775f * HotelActivity.screenHeight);
        actionBar.requestLayout();
        roomNameInput = (EditText) view.findViewById(R.id.room_name);
        roomList = (ListView) view.findViewById(R.id.all_rooms);
        // The preset labels are only suggestions: picking one copies its text into the input,
        // which the user can still edit before confirming.
        String [] items = new String[] { "LIVING ROOM" , "BED ROOM", "DINING ROOM" , "KIDS ROOM" , "KITCHEN" ,
                "BATHROOM", "CORRIDOR" , "GARDEN"};
        LabelListAdapter arrayAdapter =  new LabelListAdapter(getActivity(), R.layout.listview_itm, items);
        roomList.setAdapter(arrayAdapter);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView item = (TextView) view.findViewById(R.id.item);
                // Moves the highlight: the previous row goes back to transparent and the tapped
                // row takes the selected colour, so selectedItemView always points at the single
                // marked row.
                if(selectedItemView != null) {
                    selectedItemView.setBackgroundColor(getResources().getColor(R.color.transparent_color));
                    item.setBackgroundColor(getResources().getColor(R.color.selected_background));
                    selectedItemView = item;
                } else {
                    item.setBackgroundColor(getResources().getColor(R.color.selected_background));
                    selectedItemView = item;
                }
                roomNameInput.setText(item.getText().toString());
            }
        });
        TextView confirmButton = (TextView) view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomEntry roomEntry = new RoomEntry();
                // Each confirmed room gets a fresh nine-character random alphanumeric id from
                // CommonUtils.
                roomEntry.roomId = CommonUtils.randomAlphanumeric(9);
                roomEntry.roomName = roomNameInput.getText().toString();
                if(roomEntry.roomName == null || roomEntry.roomName.isEmpty()) {
                    Toast.makeText(getActivity(), "Room name cannot be empty!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    ArrayList<RoomEntry> array = ((HotelActivity)getActivity()).getCommissioningModel().getRoomEntries();
                    // Names are compared with exact, case-sensitive equals, so "Kitchen" and
                    // "KITCHEN" count as different rooms. The first match shows a message and ends
                    // the handler before anything is added.
                    for(int i = 0; i < array.size(); i ++) {
                        if(array.get(i).roomName.equals(roomEntry.roomName)) {
                            Toast.makeText(getActivity(), "A room with this name was already added." +
                                    " \nPlease choose a different name!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Only reached when the name is non-empty and not yet used; the entry is
                    // appended to the list obtained from the commissioning model.
                    array.add(roomEntry);
                }

                // Unlike openNextScreen, this path passes only fixed flags and none of the room or
                // light fields read in onCreate.
                EditNameFragment editNameFragment = new EditNameFragment();
                Bundle args = new Bundle();
                args.putBoolean("edit_light_name", false);
                args.putBoolean("edit_room_name", true);
                args.putBoolean("edit_group_name", false);
                args.putBoolean("prof_comm", true);
                editNameFragment.setArguments(args);

                ((HotelActivity)getActivity()).showBackFragment(editNameFragment);
            }
        });
        return view;
    }

    @Override
    public void openNextScreen() {
        // Forwards every value read in onCreate under the same keys, so the next EditNameFragment
        // is opened in the same edit mode this screen was given.
        Bundle args = new Bundle();
        args.putParcelable("selected_room", selectedRoom);
        args.putBoolean("edit_room_name", editRoomName);
        args.putBoolean("edit_group_name", editGroupName);
        args.putParcelable("profile_light", profileLight);
        args.putParcelable("lmf_light", lmfLight);
        args.putString("fixture_type", fixtureType);
        args.putString("illumination_type", illuminationType);
        args.putBoolean("edit_light_name", editLightName);
        args.putBoolean("back_to_control", backToControl);

        EditNameFragment selectFolderFragment = new EditNameFragment();
        selectFolderFragment.setArguments(args);

        ((HotelActivity)getActivity()).showBackFragment(selectFolderFragment);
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
}
