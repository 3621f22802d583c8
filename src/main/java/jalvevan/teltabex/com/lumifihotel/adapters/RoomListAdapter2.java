/*
 * Shows each room of a profile with an on/off toggle and a brightness bar, and pushes user changes
 * to the lighting SDK. Toggling on picks a mood index from the room's active index, then its
 * previous one, then 0, and queues that mood; toggling off asks the SDK to turn the room off.
 * applyRoomState then updates the rooms held by LmfRoomManager: the virtual "all rooms" entry
 * drives every room, while a single room updates itself, decides whether the all-rooms entry stays
 * on, and refreshes the all-rooms average brightness. activeMoodIndex is shared by all of these
 * handlers and each handler overwrites it.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.tools.MoodsQueue;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;

import java.util.ArrayList;

import jalvevan.teltabex.com.lumifihotel.fragments.RoomsFragment;

public class RoomListAdapter2 extends ArrayAdapter<ProfileRoom> {

    public static class ViewHolder {
        public TextView roomName;
        public ToggleButton lightsToggle;
        public SeekBar brightnessSeek;
        public TextView brightnessText;
    }

    private final Context context;

    private ArrayList<ProfileRoom> rooms = new ArrayList<ProfileRoom>();

    private LayoutInflater inflater;

    /**
     * Holds the mood index used by the most recent action, set by the constructor and by every
     * toggle or bar release; -1 means lights were just turned off.
     */
    int activeMoodIndex = 0;
    ConfigMood activeMood;
    boolean noMoodSelected = true;
    /**
     * Captured once in the constructor, so a profile change later isn't seen here while
     * onRoomLightsOn and onRoomLightsOff also query the SDK directly.
     */
    Profile activeProfile = null;

    /**
     * The fragment is told about brightness changes made with the bar so it can sync the room.
     */
    RoomsFragment roomListener;

    public RoomListAdapter2(Context context, ArrayList<ProfileRoom> rooms, RoomsFragment frag) {
        super(context, -1, rooms);
        this.context = context;
        this.rooms = rooms;
        this.roomListener = frag;

        activeProfile = LmfSDK.getInstance().getActiveProfile();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        activeMoodIndex = LmfSDK.getInstance().getActiveMoodIndex();

        // A negative SDK index leaves noMoodSelected true and activeMood null. An index past the
        // end of the mood list falls back to index 0, and activeMood stays null only when the list
        // is empty.
        if(activeMoodIndex >= 0){
            noMoodSelected = false;
            try {
                activeMood = (ConfigMood) LmfSDK.getInstance().getLmfConfigManager().getMoods().get(activeMoodIndex);
            }catch(IndexOutOfBoundsException e){
                activeMoodIndex = 0;
                if(LmfSDK.getInstance().getLmfConfigManager().getMoods().size() > 0)
                    activeMood = (ConfigMood) LmfSDK.getInstance().getLmfConfigManager().getMoods().get(0);
            }
        }

    }

    public int getCount() {
        return rooms.size();
    }

    /**
     * Reuses the holder stored in the row's tag when present; otherwise it looks up the four views
     * once and stores them, so later binds skip findViewById.
     */
    private ViewHolder getViewHolder(View convertView){
        ViewHolder viewHolder;
        Object view = convertView.getTag();
        if (view != null && view instanceof ViewHolder) {
            viewHolder = (ViewHolder) view;
        } else {
            viewHolder = new ViewHolder();
            viewHolder.roomName = (TextView) convertView.findViewById(R.id.room_name);
            viewHolder.lightsToggle = (ToggleButton) convertView.findViewById(R.id.on_off_btn);
            viewHolder.brightnessSeek = (SeekBar) convertView.findViewById(R.id.seek_room);
            viewHolder.brightnessText = (TextView) convertView.findViewById(R.id.room_br_percent);
            convertView.setTag(viewHolder);
        }
        return viewHolder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {



        if (convertView == null) {
            convertView = inflater.inflate(R.layout.room_item, null);
        }
        final ViewHolder viewHolder = getViewHolder(convertView);


        viewHolder.roomName.setText(rooms.get(position).getRoomName());

        // The listener is cleared before setChecked, because a recycled row still carries the
        // listener of the room it showed before and would otherwise fire a toggle for that room.
        viewHolder.lightsToggle.setOnCheckedChangeListener(null);
        viewHolder.lightsToggle.setChecked(rooms.get(position).isLightsOn());
        viewHolder.lightsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked){
                    onRoomLightsOn(rooms.get(position));
                }else{
                    onRoomLightsOff(rooms.get(position));
                }

            }
        });


        // This first setProgress is overridden by the brightness logic below, which sets the final
        // bar value.
        viewHolder.brightnessSeek.setProgress((int) rooms.get(position).getBrightness());

        final ProfileRoom room = rooms.get(position);
        viewHolder.brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the release of the bar acts, so dragging sends nothing until the finger lifts.
            // The mood index falls back to the room's previous index and then to 0, and
            // applyRoomState marks the room on, so moving the bar also switches lights on.
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(activeMoodIndex < 0 || activeMoodIndex >= LmfConfigManager.getInstance().getMoods().size())
                    activeMoodIndex = room.getPreviousActiveIndex();

                if(activeMoodIndex < 0 || activeMoodIndex >= LmfConfigManager.getInstance().getMoods().size())
                    activeMoodIndex = 0;

                room.setBrightness(seekBar.getProgress());
                applyRoomState(room, true);

                if(room!= null && activeProfile != null && !activeProfile.isExplore_mode() )
                {
                    roomListener.syncRoomWithBar(room, seekBar);
                }
            }
        });




        String brightnessText = "0%";
        // A room shows its brightness only when it is on and has online lights; otherwise bar and
        // label show 0.
        if(room.isLightsOn() && room.hasOnlineLights()){
            viewHolder.brightnessSeek.setProgress((int)room.getBrightness());
            brightnessText = String.valueOf(room.getBrightnessPercentage())+"%";
        }else if(room.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID)){
            if(rooms.size() > 0) {

                boolean allLightsOff = true;
                for(ProfileRoom r: rooms){
                    if(!r.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID) && r.isLightsOn()){
                        allLightsOff = false;
                    }
                }
                if(allLightsOff){
                    viewHolder.brightnessSeek.setProgress(0);
                    brightnessText = "0%";
                }else{
                    viewHolder.brightnessSeek.setProgress((int) room.getBrightness());
                    brightnessText = String.valueOf(room.getBrightnessPercentage())+"%";
                }
            }else{
                viewHolder.brightnessSeek.setProgress(0);
                brightnessText = "0%";
            }
        }else{
            viewHolder.brightnessSeek.setProgress(0);
            brightnessText = "0%";
        }

        if(room.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID))
            viewHolder.brightnessText.setText("avg: "+brightnessText);
        else
            viewHolder.brightnessText.setText(brightnessText);

        return convertView;
    }

    /**
     * The mood index comes from the room's active index, then its previous index, then 0. With an
     * empty mood list get(0) throws, the catch swallows it, nothing is queued and the SDK index is
     * not set, but the room is still marked on.
     */
    private void onRoomLightsOn(ProfileRoom room){


        activeMoodIndex = room.getActiveIndex();

        if(activeMoodIndex < 0 || activeMoodIndex >= LmfConfigManager.getInstance().getMoods().size())
            activeMoodIndex = room.getPreviousActiveIndex();

        if(activeMoodIndex < 0 || activeMoodIndex >= LmfConfigManager.getInstance().getMoods().size())
            activeMoodIndex = 0;

        try {
            ConfigMood m = LmfConfigManager.getInstance().getMoods().get(activeMoodIndex);
            if (room != null && !activeProfile.isExplore_mode()) {
                MoodsQueue.getInstance().addMood(LmfSDK.getInstance().getActiveProfile(), m, room);
            }

            LmfSDK.getInstance().setActiveMoodIndex(activeMoodIndex);

        }catch(Exception e){}

        applyRoomState(room, true);

    }

    private void onRoomLightsOff(ProfileRoom room){

        // With the index at -1 the lookup inside the try throws, so the catch branch passes the
        // first mood to setLightsOff when one exists; explore mode on either profile skips the SDK
        // call entirely.
        activeMoodIndex = -1;

        if(room != null && activeProfile != null && !activeProfile.isExplore_mode() && LmfSDK.getInstance().getActiveProfile() != null
                && !LmfSDK.getInstance().getActiveProfile().isExplore_mode()){
            try {
                LmfSDK.getInstance().setLightsOff(room, LmfConfigManager.getInstance().getMoods().get(activeMoodIndex));
            }catch(Exception e){
                if(LmfConfigManager.getInstance().getMoods().size() > 0)
                    LmfSDK.getInstance().setLightsOff(room, LmfConfigManager.getInstance().getMoods().get(0));
            }
        }

        applyRoomState(room, false);
    }

    /**
     * Changes are written to LmfRoomManager's rooms, while the average is computed over this
     * adapter's list; notifyDataSetChanged at the end redraws every row.
     */
    private void applyRoomState(ProfileRoom room, boolean isOn){

        // The all-rooms entry applies its state, mood index and brightness to every managed room,
        // itself included, and skips the average step.
        if(room.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID)){

            for(ProfileRoom r: LmfRoomManager.getInstance().getRooms()){
                r.setLightsOn(isOn);
                r.setActiveIndex(activeMoodIndex);
                r.setBrightness(room.getBrightness());
            }


        }else{

            room.setLightsOn(isOn);
            room.setActiveIndex(activeMoodIndex);


            // Turning one room off always clears the all-rooms entry, since not every room can
            // then be on.
            if(!isOn){
                //turning lights off
                clearAllRoomState();

            }else{
                //turning lights on

                boolean someRoomsChanged = false;

                //don't turn on all rooms virtual room if not all rooms match first
                if(LmfRoomManager.getInstance().getRooms().size() > 1){

                    for(ProfileRoom r: LmfRoomManager.getInstance().getRooms()){
                        if(r.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID))
                            continue;
                        if(!r.getRoomIdentifier().equals(room.getRoomIdentifier())){
                            if(room.getActiveIndex() != r.getActiveIndex() || room.isLightsOn() != r.isLightsOn()){
                                someRoomsChanged = true;
                                break;
                            }
                        }
                    }

                }

                if(someRoomsChanged){
                    clearAllRoomState();
                }else{
                    for(ProfileRoom r: LmfRoomManager.getInstance().getRooms()){
                        if(r.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID)){
                            r.setLightsOn(isOn);
                            r.setActiveIndex(activeMoodIndex);
                            break;
                        }
                    }
                }
            }


            // The average divides by all real rooms, counting off or offline rooms as 0; for
            // example, rooms at 60 and 30 plus one room off give (60+30)/3 = 30.
            float totalBrightness = 0;
            ProfileRoom avgRoom = null;
            int roomCount = 0;
            for(ProfileRoom r: rooms){
                if(r.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID)) {
                    avgRoom = r;
                }else{
                    if(r.isLightsOn() && r.hasOnlineLights())
                        totalBrightness += r.getBrightness();
                    roomCount++;
                }
            }


            if(roomCount > 0 && avgRoom != null){
                avgRoom.setBrightness(totalBrightness/roomCount);
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Only the first all-rooms entry found is cleared, to off with mood index -1; real rooms keep
     * their state.
     */
    private void clearAllRoomState(){
        for(ProfileRoom r: LmfRoomManager.getInstance().getRooms()){

            if(r.getRoomIdentifier().equals(com.evtetia.lib.Profile.ALL_ROOM_ID)){
                r.setLightsOn(false);
                r.setActiveIndex(-1);
                break;
            }

        }
    }

}
