/*
 * Describes one light in a profile and passes it between components as a Parcelable. It holds the
 * light's identifier on a bridge, its room, display name and color mode, plus numeric codes for
 * fixture and illumination style. Setters turn fixture and illumination names into codes 1–9 and
 * 1–4, and getResourceImageName and getFixtureName turn codes back into names. Equality and
 * hashing both use the lowercased identifier@bridgeMac key, so lights match by identifier and
 * bridge regardless of case. getParsedLightType and getBridgeTypeForExploreMode map the stored
 * color mode and type text to library light-type and bridge-type constants.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;

public class ProfileLight implements Parcelable {

    /**
     * type holds the raw type text set by setType and read by getLightType. lightType is a
     * separate field filled by setLightTypeFromColorMode.
     */
    String type, room;
    public int illuminationType, fixtureType;
    public String lightType;
    public String name, identifier, bridgeMac, colormode;
    /**
     * editDeleted, replacementLight and isOffline are not written to the parcel, so an unparceled
     * light has both flags false and replacementLight null.
     */
    public transient boolean editDeleted;
    boolean supportsColor;
    transient LmfHueProfComLight replacementLight;
    transient boolean isOffline;

    /**
     * Strings start empty so later string checks do not meet null; the name argument then
     * overwrites the empty name.
     */
    public ProfileLight(int illuminationType, int fixtureType, String name) {
        type = "";
        this.lightType = "";
        this.name = "";
        this.identifier = "";
        this.bridgeMac = "";
        this.editDeleted = false;
        this.room = "";
        this.colormode = "";
        this.illuminationType = illuminationType;
        this.fixtureType = fixtureType;
        this.name = name;
        replacementLight = null;
        isOffline = false;
    }

    /**
     * Order must mirror writeToParcel exactly: illuminationType, type, name, fixtureType,
     * identifier, supportsColor byte, bridgeMac, room, lightType, colormode.
     */
    protected ProfileLight(Parcel in) {
        illuminationType = in.readInt();
        type = in.readString();
        name = in.readString();
        fixtureType = in.readInt();
        identifier = in.readString();
        supportsColor = in.readByte() != 0;
        bridgeMac = in.readString();
        room = in.readString();
        lightType = in.readString();
        colormode = in.readString();
    }

    public static final Creator<ProfileLight> CREATOR = new Creator<ProfileLight>() {
        @Override
        public ProfileLight createFromParcel(Parcel in) {
            return new ProfileLight(in);
        }

        @Override
        public ProfileLight[] newArray(int size) {
            return new ProfileLight[size];
        }
    };

    public void setColormode(String colormode) {
        this.colormode = colormode;
    }

    /**
     * Null or empty input leaves the code unchanged. Matching ignores case, and an unknown name
     * falls to 1, the same as "table"; for example "LinearStrip" gives 6 and "lamp" gives 1.
     */
    public void setFixtureType(String mFixtureName) {
        if (mFixtureName != null && !mFixtureName.isEmpty()) {
            switch (mFixtureName.toLowerCase()) {
                case "table":
                    this.fixtureType = 1;
                    break;
                case "pendant":
                    this.fixtureType = 2;
                    break;
                case "downlight":
                    this.fixtureType = 3;
                    break;
                case "floor":
                    this.fixtureType = 4;
                    break;
                case "wallsconce":
                    this.fixtureType = 5;
                    break;
                case "linearstrip":
                    this.fixtureType = 6;
                    break;
                case "uplight":
                    this.fixtureType = 7;
                    break;
                case "steplight":
                    this.fixtureType = 8;
                    break;
                case "other":
                    this.fixtureType = 9;
                    break;
                default:
                    this.fixtureType = 1;
                    break;
            }
        }
    }

    /**
     * Follows the same pattern as setFixtureType: null or empty changes nothing and an unknown
     * name falls back to 1. For example "UPDOWN_ILLUM" gives 4.
     */
    public void setIlluminationType(String mIlluminationName) {
        if (mIlluminationName != null && !mIlluminationName.isEmpty()) {
            switch (mIlluminationName.toLowerCase()) {
                case "glow_illum":
                    this.illuminationType = 1;
                    break;
                case "down_illum":
                    this.illuminationType = 2;
                    break;
                case "up_illum":
                    this.illuminationType = 3;
                    break;
                case "updown_illum":
                    this.illuminationType = 4;
                    break;
                default:
                    this.illuminationType = 1;
                    break;
            }
        }
    }

    /**
     * Returns the type field, not lightType, and turns null into an empty string.
     */
    public String getLightType()
    {
        if(this.type == null)
            return "";
        return this.type;
    }

    public String getBridgeMac()
    {
        return this.bridgeMac;
    }

    public String getLightName()
    {
        return this.name;
    }

    public String getRoomIdentifier()
    {
        return this.room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * Builds fixture_illumination from the two codes; for example fixtureType 2 and
     * illuminationType 3 give "pendant_up_illum". A fixture code outside 1–8, including 9 from
     * "other", returns just "other" without looking at illumination. An illumination code outside
     * 1–4 also returns just "other".
     */
    public String getResourceImageName()
    {
        String fix = "";
        String fullName = "";
        String ill = "";

        switch (this.fixtureType)
        {
            case 1:
                fix = "table";
                break;
            case 2:
                fix = "pendant";
                break;
            case 3:
                fix = "downlight";
                break;
            case 4:
                fix = "floor";
                break;
            case 5:
                fix = "wallsconce";
                break;
            case 6:
                fix = "linearstrip";
                break;
            case 7:
                fix = "uplight";
                break;
            case 8:
                fix = "steplight";
                break;
            default:
                fix = "other";
                fullName = fix;
                return fullName;
        }

        switch (this.illuminationType)
        {
            case 1:
                ill = "glow_illum";
                break;
            case 2:
                ill = "down_illum";
                break;
            case 3:
                ill = "up_illum";
                break;
            case 4:
                ill = "updown_illum";
                break;
            default:
                ill = "other";
                fullName = ill;
                return fullName;
        }

        fullName = fix+"_"+ill;
        return fullName;
    }

    //region Setters
    public void setLightName(String lightName)
    {
        this.name = lightName;
    }

    //endregion
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(illuminationType);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeInt(fixtureType);
        dest.writeString(identifier);
        dest.writeByte((byte) (supportsColor ? 1 : 0));
        dest.writeString(bridgeMac);
        dest.writeString(room);
        dest.writeString(lightType);
        dest.writeString(colormode);
    }

    /**
     * Unlike getResourceImageName, this ignores illumination; codes outside 1–8 give "other".
     */
    public String getFixtureName()
    {
        String fixture = "other";
        switch (this.fixtureType)
        {
            case 1:
                fixture = "table";
                break;
            case 2:
                fixture = "pendant";
                break;
            case 3:
                fixture = "downlight";
                break;
            case 4:
                fixture = "floor";
                break;
            case 5:
                fixture = "wallsconce";
                break;
            case 6:
                fixture = "linearstrip";
                break;
            case 7:
                fixture = "uplight";
                break;
            case 8:
                fixture = "steplight";
                break;
            default:
                fixture = "other";
                break;

        }

        return fixture;
    }

    /**
     * Only "hs" and "ct", ignoring case, change lightType; any other mode, or null, leaves it as
     * it was.
     */
    public void setLightTypeFromColorMode()
    {
        if(this.colormode == null)
            return;
        if(this.colormode.equalsIgnoreCase("hs"))
        {
            this.lightType = "Colored_Light";
        }
        else if(this.colormode.equalsIgnoreCase("ct"))
        {
            this.lightType = "Tunable_White_Light";
        }
    }

    /**
     * Never returns null, because concatenation turns a null part into the text "null". For
     * example identifier "7" with bridgeMac "AB12" gives "7@ab12".
     */
    public String getIdAndBridgeMac() {
        return (identifier + "@" + bridgeMac).toLowerCase();
    }

    /**
     * bridgeType must be non-null and is compared ignoring case against the library's bridge-type
     * names. The result starts as COLOR. For the first bridge type, only a "ct" color mode changes
     * it, to TUNABLE_WHITE; "hs" or any other mode keeps COLOR. Each of the other three bridge
     * types gives a fixed kind whatever the color mode, and an unmatched bridgeType keeps COLOR.
     */
    public String getParsedLightType(String bridgeType)
    {
        String lightType = LmfLight.LightType.COLOR.toString();

        if(bridgeType.equalsIgnoreCase(LmfBridge.BridgeType.PHILLIPS_HUE.toString()))
        {
            if(this.colormode != null && !this.colormode.isEmpty())
            {
                if(this.colormode.equalsIgnoreCase("ct"))
                {
                    lightType = LmfLight.LightType.TUNABLE_WHITE.toString();
                }

                else if(this.colormode.equalsIgnoreCase("hs"))
                {
                    lightType = LmfLight.LightType.COLOR.toString();
                }
            }
        }

        else if(bridgeType.equalsIgnoreCase(LmfBridge.BridgeType.KETRA.toString()))
        {
            lightType = LmfLight.LightType.TUNABLE_WHITE.toString();
        }

        else if(bridgeType.equalsIgnoreCase(LmfBridge.BridgeType.XICATO.toString()))
        {
            lightType = LmfLight.LightType.WHITE.toString();
        }

        else if(bridgeType.equalsIgnoreCase(LmfBridge.BridgeType.TCP.toString()))
        {
            lightType = LmfLight.LightType.WHITE.toString();
        }

        return lightType;
    }

    public void setBridgeMac(String bridgeMac) {
        this.bridgeMac = bridgeMac;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setType(String lightType)
    {
        this.type = lightType;
    }

    /**
     * Two lights are equal when their lowercased keys match. Both keys are already lowercase, so
     * hashCode on the same key stays consistent with this.
     */
    @Override
    public boolean equals (Object obj) {
        ProfileLight cObj = (ProfileLight) obj;

        if(this.getIdAndBridgeMac() == null || cObj.getIdAndBridgeMac() == null)
            return false;
        if(this.getIdAndBridgeMac().equalsIgnoreCase(cObj.getIdAndBridgeMac()))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        return getIdAndBridgeMac().hashCode();
    }

    public LmfHueProfComLight getReplacementLight() {
        return replacementLight;
    }

    public void setReplacementLight(LmfHueProfComLight replacementLight) {
        this.replacementLight = replacementLight;
    }

    public boolean isOffline()
    {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    /**
     * Applies the same substring mapping as ProfileBridge.getParsedType to this light's type,
     * which must be non-null. With no match it returns the first branch's constant.
     */
    public  String getBridgeTypeForExploreMode()
    {
        String bType = LmfBridge.BridgeType.PHILLIPS_HUE.toString();
        if(this.type.toLowerCase().contains("philips"))
            bType = LmfBridge.BridgeType.PHILLIPS_HUE.toString();
        else if(this.type.toLowerCase().contains("ketra"))
            bType = LmfBridge.BridgeType.KETRA.toString();
        else if(this.type.toLowerCase().contains("xicato"))
            bType = LmfBridge.BridgeType.XICATO.toString();
        else if(this.type.toLowerCase().contains("greenwave"))
            bType = LmfBridge.BridgeType.TCP.toString();

        return bType;
    }
}
