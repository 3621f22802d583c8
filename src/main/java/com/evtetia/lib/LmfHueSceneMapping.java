/*
 * Holds one mapping that ties a scene id and scene name to a room id, a bridge MAC and a mood
 * name, and moves it between processes as a Parcelable. Profile keeps a list of these in
 * scenes_map and parcels them with writeTypedList and createTypedArrayList.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class LmfHueSceneMapping implements Parcelable {
    String scene_name ;
    String scene_id;
    String room_id;
    String bridge_mac;
    String mood_name;

    /**
     * The argument order (id, name, room, bridge, mood) differs from the parcel order, so keep
     * readFromParcel and writeToParcel matched to each other, not to this signature.
     */
    public LmfHueSceneMapping(String s_id, String s_name, String r_id, String bridge_mac, String mood_name){
        this.scene_id = s_id;
        this.scene_name = s_name;
        this.room_id = r_id;
        this.bridge_mac = bridge_mac;
        this.mood_name = mood_name;
    }

    public LmfHueSceneMapping(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<LmfHueSceneMapping> CREATOR = new Parcelable.Creator<LmfHueSceneMapping>() {
        public LmfHueSceneMapping createFromParcel(Parcel in) {
            return new LmfHueSceneMapping(in);
        }

        public  LmfHueSceneMapping[] newArray(int size) {
            return new LmfHueSceneMapping[size];
        }
    };

    /**
     * Reads five strings in exactly the order writeToParcel writes them; changing one method
     * without the other shifts every later field.
     */
    public void readFromParcel(Parcel in){
        this.scene_id = in.readString();
        this.scene_name = in.readString();
        this.room_id = in.readString();
        this.mood_name = in.readString();
        this.bridge_mac = in.readString();
    }

    public String getSceneName(){
        return this.scene_name;
    }

    public String getRoomId(){ return this.room_id ; }

    public String getSceneId() { return this.scene_id; }
    public String getMoodName() { return this.mood_name; }

    public String getBridge_mac(){return this.bridge_mac; }


    public void setMoodName(String mood_name)
    {  this.mood_name = mood_name; }

    public void setSceneName(String scene_name)
    {  this.scene_name = scene_name; }

    public void setRoomId(String room_id)
    {  this.room_id = room_id; }

    public void setSceneId(String scene_id)
    {  this.scene_id = scene_id; }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scene_id);
        dest.writeString(scene_name);
        dest.writeString(room_id);
        dest.writeString(mood_name);
        dest.writeString(bridge_mac);

    }


    public String encryptScene(String s,String lmfKey){
        return null;
    }
}
