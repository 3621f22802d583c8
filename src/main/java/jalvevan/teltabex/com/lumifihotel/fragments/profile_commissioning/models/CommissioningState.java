/*
 * Holds the shared state of one commissioning run: discovered bridges as room items, the room
 * entries and the ProfileRoom list built from them, the selected room and light, the current light
 * details, and flags for progress and mode. loadLights or setRoomItems must run before
 * getCommissionableRooms, which filters those items. Room entries feed populateRooms, and
 * addSelectedRoomEntry puts the selected room at the front of them when it is new. Most members
 * are plain accessors with no synchronization.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models;

import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;

import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;

public class CommissioningState
{
    BridgeInfo listener = null;
    /**
     * getRoomEntries returns this list itself, so callers can change it directly.
     */
    ArrayList<RoomEntry> roomEntries = new ArrayList<>();
    LightDetails settings = new LightDetails();
    ArrayList<ProfileRoom> profileRooms = new ArrayList<>();
    private boolean dirty = false;
    /**
     * Read through getSelectedRoom, which fills it with the first room entry when it is still
     * null.
     */
    private RoomEntry selectedRoom = null;
    private boolean commissioningDone = false;
    ArrayList<String> lightNames = null;
    boolean finished = false;
    boolean skipped = false;
    ProfileLight selectedLight = null;
    LmfHueProfComLight hueLight = null;
    boolean syncing = false;
    boolean cancelled = false;
    /**
     * Set by quick assign: the next light details are copied onto every light.
     */
    boolean applyToAll = false;
    boolean fromSplash = false;
    boolean replaceMode = false;

    /**
     * Null until loadLights or setRoomItems runs.
     */
    ArrayList<HueBridgeEntry> roomItems;

    public BridgeInfo getListener() {
        return listener;
    }

    public void setListener(BridgeInfo listener) {
        this.listener = listener;
    }

    public void setSettings(LightDetails settings) {
        this.settings = settings;
    }

    public ArrayList<RoomEntry> getRoomEntries() {
        return roomEntries;
    }

    public void setRoomItems(ArrayList<HueBridgeEntry> roomItems) {
        this.roomItems = roomItems;
    }

    public ArrayList<HueBridgeEntry> getRoomItems() {
        return roomItems;
    }

    /**
     * Takes the bridges found by Hue discovery, with the lights known on each, as the room items.
     */
    public void loadLights() {
        // Copies the discovered list into a new ArrayList, so later changes to this list do not
        // alter the discovery list, though the entries themselves are shared.
        this.roomItems = new ArrayList<>(LmfPHHueDiscover.getInstance().getDiscoveredAccessPoints());
    }

    public LightDetails getSettings() {
        return settings;
    }

    public String getRoomName(String roomId) {
        // Returns the name of the first entry whose roomId matches, or an empty string when none
        // matches or there are no entries; an entry whose own roomId is null throws.
        if (roomEntries != null && roomEntries.size() > 0) {
            for(RoomEntry roomEntry : roomEntries) {
                if (roomEntry.roomId.equals(roomId)) {
                    return roomEntry.roomName;
                }
            }
        }
        return "";
    }

    public void populateRooms() {
        // Each call appends one empty ProfileRoom per entry without clearing profileRooms, so
        // calling it twice lists every room twice.
        for(RoomEntry roomEntry : this.roomEntries) {
            ProfileRoom profRoom = new ProfileRoom();
            profRoom.setRoomIdentifier(roomEntry.roomId);
            profRoom.setRoomName(roomEntry.roomName);
            profRoom.lights = new ArrayList<>();
            this.profileRooms.add(profRoom);
        }
    }

    public ArrayList<ProfileRoom> getProfileRooms() {
        return profileRooms;
    }

    public ArrayList<HueBridgeEntry> getCommissionableRooms() {
        ArrayList<HueBridgeEntry> commRooms = new ArrayList<>();
        for(HueBridgeEntry hueBridgeEntry : this.roomItems) {
            // A bridge counts only when it is enabled, selected, linked and has at least one
            // reachable light; roomItems must be set first or the loop throws.
            if (hueBridgeEntry.enabled && hueBridgeEntry.selected && hueBridgeEntry.linked && hueBridgeEntry.getReachableLights().size() > 0)
                commRooms.add(hueBridgeEntry);
        }
        return commRooms;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public RoomEntry getSelectedRoom() {
        // Lazy default: with no room chosen, the first entry becomes selected and stays so until
        // setSelectedRoom changes it.
        if (this.selectedRoom == null && this.roomEntries != null && this.roomEntries.size() > 0) {
            this.selectedRoom = this.roomEntries.get(0);
        }
        return selectedRoom;
    }

    public void setSelectedRoom(RoomEntry newRoom) {
        this.selectedRoom = newRoom;
    }

    public boolean isCommissioningDone() {
        return commissioningDone;
    }

    public void setCommissioningDone(boolean commissioningDone) {
        this.commissioningDone = commissioningDone;
    }

    public void addSelectedRoomEntry() {
        if (this.selectedRoom == null) {
            return;
        }

        // A new room goes to index 0, so the most recently added room comes first; a roomId
        // already present leaves the list unchanged.
        if (this.roomEntries != null && this.roomEntries.size() > 0) {
            boolean add = true;
            for(RoomEntry rp : this.roomEntries) {
                if (rp.roomId.equals(this.selectedRoom.roomId)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                this.roomEntries.add(0, this.selectedRoom);
            }
        } else {
            this.roomEntries.add(this.selectedRoom);
        }
    }

    public ArrayList<String> getLightNames() {
        return lightNames;
    }

    public void setLightNames(ArrayList<String> lightNames) {
        this.lightNames = lightNames;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public ProfileLight getSelectedLight() {
        return selectedLight;
    }

    public void setSelectedLight(ProfileLight selectedLight) {
        this.selectedLight = selectedLight;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }

    public void setApplyToAll(boolean applyToAll) {
        this.applyToAll = applyToAll;
    }

    public void setFromSplash(boolean fromSplash) {
        this.fromSplash = fromSplash;
    }

    public void setReplaceMode(boolean replaceMode) {
        this.replaceMode = replaceMode;
    }
}
