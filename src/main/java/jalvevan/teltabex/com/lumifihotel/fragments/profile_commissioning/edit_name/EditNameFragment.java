/*
 * Shows a room picker when opened in room-editing mode: it lists the commissioning model's room
 * entries and lets the user highlight one. On confirm it writes that room's id into the current
 * light settings and moves on to the fixture-type screen. Mode flags are read from the arguments
 * bundle in onCreate, and onCreateView then builds the matching layout; in room mode the free-text
 * name field is hidden and the list takes its place. The add-room button opens AddRoomFragment
 * with the same edit flags. onResume puts focus on the name field and asks for the soft keyboard.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.edit_name;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.hospitality.R;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.ProfileListAdapter;
import jalvevan.teltabex.com.lumifihotel.fragments.ScreenContract;
import jalvevan.teltabex.com.lumifihotel.fragments.lighting.AddRoomFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.lighting.FixtureTypeFragment;
import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.RoomEntry;

import java.util.ArrayList;

public class EditNameFragment extends Fragment implements ScreenContract {
    boolean editRoomName;
    boolean editGroupName;
    LinearLayout container;
    EditText nameInput;
    TextView titleView;
    private RelativeLayout actionBar;
    private ProfileListAdapter roomAdapter;
    /**
     * The TextView of the currently highlighted room row, kept so the next tap can clear its
     * background; null until the first tap.
     */
    TextView selectedItemView = null;

    public boolean profComm = false;
    /**
     * When true, the add-room button is hidden and the flag is passed on to FixtureTypeFragment on
     * confirm.
     */
    boolean addLightsFragment = false;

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
        return "EditNameFragment";
    }

    @Override
    public void openNextScreen() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
        // The arguments are read without a null check, so this fragment must be created with an
        // arguments bundle; each flag missing from it defaults to false.
        profComm = getArguments().getBoolean("prof_comm", false);
        editGroupName = getArguments().getBoolean("edit_group_name", false);
        editRoomName = getArguments().getBoolean("edit_room_name", false);
        addLightsFragment = getArguments().getBoolean("ADD_LIGHTS_FRAGMENT", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_name, container, false);

        actionBar = (RelativeLayout)view.findViewById(R.id.actionbar);
        // The action-bar height and the title font are fractions of the screen height. With
        // screenHeight 1920 the bar is (int)148.8 = 148 px high and fsize_title is (int)95.04 = 95
        // px.
        actionBar.getLayoutParams().height = (int)(0.0775f*HotelActivity.screenHeight);
        actionBar.requestLayout();

        int fsize_title = (int)(0.0495f* HotelActivity.screenHeight);
        int fsize_common  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, container.getContext().getResources().getDisplayMetrics());
        // The shared font size is the larger of 18dp in pixels and fsize_title. On a density-3
        // screen 18dp is 54 px, so with the 95 px title size above, both the title and the input
        // get 95 px.
        if(fsize_common<=fsize_title) fsize_common = fsize_title;

        ((HotelActivity) getActivity()).setCurrentFragment(this);

        ImageView logoView = (ImageView)view.findViewById(R.id.logo_edit_name);
        // The layout's own logo stays unless the activity has loaded a bitmap.
        if(HotelActivity.logoBitmap!=null){
            logoView.setImageBitmap(HotelActivity.logoBitmap);
        }

        this.container = (LinearLayout)view.findViewById(R.id.container);
        nameInput = (EditText) view.findViewById(R.id.editText);
        titleView = (TextView)view.findViewById(R.id.textView);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_common);
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsize_common);

        ImageView addRoomButton = (ImageView)view.findViewById(R.id.add_room_button);

        if(editRoomName){
            titleView.setText("Edit Light Location");
            nameInput.setVisibility(View.GONE);
            ListView roomList = (ListView)view.findViewById(R.id.room_list);
            roomList.setVisibility(View.VISIBLE);

            // The adapter is rebuilt from the commissioning model's room list every time the view
            // is created.
            ArrayList<RoomEntry> roomEntries = ((HotelActivity) getActivity()).getCommissioningModel().getRoomEntries();
            roomAdapter = new ProfileListAdapter(getActivity(), R.layout.listview_itm, roomEntries);
            roomList.setAdapter(roomAdapter);
            roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's stored position is what getSelectedItem returns on confirm;
                    // the background colours below only mirror that choice on screen.
                    roomAdapter.setSelectedPosition(position);

                    TextView selectedItem = (TextView)view.findViewById(R.id.item);

                    // The previous row's highlight is cleared before the tapped row is marked.
                    // Both branches end with the tapped row highlighted and remembered.
                    if(selectedItemView!=null){
                        selectedItemView.setBackgroundColor(getResources().getColor(R.color.transparent_color));
                        selectedItem.setBackgroundColor(getResources().getColor(R.color.selected_background));
                        selectedItemView = selectedItem;
                    }else{
                        selectedItem.setBackgroundColor(getResources().getColor(R.color.selected_background));
                        selectedItemView = selectedItem;
                    }
                }
            });

        }
        addRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // Both edit flags are forwarded so AddRoomFragment is started in the same mode as
                // this screen.
                args.putBoolean("edit_room_name", editRoomName);
                args.putBoolean("edit_group_name", editGroupName);
                AddRoomFragment fragment = new AddRoomFragment();
                fragment.setArguments(args);
                ((HotelActivity)getActivity()).showFragment(fragment);
            }
        });

        TextView nextButton = (TextView)view.findViewById(R.id.confirm_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // roomAdapter is only created in room mode, so this empty-list toast can only
                // appear there. Outside room mode the press reaches the else branch, and that
                // branch acts only when editRoomName is set.
                if(roomAdapter != null && roomAdapter.getCount() == 0) {
                    Toast.makeText(getActivity(),
                            "No room selected.\n Please add and select a room!", Toast.LENGTH_LONG).show();
                }else {
                    if (editRoomName) {
                        //check name!=empty
                        String name = nameInput.getText().toString();
                        // nameInput is GONE in room mode, so this test never holds there, and the
                        // room selection alone decides the outcome.
                        if(nameInput.getVisibility() == View.VISIBLE && (name.equalsIgnoreCase("") || name ==null || name.isEmpty())) {
                            Toast.makeText(getActivity().getApplicationContext(), "Name cannot be empty!", Toast.LENGTH_SHORT).show();
                        }else {
                            // With no row selected, a toast is shown and the screen stays.
                            // Otherwise the selected roomId is written to the settings' hueName
                            // before FixtureTypeFragment opens with prof_comm true and the
                            // add-lights flag passed through.
                            if(roomAdapter.getSelectedItem()!=null) {
                                ((HotelActivity) getActivity()).getCommissioningModel().getSettings().hueName = roomAdapter.getSelectedItem().roomId;
                                FixtureTypeFragment ftFragment = new FixtureTypeFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("prof_comm",true);
                                args.putBoolean("ADD_LIGHTS_FRAGMENT", addLightsFragment);
                                ftFragment.setArguments(args);
                                ((HotelActivity) getActivity()).showFragment(ftFragment);
                            }else{
                                Toast.makeText(getActivity().getApplicationContext(), "Please select a room!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });

        initRoomList();

        // INVISIBLE hides the button but keeps its space in the layout.
        if(addLightsFragment){
            addRoomButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // This runs on every resume, including in room mode where the field is hidden.
        // SHOW_IMPLICIT marks the keyboard request as not directly made by the user.
        nameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void initRoomList(){ }


}
