// Stand-in for the Philips Hue Java SDK: a light's state as the bridge sends and takes it ("state" of a light,
// "action" of a group, a scene's light state). Unset values are null and are not sent.
package com.philips.lighting.model;

public class PHLightState {
    private Boolean on;
    private Integer hue;
    private Integer saturation;
    private Integer brightness;
    private Integer ct;
    private Boolean reachable;
    private PHLight.PHLightColorMode colorMode;
    private Integer transitionTime;

    public PHLightState() {
    }

    public Boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public Integer getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public Integer getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public Integer getCt() {
        return ct;
    }

    public void setCt(int ct) {
        this.ct = ct;
    }

    public Boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public void setColorMode(PHLight.PHLightColorMode colorMode) {
        this.colorMode = colorMode;
    }

    public void setTransitionTime(int transitionTime) {
        this.transitionTime = transitionTime;
    }

    Integer getTransitionTime() {
        return transitionTime;
    }

    PHLight.PHLightColorMode getColorMode() {
        return colorMode;
    }
}
