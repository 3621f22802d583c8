/*
 * Overlays a room list on the inherited light-editing screen and gives each room a brightness
 * computed from the current mood's per-light settings before handing the rooms to the list
 * adapter. onViewCreated calls updateRoomBrightness once per room. That method writes the
 * inherited averageBrightness field, and the caller reads it straight after, so each call and its
 * read must stay together. The all-rooms entry is given the mean of the other rooms' averages.
 * syncRoomWithBar passes a row's seek bar value to the inherited room pager and seek bar so the
 * change is applied there.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfDefaultColorsManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.evtetia.lib.CustomConfigState;
import com.evtetia.lib.DefaultConfigState;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.adapters.RoomListAdapter2;

public class RoomsFragment extends EditLightsFragment {
     ListView roomsList;
     ProfileRoom allRoom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is built first because it holds lights_holder, which the rooms layout
        // is added into.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout lightLayout =  v.findViewById(R.id.lights_holder);
        View view = inflater.inflate(R.layout.rooms_layout, null);
        lightLayout.addView(view);
        setupRoomsView(view);
        return v;
    }

    private void setupRoomsView(View v) {
        // Returning true marks every touch on the rooms background as handled, so touches there do
        // not reach the views behind the overlay.
        v.findViewById(R.id.background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        roomsList = v.findViewById(R.id.rooms_list);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With one room, its own average is used directly, whether or not it is the all-rooms
        // entry.
        if (rooms.size()==1) {
            updateRoomBrightness(rooms.get(0));
            rooms.get(0).setBrightness(averageBrightness);
            rooms.get(0).setInitialBrightness(averageBrightness);
        } else {
            float brightness=0;
            int averageBrightnessCount=0;
            for (int i=0;i<rooms.size();i++) {
                ProfileRoom roomSkeleton = rooms.get(i);
                // The all-rooms entry is skipped here and filled in after the loop from the other
                // rooms' results.
                if (roomSkeleton.getRoomIdentifier().equals(Profile.ALL_ROOM_ID)) {
                    allRoom = roomSkeleton;
                    continue;
                }
                updateRoomBrightness(roomSkeleton);
                // averageBrightness is the value updateRoomBrightness has just written for this
                // room.
                brightness += averageBrightness;
                averageBrightnessCount++;
                roomSkeleton.setBrightness(averageBrightness);
                roomSkeleton.setInitialBrightness(averageBrightness);
            }
            // This is a mean of room averages, not of lights. One room with a single light at 255
            // and another with three lights at 0 give 127.5, not 63.75.
            brightness /= averageBrightnessCount;
            allRoom.setBrightness(brightness);
            allRoom.setInitialBrightness(brightness);

        }
        RoomListAdapter2 adapter = new RoomListAdapter2(getActivity(), rooms, this);
        roomsList.setAdapter(adapter);
    }

    public void updateRoomBrightness(ProfileRoom room) {
        // The mood index falls back from the active index to the previous active index, then to 0,
        // whenever the index lies outside the moods list.
        int index = room.getActiveIndex();

        if (index < 0 || index >= LmfConfigManager.getInstance().getMoods().size()) {
            index = room.getPreviousActiveIndex();
        }

        if (index < 0 || index >= LmfConfigManager.getInstance().getMoods().size()) {
            index = 0;
        }

        ConfigMood mood = LmfConfigManager.getInstance().getMoods().get(index);

        int roomLights = 0;
        float rawBrightness = 0;
        for (int j = 0; j < lights.size(); j++) {
            ProfileLight light = lights.get(j);
            // Lights whose name contains "OFF-" are left out of both the count and the sum.
            if (light.getLightName().contains("OFF-")) continue;
            // The all-rooms entry counts every remaining light, and any other room counts only
            // lights with its room identifier.
            if ((room.getRoomIdentifier().equals(Profile.ALL_ROOM_ID) || light.getRoomIdentifier().equals(room.getRoomIdentifier()))) {
                roomLights++;
                // The bridge MAC is lowercased, so the lookup key does not depend on the MAC's
                // letter case.
                String globalLightIdentifier = light.identifier + "@" + light.getBridgeMac().toLowerCase();
                CustomConfigState lightConfig = LmfCustomSettingsManager.getInstance().getConfigStateForLight(mood.getTitle(), globalLightIdentifier);
                DefaultConfigState config = LmfDefaultColorsManager.getInstance().getConfigStateForLight(mood.getTitle(), globalLightIdentifier);
                // A custom setting wins, then a default-colors entry, then the mood's own config
                // for the fixture and illumination type. Each is scaled by 255, so 0.5 adds 127.5.
                if (lightConfig != null) {
                    float brightness = lightConfig.getBrightness();
                    rawBrightness += brightness * 255;
                } else if (config == null) {
                    float brightness = mood.getLightConfig(light.fixtureType, light.illuminationType).brightness;
                    rawBrightness += brightness * 255;
                } else {
                    float brightness = config.getBrightness();
                    rawBrightness += brightness * 255;
                }

            }
        }
        // A room with no counted lights is marked as having no online lights and gets 0 instead of
        // a division by zero.
        if (roomLights > 0) {
            room.setHasOnlineLights(true);
            averageBrightness = rawBrightness / roomLights;
        } else {
            room.setHasOnlineLights(false);
            averageBrightness = 0;
        }
    }

    public void syncRoomWithBar(ProfileRoom room, SeekBar seekBar) {
        // A negative inherited moodIndex is raised to 0 before the brightness is applied.
        if (moodIndex<0) moodIndex=0;
        // The room's position in the room manager's list is used as the pager page. The row bar's
        // progress is then copied to the inherited roomSeekBar and applied. If no room matches,
        // nothing changes.
        for (int i=0;i<LmfRoomManager.getInstance().getRooms().size();i++) {
            if (LmfRoomManager.getInstance().getRooms().get(i).getRoomIdentifier().equals(room.getRoomIdentifier())){
                roomPager.setCurrentItem(i);
                roomSeekBar.setProgress(seekBar.getProgress());
                applyBrightness(roomSeekBar);
                break;
            }
        }
    }


    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "ROOMS";
    }
}
