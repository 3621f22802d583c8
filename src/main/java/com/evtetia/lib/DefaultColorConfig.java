package com.evtetia.lib;

import android.os.Parcel;

/**
 * The colour of a default light state: red, green and blue floats on a 0 to 255 scale, like
 * CustomColorConfig, parcelled as its own type.
 */
public class DefaultColorConfig extends CustomColorConfig {

    public static final Creator<DefaultColorConfig> CREATOR = new Creator<DefaultColorConfig>() {
        @Override
        public DefaultColorConfig createFromParcel(Parcel in) {
            return new DefaultColorConfig(in);
        }

        @Override
        public DefaultColorConfig[] newArray(int size) {
            return new DefaultColorConfig[size];
        }
    };

    public DefaultColorConfig(float nred, float ngreen, float nblue) {
        super(nred, ngreen, nblue);
    }

    protected DefaultColorConfig(Parcel in) {
        super(in);
    }
}
