/*
 * Models a lighting profile: rooms, paired bridges, colour settings, moods, schedulers, timers,
 * permissions and scene mappings. Gson fills the fields from the JSON keys named in
 * @SerializedName. The same object crosses processes as a Parcelable, for instance through
 * IRemoteProfileCheck.refreshProfile. writeToParcel and readFromParcel must list fields in the
 * same order, and neither carries validUntil or justCommissioned, so both are lost in a parcel
 * round trip. getRoomsArray rewrites the room list in place and publishes a synthetic all-rooms
 * identifier through the static ALL_ROOM_ID, while the merge methods combine default and custom
 * colour settings into one map.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltabex.sdk.lib.LmfSDK;

import app.logging.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Profile implements Parcelable{

    @SerializedName(value =  "profile_custom_colors")
    public CustomColorSettings customConfig;

    @SerializedName(value =  "custom_colorsettings")
    public DefaultColorSettings defaultConfig;

    @SerializedName(value =  "project_moods_settings")
    public CustomMoodsNames customMoodsNames;

    @SerializedName(value = "profile_name")
    String name ="";

    @SerializedName(value = "profile_id")
    String id ="";

    @SerializedName(value = "profile_username")
    String username = "";

    @SerializedName(value = "mobileLogo")
    String logo ="";

    @SerializedName(value = "bridgemanager")
    ProfileBridgeList profileBridges;

    @SerializedName(value = "rooms")
    ArrayList<ProfileRoom> rooms = new ArrayList<>();

    @SerializedName(value = "moodsList")
    public ArrayList<CustomMood> custom_moods = new ArrayList<CustomMood>();

    @SerializedName(value = "scheduler")
    public ArrayList<ProfileScheduler> schedulers = new ArrayList<>();

    @SerializedName(value = "timer")
    public ArrayList<ProfileTimer> timers = new ArrayList<>();

    @SerializedName(value = "permissions")
    public ArrayList<ConfigPermissions> profile_permissions = new ArrayList<ConfigPermissions>();

    @SerializedName(value = "scenes_map")
    public ArrayList<LmfHueSceneMapping> scenes_map = new ArrayList<LmfHueSceneMapping>();

    @SerializedName(value ="project_moods")
    public ArrayList<String> project_moods = new ArrayList<>();

    /**
     * isValid treats a null value as no expiry; this field is not written to the parcel.
     */
    DateTime validUntil;

    private boolean hasCustomMoods = false;

    private boolean isStage = false;

    private boolean xicatoManualMapping = false;

    boolean explore_mode = false;

    /**
     * transient keeps this flag out of Gson serialization, and it is also not parcelled, so it
     * holds only for this local object.
     */
    transient boolean justCommissioned = false;

    public Profile() {
    }

    private Profile(Parcel in) {
        readFromParcel(in);
    }

    public void setUsername(String name){
        this.username = name;
    }

    public boolean hasCustomMoods() {
        return hasCustomMoods;
    }

    public void setHasCustomMoods(boolean hasCustomMoods) {
        this.hasCustomMoods = hasCustomMoods;
    }

    public boolean isExplore_mode() {
        return explore_mode;
    }

    public void setExplore_mode(boolean explore_mode) {
        this.explore_mode = explore_mode;
    }

    public boolean isJustCommissioned() {
        return justCommissioned;
    }

    public void setJustCommissioned(boolean justCommissioned) {
        this.justCommissioned = justCommissioned;
    }

    public CustomMoodsNames getCustomMoodsNames() {
        return customMoodsNames;
    }

    public void setCustomMoodsNames(CustomMoodsNames customMoodsNames) {
        this.customMoodsNames = customMoodsNames;
    }

    public DateTime getValidUntil() {
        return validUntil;
    }

    /**
     * A null validUntil counts as valid. Otherwise the profile is valid only while the expiry is
     * strictly after now, so it is already invalid at the exact moment of validUntil.
     */
    public boolean isValid(){

        if(validUntil == null)
            return true;
        else{
            if(validUntil.isAfter(DateTime.now()))
                return true;
            else return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getId(){
        return id;
    }

    public void setID(String id){
        this.id = id;
    }

    public ProfileBridgeList getProfileBridges() {
        return profileBridges;
    }

    /**
     * Builds a fresh map keyed by room identifier on each call; if two rooms share an identifier,
     * the later one in the list wins.
     */
    public HashMap<String,ProfileRoom> getRooms() {
        HashMap<String, ProfileRoom> result = new HashMap<>();
        for(ProfileRoom r : this.rooms){
            result.put(r.getRoomIdentifier(),r);
        }

        return result;
    }

    /**
     * Set as a side effect of getRoomsArray; it holds the empty string until that method has run
     * once.
     */
    public static transient String ALL_ROOM_ID = "";

    /**
     * Replaces the room list with one that may start with a synthetic All Rooms entry and numbers
     * each room's fake_identifier from 4 upward. The returned list also becomes this.rooms.
     */
    public ArrayList<ProfileRoom> getRoomsArray(){
        ArrayList<ProfileRoom> temp = new ArrayList<>();

        ProfileRoom T = new ProfileRoom();

        T.setRoomName("All Rooms");
        // The identifier is taken from the SDK's active profile, not from this object. Example: id
        // "abcdefghijklmnopqrstuvwxyz" is cut to its first 20 characters, giving
        // "99999_abcdefghijklmnopqrst".
        String identifier = LmfSDK.getInstance().getActiveProfile().getId();
        if(identifier.length() >= 20){
            identifier = identifier.substring(0,20);
        }
        identifier = "99999" +"_" +identifier;
        T.identifier = identifier;

        ALL_ROOM_ID = T.identifier;
        Log2.debug("ALL ROOMS ID="+ALL_ROOM_ID);

        T.setRoomName("All Rooms");

        int offFrame = 4;
        // The synthetic entry is added only when there are at least two rooms and none already has
        // its identifier, compared ignoring case. A second call therefore finds it present and
        // does not add it again.
        if(rooms.size() > 1)
        {

            boolean containsAllRooms = false;
            for(ProfileRoom pT : rooms){
                if(pT.getRoomIdentifier().equalsIgnoreCase(T.getRoomIdentifier())){
                    containsAllRooms = true;
                }
            }
            if(containsAllRooms == false){
                temp.add(0,T);
            }
        }

        // Numbering covers everything in rooms. A first call with rooms A and B gives A "4" and B
        // "5" and leaves the new All Rooms entry unnumbered. A repeated call numbers the kept All
        // Rooms entry "4", and A and B shift to "5" and "6".
        int count = offFrame;

        if(this.rooms != null && this.rooms.size() > 0 ){
            for(ProfileRoom pT : rooms){
                pT.fake_identifier = String.valueOf(count);
                temp.add(pT);
                count ++;
            }
        }
        // Clearing empties the old list object itself, so a list obtained earlier from
        // getRoomsDirect or passed to setRooms becomes empty.
        this.rooms.clear();
        this.rooms = temp;
        return this.rooms;

    }


    /**
     * Returns the live list without adding the synthetic room or renumbering.
     */
    public ArrayList<ProfileRoom> getRoomsDirect() {
        return rooms;
    }

    /**
     * Creates the container lazily so that a profile loaded without this JSON key can still take
     * settings.
     */
    public void setCustomColorSettings(HashMap<String, ArrayList<CustomConfigState>> config_settings){
        if(this.customConfig == null)
            customConfig = new CustomColorSettings();
        this.customConfig.setCustomConfigStateHashMap(config_settings);
    }

    public void setDefaultColorSettings(HashMap<String, ArrayList<DefaultConfigState>> config_settings){
        if(this.defaultConfig == null)
            defaultConfig = new DefaultColorSettings();
        this.defaultConfig.setCustomConfigStateHashMap(config_settings);
    }

    public HashMap<String, ArrayList<CustomConfigState>> getCustomColorSettings() {
        if(customConfig != null )
            return  customConfig.getConfigHashMap();
        return null;
    }

    public HashMap<String, ArrayList<DefaultConfigState>> getDefaultSettings() {
        if(defaultConfig != null) {
            return defaultConfig.getConfigHashMap();
        }
        return null;
    }

    public ArrayList<LmfHueSceneMapping> getScenes_map() {
        if (scenes_map != null)
            return scenes_map;
        return null;
    }

    /**
     * When the current list is null, the argument is copied into a new list, and addAll then
     * requires it to be non-null. Otherwise the argument itself becomes the field, so later
     * changes by the caller show up here.
     */
    public void setScenes_map(ArrayList<LmfHueSceneMapping> scenes_map) {
        if(this.scenes_map == null){
            this.scenes_map = new ArrayList<>();
            this.scenes_map.addAll(scenes_map);}
        else
            this.scenes_map = scenes_map;
    }

    public ArrayList<ConfigPermissions> getProfile_permissions() {
        if (profile_permissions != null)
            return profile_permissions;
        return null;
    }

    /**
     * Always copies: into a new list when none exists, otherwise into the existing list after
     * clearing it, so references to that list stay valid.
     */
    public void setProfile_permissions(ArrayList<ConfigPermissions> profile_permissions) {
        if(this.profile_permissions == null){
            this.profile_permissions = new ArrayList<>();
            this.profile_permissions.addAll(profile_permissions);}
        else {
            this.profile_permissions.clear();
            this.profile_permissions.addAll(profile_permissions) ;
        }
    }
    /**
     * Returns the username lowercased, or "" when it is empty or null.
     */
    public String getProfileUsername() {
        if(!"".equals(username) && username != null)return username.toLowerCase();
            else return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(logo);
        dest.writeParcelable(profileBridges, flags);
        dest.writeTypedList(rooms);
        dest.writeParcelable(defaultConfig, flags);
        dest.writeParcelable(customConfig, flags);
        dest.writeTypedList(schedulers);
        dest.writeTypedList(timers);
        dest.writeTypedList(profile_permissions);
        dest.writeTypedList(scenes_map);
        dest.writeStringList(project_moods);
        // writeList stores each element with its class information, which is why readFromParcel
        // supplies CustomMood's class loader.
        dest.writeList(custom_moods);
        dest.writeParcelable(customMoodsNames, flags);
        dest.writeByte((byte) (hasCustomMoods ? 1 : 0));
        dest.writeByte((byte) (isStage ? 1 : 0));
        dest.writeByte((byte) (explore_mode ? 1 : 0));
        dest.writeByte((byte) (xicatoManualMapping ? 1 : 0));
    }

    public void readFromParcel(Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
        this.username = in.readString();
        this.logo = in.readString();
        this.profileBridges = in.readParcelable(ProfileBridgeList.class.getClassLoader());
        // Lists are rebuilt as new objects, so after a proxy call the caller's Profile holds new
        // list references rather than refilled old ones.
        this.rooms = in.createTypedArrayList(ProfileRoom.CREATOR);
        this.defaultConfig = in.readParcelable(DefaultColorSettings.class.getClassLoader());
        this.customConfig = in.readParcelable(CustomColorSettings.class.getClassLoader());
        this.schedulers = in.createTypedArrayList(ProfileScheduler.CREATOR);
        this.timers = in.createTypedArrayList(ProfileTimer.CREATOR);
        this.profile_permissions = in.createTypedArrayList(ConfigPermissions.CREATOR);
        this.scenes_map = in.createTypedArrayList(LmfHueSceneMapping.CREATOR);
        this.project_moods = in.createStringArrayList();
        // readList fills an existing list, so a fresh one is created first.
        this.custom_moods = new ArrayList<CustomMood>();
        in.readList(this.custom_moods, CustomMood.class.getClassLoader());
        this.customMoodsNames = in.readParcelable(CustomMoodsNames.class.getClassLoader());
        this.hasCustomMoods = in.readByte() != 0;
        this.isStage = in.readByte() != 0;
        this.explore_mode = in.readByte() != 0;
        this.xicatoManualMapping = in.readByte() !=  0;
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public boolean isStage() {
        return isStage;
    }

    public void setIsStage(boolean isStage) {
        this.isStage = isStage;
    }

    /**
     * True as soon as one paired bridge has a type containing none of "philips", "tcp", "greenwave"
     * or "dummy", ignoring case. With no bridge list the result is false.
     */
    public boolean hasUnknownBridges(){
        boolean answer = false;
        if(profileBridges != null) {
            for( int i = 0; i < profileBridges.getPairedBridges().size(); i++){
                if (!profileBridges.getPairedBridges().get(i).getType().toLowerCase().contains("philips") && !profileBridges.getPairedBridges().get(i).getType().toLowerCase().contains("tcp") && !profileBridges.getPairedBridges().get(i).getType().toLowerCase().contains("greenwave") && !profileBridges.getPairedBridges().get(i).getType().toLowerCase().contains("dummy")) {
                    answer = true;
                    break;
                }
            }
        }
        return answer;
    }



    public void setName(String name) {
        this.name = name;
    }

    public void setRooms(ArrayList<ProfileRoom> rooms) {
        this.rooms = rooms;
    }

    public void setProfileBridges(ProfileBridgeList profileBridges) {
        this.profileBridges = profileBridges;
    }

    /**
     * Adds the light to the first room whose identifier matches exactly. It does nothing if no
     * room matches and does not check whether the light is already there.
     */
    public void addLightToRoom(String roomId,String lightId){
        for(ProfileRoom r : rooms){
            if(r.getRoomIdentifier().equals(roomId)){
                r.lights.add(lightId);
                break;
            }
        }
    }

    public ProfileBridgeList getProfileBridgesForTemplate() {
        return profileBridges;
    }

    /**
     * Produces one TemplateUploadRoom per room, in list order, including any synthetic entry
     * getRoomsArray added.
     */
    public ArrayList<TemplateUploadRoom> getRoomsAsTemplateUploadRooms(){
        ArrayList<TemplateUploadRoom> result = new ArrayList<>();
        TemplateUploadRoom tmp;
        for(ProfileRoom r : rooms){
            tmp = new TemplateUploadRoom(r);
            result.add(tmp);
        }
        return result;
    }

    /**
     * Starts from the default settings converted to the custom type, then overlays the custom
     * settings key by key. For a shared key, each custom item overwrites ct, brightness and colour
     * config of the first default item with the same entity id (ignoring case), or is appended if
     * none matches. Keys found only in the custom map are added with the custom list itself.
     * Example: default r1 = [L1 ct 300, L2] and custom r1 = [l1 ct 400, L3] give r1 = [L1 ct 400,
     * L2, L3].
     */
    public CustomColorSettings getBothDefaultAndCustomConfigs(){
        CustomColorSettings answer = new CustomColorSettings();
        if(defaultConfig != null){
            answer.customConfigStateHashMap = defaultConfig.getMapAsCustomConfig();
        }
        if(answer.customConfigStateHashMap != null && answer.customConfigStateHashMap.size() > 0){
            if(customConfig != null && customConfig.customConfigStateHashMap != null && customConfig.customConfigStateHashMap.size() > 0){
                for (Map.Entry<String, ArrayList<CustomConfigState>> entry : customConfig.customConfigStateHashMap.entrySet())
                {
                    String key = entry.getKey();
                    if( answer.customConfigStateHashMap.containsKey(key)){
                        boolean found2;
                        ArrayList<CustomConfigState> currentList = answer.customConfigStateHashMap.get(key);
                        for(CustomConfigState newItem : customConfig.customConfigStateHashMap.get(key)){
                            found2 = false;
                            for (CustomConfigState oldItem : currentList){
                                if(!found2 && newItem.getEntityId().equalsIgnoreCase(oldItem.entity_id)){
                                    found2 = true;
                                    oldItem.ct = newItem.getCT();
                                    oldItem.brightness = newItem.getBrightness();
                                    oldItem.attributedColorConfig = newItem.getAttributedColorConfig();
                                }
                            }
                            if(!found2){
                                currentList.add(newItem);
                            }
                        }
                    }
                    else{
                        answer.customConfigStateHashMap.put(entry.getKey(),entry.getValue());
                    }
                }
            }
        }
        else {
            // With no default entries, the whole custom map is copied in when it exists.
            if(customConfig != null)
            answer.customConfigStateHashMap.putAll(customConfig.getConfigHashMap());
        }
        return answer;
    }
    /**
     * Converts the merged map back to DefaultConfigState lists in the same order; keys whose list
     * is null or empty are dropped.
     */
    public DefaultColorSettings getBothDefaultAndCustomConfigsAsDefaultCustomSettings() {
        CustomColorSettings merged = getBothDefaultAndCustomConfigs();
        DefaultColorSettings result = new DefaultColorSettings();
        ArrayList<DefaultConfigState> resultList;
        String id;


        if(merged.customConfigStateHashMap.size() > 0){
            for (Map.Entry<String, ArrayList<CustomConfigState>> entry : merged.customConfigStateHashMap.entrySet()){
                ArrayList<CustomConfigState> list = entry.getValue();
                if(list != null && list.size()>0 ){
                    id = entry.getKey();
                    ArrayList<DefaultConfigState> newList = new ArrayList<DefaultConfigState>();

                    for(int i = 0; i < list.size(); i++){
                        newList.add(new DefaultConfigState(list.get(i)));
                    }
                    result.defaultConfigStateHashMap.put(id,newList);

                }
            }

        }



        return result;
    }



    /**
     * Keeps, in order, only rooms with at least one light, in a new list; the old list object is
     * left as it was.
     */
    public void removeEmptyRooms(){
         ArrayList<ProfileRoom> frontEndRooms = new ArrayList<>();
         for(ProfileRoom r : rooms){
             if(r.lights != null && r.lights.size() > 0){
                 frontEndRooms.add(r);
             }
         }
        rooms = frontEndRooms;
    }

    /**
     * Appends rooms whose identifier (exact, case-sensitive match) is not already present, and
     * leaves existing rooms unchanged. Two new rooms that share an identifier not yet present are
     * both added, because only the original list is checked.
     */
    public void updateRooms(ArrayList<ProfileRoom> newRooms){
        ArrayList<ProfileRoom> toAdd = new ArrayList<>();
        for(int i = 0; i < newRooms.size(); i++){
            boolean found = false;
            for(int j = 0; j< rooms.size(); j++){
                if(newRooms.get(i).getRoomIdentifier().equals(rooms.get(j).getRoomIdentifier())){
                    found = true;
                    break;
                }
            }
            if(!found){
                toAdd.add(newRooms.get(i));
            }
        }
        if(toAdd.size() > 0){
            this.rooms.addAll(toAdd);
        }
    }

    public boolean isXicatoManualMapping() {
        return xicatoManualMapping;
    }

    public void setXicatoManualMapping(boolean xicatoManualMapping) {
        this.xicatoManualMapping = xicatoManualMapping;
    }
}
