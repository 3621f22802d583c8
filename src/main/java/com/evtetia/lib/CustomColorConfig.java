/*
 * Stores one red, green and blue triple as floats and carries it through an Android Parcel. The
 * three values are written and read in the same order: red, green, blue. Values stay in whatever
 * range the caller supplies, and the Max1 getters rescale them on request.
 */
package com.evtetia.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomColorConfig implements Parcelable {
    float red;
    float green;
    float blue;

    public static final Creator<CustomColorConfig> CREATOR = new Creator<CustomColorConfig>() {
        @Override
        public CustomColorConfig createFromParcel(Parcel in) {
            return new CustomColorConfig(in);
        }

        @Override
        public CustomColorConfig[] newArray(int size) {
            return new CustomColorConfig[size];
        }
    };

    public CustomColorConfig(float nred, float ngreen, float nblue) {
        red = nred;
        green = ngreen;
        blue = nblue;
    }

    protected CustomColorConfig(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {

        red = in.readFloat();
        green = in.readFloat();
        blue = in.readFloat();
    }

    public float getRed() {
        return this.red;
    }

    public float getGreen() {
        return this.green;
    }

    public float getBlue() {
        return this.blue;
    }

    /**
     * The int parameter is widened to float, so a fractional component can only be set through the
     * constructor or a Parcel.
     */
    public void setRed(int newRed) {
        red = (float) newRed;
    }

    public void setGreen(int newGreen) {

        green = (float) newGreen;
    }

    public void setBlue(int newBlue) {
        blue = (float) newBlue;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly, because a Parcel has no field names, only
     * a position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeFloat(red);
        dest.writeFloat(green);
        dest.writeFloat(blue);
    }

    /**************
     * <p/>
     * 			***Some methods to scale the values
     * 	                 from 0 - 255 to 0 - 1
     * <p/>
     * 	***************/
    public float getRedMax1() {//convert by dividing the value
        // The stored value is divided by 255, so a stored 255 gives 1.0 and 128 gives about 0.502.
        // Inputs above 255 give results above 1.
        return this.red / 255f;
    }

    public float getGreenMax1() {
        return this.green / 255f;
    }

    public float getBlueMax1() {
        return this.blue / 255f;
    }
}
