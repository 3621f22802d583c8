/*
 * Pairs an LmfColor with an on/off flag and an optional light id, all set through the constructor
 * and plain setters.
 */
package com.teltabex.sdk.lib.model.lmf;

/**
 * Describes the light status
 */
public class LmfLightState {

    private boolean on = false;
    private LmfColor color;
    private String lightId;

    public LmfLightState(LmfColor color, boolean on) {
        this.color = color;
        this.on = on;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LmfLightState) {
            LmfLightState myState = (LmfLightState) obj;
            // Two states are equal when their colors match by RGB and their on flags match.
            // lightId is not compared, so two different lights in the same state are equal.
            if (color.equals(myState.color) && on == myState.on) {
                return true;
            }
        }
        return false;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public LmfColor getColor() {
        return color;
    }

    public void setColor(LmfColor color) {
        this.color = color;
    }

    public String getLightId() {
        return lightId;
    }

    public void setLightId(String lightId) {
        this.lightId = lightId;
    }

}
