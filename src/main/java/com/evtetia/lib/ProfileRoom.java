/*
 * Holds a room's name, identifier and light list, a list pairing moods with scene ids, and
 * in-memory state: lights on, brightness, active index and an online flag. Only name, identifier
 * and fake_identifier go into the parcel. An unparceled room therefore has lights null, an empty
 * scene list and the default values from the field initializers. setActiveIndex keeps the last
 * non-negative index as the previous one.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.profile.SceneForRoom;

import java.util.ArrayList;

public class ProfileRoom implements Parcelable
{
    String name, identifier;
    public ArrayList<String> lights;
    public String fake_identifier;

    public static String ALL_ROOMS_ID = "99999";
    ArrayList<SceneForRoom> sceneForMood = new ArrayList<>();

    private transient boolean lightsOn = false;
    private transient float brightness = 125.0f;
    private transient float initialBrightness = 125.0f;
    private transient int activeIndex = -1;
    private transient int previousActiveIndex = 0;
    private transient boolean hasOnlineLights = true;

    public ProfileRoom()
    {
        this.name = "";
        this.identifier = "";
        this.fake_identifier = "";
    }

    protected ProfileRoom(Parcel in) {
        name = in.readString();
        identifier = in.readString();
        fake_identifier = in.readString();
    }

    public static final Creator<ProfileRoom> CREATOR = new Creator<ProfileRoom>() {
        @Override
        public ProfileRoom createFromParcel(Parcel in) {
            return new ProfileRoom(in);
        }

        @Override
        public ProfileRoom[] newArray(int size) {
            return new ProfileRoom[size];
        }
    };

    public String getFakeIdentifier()
    {
        return this.fake_identifier;
    }
    /**
     * Also sets identifier, so getRoomIdentifier returns the fake value until setRoomIdentifier
     * replaces it.
     */
    public void setFakeIdentifier(String fakeIdentifier)
    {
        this.fake_identifier = fakeIdentifier;
        this.identifier = fakeIdentifier;
    }
    public String getRoomName()
    {
        return this.name;
    }
    public String getRoomIdentifier()
    {
        return this.identifier;
    }

    /**
     * Appends without checking for an existing entry for the same mood, so with duplicates
     * getSceneForMood returns the first one added.
     */
    public void setSceneForMood(int sceneId, ConfigMood mood)
    {
        SceneForRoom scene = new SceneForRoom();
        scene.mood = mood;
        scene.sid = sceneId;
        this.sceneForMood.add(scene);
    }
    /**
     * Matches mood titles ignoring case and returns 0 when no scene matches. The given mood and
     * every stored mood must have non-null titles.
     */
    public long getSceneForMood(ConfigMood mood)
    {
        for(SceneForRoom scene : this.sceneForMood)
        {
            if (scene.mood.getTitle().equalsIgnoreCase(mood.getTitle()))
                return  scene.sid;
        }
        return 0;
    }
    public void setRoomName(String roomName)
    {
        this.name = roomName;
    }

    @Override
    public int describeContents() { return 0;}
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(identifier);
        dest.writeString(fake_identifier);
    }

    /**
     * Returns only the name, so any code printing the room shows its name.
     */
    @Override
    public String toString() {
        return name;
    }

    public void setRoomIdentifier(String identifier) {
        this.identifier = identifier;
    }

    //---------------------------- a few setters and getters for calculated values corresponding to room
    public boolean isLightsOn() {
        return lightsOn;
    }

    public void setLightsOn(boolean lightsOn) {
        this.lightsOn = lightsOn;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getInitialBrightness() {
        return initialBrightness;
    }

    public void setInitialBrightness(float initialBrightness) {
        this.initialBrightness = initialBrightness;
    }

    public int getPreviousActiveIndex() {
        return previousActiveIndex;
    }

    public void setPreviousActiveIndex(int previousActiveIndex) {
        this.previousActiveIndex = previousActiveIndex;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    /**
     * A negative current index is not saved as previous. From the starting -1, the first call
     * leaves previousActiveIndex at 0; calling with 2 and then 5 leaves active 5 and previous 2.
     */
    public void setActiveIndex(int activeIndex) {
        if (this.activeIndex >= 0)
            setPreviousActiveIndex(this.activeIndex);

        this.activeIndex = activeIndex;
    }

    /**
     * The int cast truncates; the default brightness 125 gives 125*100/255 = 49.
     */
    public int getBrightnessPercentage()
    {
        return (int) (brightness * 100 / 255);
    }

    public boolean hasOnlineLights() {
        return hasOnlineLights;
    }

    public void setHasOnlineLights(boolean hasOnlineLights) {
        this.hasOnlineLights = hasOnlineLights;
    }
}
