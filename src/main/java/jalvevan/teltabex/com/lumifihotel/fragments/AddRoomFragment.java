/*
 * Lets the user name a new room by typing a name or by picking a preset label, which is copied
 * into the text field. Confirming adds the room and stores the active profile. The arguments read
 * in onCreate are not used on this screen. They are copied unchanged into the arguments of the
 * EditNameFragment opened after confirming, so that screen gets the same room, light and flag
 * values. The fragment registers itself as the activity's current fragment when it is created.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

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

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import java.util.Calendar;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.LabelListAdapter;

public class AddRoomFragment extends Fragment implements ScreenContract {

    private RelativeLayout actionBar;
    private ListView roomsList;
    private EditText roomNameInput;

    TextView selectedItem = null;

    private View cachedView = null;

    private int selectedIndex = -1;

    ProfileRoom selectedRoom;
    boolean editRoomName;
    boolean editGroupName;

    ProfileLight profileLight;
    LmfLight lmfLight;
    String fixtureType;
    String illuminationType;
    boolean editLightName;

    boolean backToControl;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((HotelActivity)getActivity()).setCurrentFragment(this);

        // getArguments() must return a Bundle, so the fragment has to be created with arguments; a
        // missing key reads as null for parcelables and strings and as false for booleans.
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
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.add_room_layout,container,false);

        actionBar = (RelativeLayout)root.findViewById(R.id.actionbar);
        // The action bar is sized to 7.75% of the screen height, e.g. 1920 px gives (int)148.8 =
        // 148 px; requestLayout applies the new height.
        actionBar.getLayoutParams().height = (int)(HotelActivity.screenHeight * 0.0775f);

        actionBar.requestLayout();


        roomNameInput = (EditText)root.findViewById(R.id.room_name);

        roomsList = (ListView)root.findViewById(R.id.all_rooms);

        // Preset labels in display order; tapping one copies its text as it stands into the name
        // field, where it can still be edited.
        String[] items = new String[] {"LIVING ROOM","BED ROOM","DINING ROOM","KIDS ROOM","KITCHEN","BATHROOM","CORRIDOR","GARDEN"};

        LabelListAdapter adapter = new LabelListAdapter(getActivity(), R.layout.listview_itm, items);

        roomsList.setAdapter(adapter);

        roomsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


                TextView item = (TextView)view.findViewById(R.id.item);


                // Only one row stays highlighted: the previously remembered row, if any, gets the
                // transparent color before the tapped row is marked and remembered.
                if (selectedItem != null)
                {
                    selectedItem.setBackgroundColor(getResources().getColor(R.color.transparent_color));
                    item.setBackgroundColor(getResources().getColor(R.color.selected_background));
                    selectedItem = item;
                }
                else
                {
                    item.setBackgroundColor(getResources().getColor(R.color.selected_background));
                    selectedItem = item;
                }

                roomNameInput.setText(item.getText().toString());
            }
        });

        TextView confirm = (TextView)root.findViewById(R.id.confirm_button);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Profile profile = LmfSDK.getInstance().getActiveProfile();

                // The text is used exactly as typed, so an empty field still creates a room with
                // an empty name.
                String customName = roomNameInput.getText().toString();

                ProfileRoom prof = new ProfileRoom();
                prof.setRoomName(customName);

                // The room's identifier is the current date-time rendered by Date.toString.
                prof.setFakeIdentifier(Calendar.getInstance().getTime().toString());
                LmfRoomManager.getInstance().addRoom(prof);

                // Stores the active profile that was fetched before the room was added.
                LmfProfileManager.getInstance().storeProfile(getActivity().getApplicationContext(),profile);

                openNextScreen();
            }
        });

        return root;
    }

    /**
     * Copies every value read in onCreate back under the same keys and shows EditNameFragment with
     * that Bundle through the activity.
     */
    @Override
    public void openNextScreen() {


        Bundle bundle = new Bundle();

        bundle.putParcelable("selected_room",selectedRoom);
        bundle.putBoolean("edit_room_name", editRoomName);
        bundle.putBoolean("edit_group_name",editGroupName);

        bundle.putParcelable("profile_light",profileLight);
        bundle.putParcelable("lmf_light",lmfLight);

        bundle.putString("fixture_type",fixtureType);
        bundle.putString("illumination_type",illuminationType);
        bundle.putBoolean("edit_light_name",editLightName);

        bundle.putBoolean("back_to_control",backToControl);

        EditNameFragment nextFragment = new EditNameFragment();
        nextFragment.setArguments(bundle);

        ((HotelActivity)getActivity()).showFragment(nextFragment);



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
        return (AddRoomFragment.class.getSimpleName());
    }
}
