/*
 * Describes one entity's state inside a custom mood: its id, a colour, a brightness, a colour
 * temperature and a changed flag. It can be built from a DefaultConfigState, which copies the
 * values and marks the state as changed, or built directly from values. Equality and hashing use
 * only the entity id, ignoring case, so a list or set treats two states for the same id as one.
 * The Parcel layout is id, colour Parcelable, brightness, temperature and a single byte for the
 * flag.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltabex.sdk.lib.utils.LmfUtils;

public class CustomConfigState implements Parcelable {
    public String entity_id = "";
    public CustomColorConfig attributedColorConfig;
    public float brightness;
    public int ct;
    /**
     * Set only by the DefaultConfigState constructor and setIsChanged. It is carried through the
     * Parcel as one byte.
     */
    public boolean isChanged = false;

    public static final Creator<CustomConfigState> CREATOR = new Creator<CustomConfigState>() {
        @Override
        public CustomConfigState createFromParcel(Parcel in) {
            return new CustomConfigState(in);
        }

        @Override
        public CustomConfigState[] newArray(int size) {
            return new CustomConfigState[size];
        }
    };

    protected CustomConfigState(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds a new CustomColorConfig from the source's colour components instead of sharing the
     * source's colour object. A source with a null colour config throws NullPointerException.
     */
    public CustomConfigState(DefaultConfigState tempDefaultConfigState) {
        this.entity_id = tempDefaultConfigState.getEntityId();
        this.attributedColorConfig = new CustomColorConfig(tempDefaultConfigState.getAttributedColorConfig().getRed(), tempDefaultConfigState.getAttributedColorConfig().getGreen(), tempDefaultConfigState.getAttributedColorConfig().getBlue());
        this.brightness = tempDefaultConfigState.getBrightness();
        this.ct = tempDefaultConfigState.getCT();
        // Marks the copy as changed. This separates it from states built with the value
        // constructor, which leaves the flag false.
        isChanged = true;
    }

    /**
     * The colour object is stored by reference, not copied.
     */
    public CustomConfigState(String lightId, CustomColorConfig attributedColorConfig, float brightness, int colortemp) {
        this.entity_id = lightId;
        this.attributedColorConfig = attributedColorConfig;
        this.brightness = brightness;
        this.ct = colortemp;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, colour, brightness, temperature,
     * flag byte.
     */
    public void readFromParcel(Parcel in) {
        this.entity_id = in.readString();
        this.attributedColorConfig = in.readParcelable(CustomColorConfig.class.getClassLoader());
        this.brightness = in.readFloat();
        this.ct = in.readInt();
        this.isChanged = in.readByte() != 0;

    }

    /**
     * Hashes the id without regard to case so the result agrees with equals. For example, "Lamp1"
     * and "LAMP1" hash alike and compare equal.
     */
    public int hashCode() {
        if (entity_id != null) {
            return LmfUtils.caseInsensitiveHash(this.entity_id);
        }
        return super.hashCode();
    }

    public boolean equals(Object thatLightState) {
        if (!(thatLightState instanceof CustomConfigState)) {
            return false;
        }
        // With no id, only the same object counts as equal, matching the identity hash used above.
        if (this.entity_id == null) {
            return this == thatLightState;
        }
        // Colour, brightness and temperature are ignored. A state whose id is null never matches
        // one that has an id.
        return this.entity_id.equalsIgnoreCase(((CustomConfigState) thatLightState).getEntityId());
    }

    /**
     * Sets the internal light id.
     *
     * @param lightId internal light id
     */
    public void setLightId(String lightId) {
        this.entity_id = lightId;
    }

    public void setAttributedColorConfig(CustomColorConfig cc) {
        this.attributedColorConfig = cc;
    }

    public void setBrightness(float bright) {
        this.brightness = bright;
    }

    public String getEntityId() {
        return this.entity_id;
    }

    public CustomColorConfig getAttributedColorConfig() {
        return this.attributedColorConfig;
    }

    public float getBrightness() {
        return this.brightness;
    }

    public boolean getIsChanged() {
        return this.isChanged;
    }

    public void setIsChanged(boolean isChanged) {

        this.isChanged = isChanged;
    }

    public int getCT() {
        return this.ct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.entity_id);
        dest.writeParcelable(this.attributedColorConfig, flags);
        dest.writeFloat(this.brightness);
        dest.writeInt(this.ct);
        dest.writeByte((byte) (isChanged ? 1 : 0));
    }
}
