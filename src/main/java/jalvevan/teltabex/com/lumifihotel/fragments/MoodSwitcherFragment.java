package jalvevan.teltabex.com.lumifihotel.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.tools.MoodsQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.adapters.MoodSwitcherPagerAdapter;
import jalvevan.teltabex.com.lumifihotel.adapters.RoomPagerAdapter;

/**
 * The home screen: the active profile's moods, one full-screen page each. Swiping to a page
 * applies that mood to the selected room; with more than one room a room pager picks the room.
 * The button at the bottom turns the room's lights off, or on again with the mood shown.
 */
public class MoodSwitcherFragment extends Fragment implements ScreenContract {

    ViewPager moodPager;
    ViewPager roomPager;
    ImageView lightsButton;
    MoodSwitcherPagerAdapter moodAdapter;
    List<ConfigMood> moods;
    ProfileRoom selectedRoom;
    /**
     * The registration prompt is offered once per visit of this screen, not on every resume.
     */
    boolean promptShown = false;

    ViewPager.OnPageChangeListener moodPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            applyMood(moodAdapter.getMood(position));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HotelActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mood_switcher, null);

        moods = LmfConfigManager.getInstance().getMoods();
        selectedRoom = ((HotelActivity) getActivity()).getSelectedRoom();

        moodPager = (ViewPager) root.findViewById(R.id.mood_pager);
        moodAdapter = new MoodSwitcherPagerAdapter(getActivity(), moods);
        moodPager.setAdapter(moodAdapter);
        showRoomMood();
        // Set after the first page is shown, so opening the screen applies nothing.
        moodPager.addOnPageChangeListener(moodPageListener);

        roomPager = (ViewPager) root.findViewById(R.id.room_pager);
        final ArrayList<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();
        if (rooms.size() > 1) {
            // Below the activity's action bar, which is 7.75% of the screen height.
            ((RelativeLayout.LayoutParams) roomPager.getLayoutParams()).setMargins(0, (int) (HotelActivity.screenHeight * 0.0775f), 0, 0);
            roomPager.setVisibility(View.VISIBLE);
            roomPager.setAdapter(new RoomPagerAdapter(getActivity(), rooms) {
                @Override
                public void onRoomSelected(ProfileRoom room) {
                    selectRoom(room);
                }
            });
            if (rooms.indexOf(selectedRoom) >= 0) {
                roomPager.setCurrentItem(rooms.indexOf(selectedRoom));
            }
            roomPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectRoom(rooms.get(position));
                }
            });
        }

        lightsButton = (ImageView) root.findViewById(R.id.lights_off_button);
        updateLightsButton();
        lightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedRoom == null) {
                    return;
                }
                if (selectedRoom.isLightsOn()) {
                    lightsOff();
                } else if (moodAdapter.getCount() > 0) {
                    applyMood(moodAdapter.getMood(moodPager.getCurrentItem()));
                }
            }
        });

        // Opened from the drawer the screen starts where the drawer left the previous one; the
        // closing drawer then slides it back. From the connect flow it starts in place.
        boolean noTranslate = getArguments() != null && getArguments().getBoolean("no_translate", false);
        if (!noTranslate) {
            root.setTranslationX(HotelActivity.drawerOffset);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HotelActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * HotelActivity looks for mood_switcher_layout in its own views, so the prompt can only be
     * added once this screen is attached. An explore-mode user who is not logged in is offered a
     * project; everyone else sees the moods initialization text while the SDK is still setting
     * moods up.
     */
    @Override
    public void onResume() {
        super.onResume();
        HotelActivity activity = (HotelActivity) getActivity();
        Profile profile = LmfSDK.getInstance().getActiveProfile();
        if (!promptShown && profile != null && profile.isExplore_mode()) {
            promptShown = true;
            activity.showRegistrationPrompt();
        } else {
            activity.showMoodsInitText();
        }
    }

    /**
     * Pages to the room's mood without applying it: its active mood, else its previous one, else
     * the first.
     */
    private void showRoomMood() {
        if (moods.size() == 0) {
            return;
        }
        int index = 0;
        if (selectedRoom != null) {
            index = selectedRoom.getActiveIndex();
            if (index < 0 || index >= moods.size()) {
                index = selectedRoom.getPreviousActiveIndex();
            }
            if (index < 0 || index >= moods.size()) {
                index = 0;
            }
        }
        // The pager's count is a large virtual one; start near its middle so both directions can
        // be swiped.
        int middle = moodAdapter.getCount() / 2;
        moodPager.setCurrentItem(middle - middle % moods.size() + index, false);
    }

    private void selectRoom(ProfileRoom room) {
        selectedRoom = room;
        ((HotelActivity) getActivity()).setSelectedRoom(room);
        // Without the listener, so changing rooms does not change their moods.
        moodPager.removeOnPageChangeListener(moodPageListener);
        showRoomMood();
        moodPager.addOnPageChangeListener(moodPageListener);
        updateLightsButton();
    }

    /**
     * The mood goes to the bridges through the queue, so fast swipes send only the last one.
     * Explore mode has no bridges and only keeps the state.
     */
    private void applyMood(ConfigMood mood) {
        if (mood == null || selectedRoom == null) {
            return;
        }
        Profile profile = LmfSDK.getInstance().getActiveProfile();
        if (profile != null && !profile.isExplore_mode()) {
            MoodsQueue.getInstance().addMood(profile, mood, selectedRoom);
        }
        int index = moods.indexOf(mood);
        setRoomState(true, index);
        LmfSDK.getInstance().setActiveMoodIndex(index);
        ((HotelActivity) getActivity()).notifyMoodChanged(mood.getTitle());
        updateLightsButton();
    }

    private void lightsOff() {
        Profile profile = LmfSDK.getInstance().getActiveProfile();
        if (profile != null && !profile.isExplore_mode() && moodAdapter.getCount() > 0) {
            // The mood shown picks the scenes a gateway turns off.
            LmfSDK.getInstance().setLightsOff(selectedRoom, moodAdapter.getMood(moodPager.getCurrentItem()));
        }
        setRoomState(false, -1);
        ((HotelActivity) getActivity()).turnLightsOff();
        updateLightsButton();
    }

    /**
     * The all-rooms entry stands for every room, as on the rooms screen (RoomListAdapter2): its
     * mood or off state becomes each room's.
     */
    private void setRoomState(boolean on, int index) {
        List<ProfileRoom> rooms = selectedRoom.getRoomIdentifier().equals(Profile.ALL_ROOM_ID)
                ? LmfRoomManager.getInstance().getRooms() : Collections.singletonList(selectedRoom);
        for (ProfileRoom room : rooms) {
            room.setLightsOn(on);
            room.setActiveIndex(index);
        }
    }

    private void updateLightsButton() {
        if (selectedRoom != null && !selectedRoom.isLightsOn()) {
            lightsButton.setImageResource(R.drawable.mood_on);
        } else {
            lightsButton.setImageResource(R.drawable.mood_off);
        }
    }

    /**
     * The drawer moves this screen while it slides; once it has closed the screen is put back in
     * place.
     */
    public void resetTranslationX() {
        if (getView() != null) {
            getView().setTranslationX(0);
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    /**
     * HotelActivity finishes on Back from this screen, so there is nothing to open.
     */
    @Override
    public void openNextScreen() {

    }

    @Override
    public String getFragmentTag() {
        return "MoodSwitcherFragment";
    }
}
