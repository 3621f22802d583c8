// Stand-in for the Philips Hue Java SDK: a light of the bridge. Gson builds it from the bridge's light object
// (GET /api/<u>/lights/<id>), so no field shares a JSON key with another type ("type" and "state" are not fields;
// callers set them with setLightType and setLastKnownLightState).
package com.philips.lighting.model;

public class PHLight extends PHBridgeResource {
    private String identifier;
    private String name;
    private PHLightType lightType = PHLightType.UNKNOWN_LIGHT;
    private PHLightState lastKnownLightState;

    public enum PHLightType {
        UNKNOWN_LIGHT, COLOR_LIGHT, CT_LIGHT, ON_OFF_LIGHT, DIM_LIGHT, CT_COLOR_LIGHT;

        // The bridge's "type" text of a light.
        static PHLightType fromBridgeType(String type) {
            if (type == null) return UNKNOWN_LIGHT;
            switch (type.toLowerCase()) {
                case "extended color light":
                    return CT_COLOR_LIGHT;
                case "color light":
                    return COLOR_LIGHT;
                case "color temperature light":
                    return CT_LIGHT;
                case "dimmable light":
                    return DIM_LIGHT;
                case "on/off light":
                case "on/off plug-in unit":
                    return ON_OFF_LIGHT;
                default:
                    return UNKNOWN_LIGHT;
            }
        }
    }

    public enum PHLightColorMode {
        COLORMODE_UNKNOWN, COLORMODE_NONE, COLORMODE_CT, COLORMODE_HUE_SATURATION, COLORMODE_XY;

        // The bridge's "colormode" text of a light state ("ct", "hs" or "xy").
        public static PHLightColorMode fromString(String mode) {
            if (mode == null) return COLORMODE_NONE;
            switch (mode) {
                case "ct":
                    return COLORMODE_CT;
                case "hs":
                    return COLORMODE_HUE_SATURATION;
                case "xy":
                    return COLORMODE_XY;
                default:
                    return COLORMODE_UNKNOWN;
            }
        }
    }

    public PHLight() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public PHLightState getLastKnownLightState() {
        return lastKnownLightState;
    }

    public void setLastKnownLightState(PHLightState lastKnownLightState) {
        this.lastKnownLightState = lastKnownLightState;
    }

    public PHLightType getLightType() {
        return lightType;
    }

    public void setLightType(String type) {
        this.lightType = PHLightType.fromBridgeType(type);
    }

    void setLightTypeValue(PHLightType lightType) {
        this.lightType = lightType;
    }

    public boolean supportsCT() {
        return lightType == PHLightType.CT_LIGHT || lightType == PHLightType.CT_COLOR_LIGHT;
    }

    @Override
    public String toString() {
        PHLightState s = lastKnownLightState;
        return "PHLight{id=" + identifier + ", name=" + name + ", type=" + lightType
                + (s == null ? "" : ", on=" + s.isOn() + ", reachable=" + s.isReachable() + ", bri=" + s.getBrightness()
                + ", hue=" + s.getHue() + ", sat=" + s.getSaturation() + ", ct=" + s.getCt()) + "}";
    }
}
