/*
 * Abstract, parcelable description of a single light. Subclasses supply its state, identifiers,
 * bridge MAC address and kind, while two public flags track whether it is updating and whether it
 * is reachable.
 */
package com.teltabex.sdk.lib.model.lmf;

import android.os.Parcelable;

public abstract class LmfLight implements Parcelable {

    public enum LightType {

        /**
         * Light type could not be identified
         */
        UNKNOWN,
        /**
         * Color Light
         */
        COLOR,

        /**
         * White Color Light
         */
        WHITE,

        /**
         * On/Off Lights
         */
        ON_OFF,

        /**
         * Tunable White Lights
         */
        TUNABLE_WHITE

    }
    /**
     * Boxed, public and defaulting to false; like reachable below, any caller can change it
     * directly.
     */
    public Boolean updating = false;
    public boolean reachable=false;
    public abstract void setLightState(LmfLightState myState);
    public abstract LmfLightState getLightState();
    public abstract String getBulbIdentifier();
    public abstract LightType getLightType();
    public abstract String getIdentifier();
    public abstract String getBridgeMacAddress();



}
