/*
 * Describes one entity's default state in a mood: its id, a DefaultColorConfig, a brightness and a
 * colour temperature, with no changed flag. It can be copied from a CustomConfigState or built
 * from values, and it is read back from a Parcel in the order the fields are written. Equality and
 * hashing use only the entity id, ignoring case, as in CustomConfigState. Its Parcel layout has no
 * trailing flag byte, so it differs from CustomConfigState's layout.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltabex.sdk.lib.utils.LmfUtils;

public class DefaultConfigState implements Parcelable {
    private String entity_id = "";
    private DefaultColorConfig attributedColorConfig;
    private float brightness;
    private int ct;

    public static final Creator<DefaultConfigState> CREATOR = new Creator<DefaultConfigState>() {
        @Override
        public DefaultConfigState createFromParcel(Parcel in) {
            return new DefaultConfigState(in);
        }

        @Override
        public DefaultConfigState[] newArray(int size) {
            return new DefaultConfigState[size];
        }
    };

    /**
     * Reads id, colour, brightness and temperature in the same order writeToParcel writes them.
     */
    protected DefaultConfigState(Parcel in) {
        this.entity_id = in.readString();
        this.attributedColorConfig = in.readParcelable(DefaultColorConfig.class.getClassLoader());
        this.brightness = in.readFloat();
        this.ct = in.readInt();
    }

    /**
     * Copies the colour components into a new DefaultColorConfig, and the source's isChanged flag
     * is not kept. A source with a null colour config throws NullPointerException.
     */
    public DefaultConfigState(CustomConfigState tempCustomConfigState) {
        this.entity_id = tempCustomConfigState.getEntityId();
        this.attributedColorConfig = new DefaultColorConfig(tempCustomConfigState.getAttributedColorConfig().getRed(), tempCustomConfigState.getAttributedColorConfig().getGreen(), tempCustomConfigState.getAttributedColorConfig().getBlue());
        this.brightness = tempCustomConfigState.getBrightness();
        this.ct = tempCustomConfigState.getCT();

    }

    /**
     * The colour object is stored by reference, not copied.
     */
    public DefaultConfigState(String lightId, DefaultColorConfig attributedColorConfig, float brightness, int colortemp) {
        this.entity_id = lightId;
        this.attributedColorConfig = attributedColorConfig;
        this.brightness = brightness;
        this.ct = colortemp;
    }

    /**
     * The hash is case-insensitive to agree with the equalsIgnoreCase comparison in equals.
     */
    public int hashCode() {
        if (entity_id != null) {
            return LmfUtils.caseInsensitiveHash(this.entity_id);
        }
        return super.hashCode();
    }

    public boolean equals(Object thatLightState) {
        if (!(thatLightState instanceof DefaultConfigState)) {
            return false;
        }
        // With a null id, only the same object counts as equal.
        if (this.entity_id == null) {
            return this == thatLightState;
        }
        return this.entity_id.equalsIgnoreCase(((DefaultConfigState) thatLightState).getEntityId());
    }

    /**
     * Sets the internal light id.
     *
     * @param lightId internal light id
     */
    public void setLightId(String lightId) {
        this.entity_id = lightId;
    }

    public void setAttributedColorConfig(DefaultColorConfig cc) {
        this.attributedColorConfig = cc;
    }

    public void setBrightness(float bright) {
        this.brightness = bright;
    }

    public String getEntityId() {
        return this.entity_id;
    }

    public DefaultColorConfig getAttributedColorConfig() {
        return this.attributedColorConfig;
    }

    public float getBrightness() {
        return this.brightness;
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
        // The colour is written as a Parcelable, so its class name is stored ahead of it and the
        // reader can rebuild it.
        dest.writeParcelable(this.attributedColorConfig, flags);
        dest.writeFloat(this.brightness);
        dest.writeInt(this.ct);

    }
}
