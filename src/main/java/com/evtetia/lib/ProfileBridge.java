/*
 * Holds one lighting bridge's connection details (name, type text, MAC, API token, IP), a
 * user-enabled flag and its lights, and passes them between Android components as a Parcelable.
 * The parcel constructor reads fields in exactly the order writeToParcel writes them, and builds
 * the lights as a typed list through ProfileLight.CREATOR. getLightsForRoom filters lights by room
 * identifier, setLightsTypes derives each light's type from its color mode, and getParsedType maps
 * the free-text type to a library bridge-type constant.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;

import java.util.ArrayList;
import java.util.List;

public class ProfileBridge implements Parcelable
{
    String name, type, mac, apiToken, ip;
    public List<ProfileLight> lights = new ArrayList<>();
    boolean isUserEnabled;

    /**
     * Every string starts empty, so the getters and getParsedType see no null until the setters
     * run.
     */
    public ProfileBridge()
    {
        this.type = "";
        this.mac = "";
        this.apiToken = "";
        this.ip = "";
        this.name = "";
    }

    /**
     * Read order must match writeToParcel: lights, enabled byte, type, mac, apiToken, ip, name.
     * Reordering either side shifts every later field.
     */
    protected ProfileBridge(Parcel in) {
        lights = in.createTypedArrayList(ProfileLight.CREATOR);
        // The flag travels as one byte: 1 for true and 0 for false.
        isUserEnabled = in.readByte() != 0;
        type = in.readString();
        mac = in.readString();
        apiToken = in.readString();
        ip = in.readString();
        name = in.readString();
    }

    public static final Creator<ProfileBridge> CREATOR = new Creator<ProfileBridge>() {
        @Override
        public ProfileBridge createFromParcel(Parcel in) {
            return new ProfileBridge(in);
        }

        @Override
        public ProfileBridge[] newArray(int size) { return new ProfileBridge[size]; }
    };

    public String getName()
    {
        return this.name;
    }

    public List<ProfileLight> getLights()
    {
        return this.lights;
    }

    public boolean isUserEnabled()
    {
        return this.isUserEnabled;
    }

    public String getType()
    {
        return this.type;
    }

    public String getMac()
    {
        return this.mac;
    }

    public String getApiToken()
    {
        return this.apiToken;
    }

    public String getIp()
    {
        return this.ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    /**
     * roomName must be non-null. When it matches Profile.ALL_ROOM_ID ignoring case, the bridge's
     * own list is returned, so changes to the result change the bridge. Otherwise a new list holds
     * the lights whose room identifier matches ignoring case.
     */
    public List<ProfileLight> getLightsForRoom(String roomName)
    {
        ArrayList<ProfileLight> lits = new ArrayList<>();
        if(roomName.equalsIgnoreCase(Profile.ALL_ROOM_ID)) {
            return this.lights;
        }
        else
        {
            for (ProfileLight light : this.lights) {
                if (light.getRoomIdentifier().toLowerCase().equalsIgnoreCase(roomName))
                    lits.add(light);
            }
        }
        return lits;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(lights);
        dest.writeByte((byte) (isUserEnabled ? 1 : 0));
        dest.writeString(type);
        dest.writeString(mac);
        dest.writeString(apiToken);
        dest.writeString(ip);
        dest.writeString(name);
    }

    /**
     * Each light's colormode must already be set. Lights with modes other than "hs" or "ct" keep
     * their lightType.
     */
    public void setLightsTypes()
    {
        for(int i = 0; i < this.lights.size(); i++)
        {
            this.lights.get(i).setLightTypeFromColorMode();
        }
    }

    /**
     * Lowercases type, so type must be non-null. It checks four substrings in order and the first
     * hit wins. A type containing none of them falls back to the same constant as the first
     * branch.
     */
    public String getParsedType() {

        String mType = LmfBridge.BridgeType.PHILLIPS_HUE.toString();
        if(this.type.toLowerCase().contains("philips"))
            mType = LmfBridge.BridgeType.PHILLIPS_HUE.toString();
        else if(this.type.toLowerCase().contains("ketra"))
            mType = LmfBridge.BridgeType.KETRA.toString();
        else if(this.type.toLowerCase().contains("xicato"))
            mType = LmfBridge.BridgeType.XICATO.toString();
        else if(this.type.toLowerCase().contains("greenwave"))
            mType = LmfBridge.BridgeType.TCP.toString();
        return mType;
    }

    public void setUserEnabled(boolean userEnabled) {
        isUserEnabled = userEnabled;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public void setLights(List<ProfileLight> lights) {
        this.lights = lights;
    }
}
