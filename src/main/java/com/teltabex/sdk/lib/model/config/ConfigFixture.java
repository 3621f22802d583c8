/*
 * Light states of one fixture for four illumination types, chosen by numeric code, plus an
 * optional display name.
 */
package com.teltabex.sdk.lib.model.config;

public class ConfigFixture {

    ConfigLightState illumination_glow;  // glow === 1
    ConfigLightState illumination_down;  // down === 2
    ConfigLightState illumination_updown;  // updown === 4
    ConfigLightState illumination_up;  // up === 3

    String lightname 		= 		null;

    public String getLightName() {
        return lightname;
    }

    public void setLightName(String lightname) {
        this.lightname = lightname;
    }

    /**
     * Codes: 1 glow, 2 down, 3 up, 4 updown (up and updown are not in field order). An absent
     * state or any other code gives null.
     */
    public ConfigLightState getIlluminationState(int type) {
        switch(type) {

            case 1: 		if(illumination_glow != null)
                return illumination_glow;
            break;
            case 2: 		if(illumination_down != null)
                return illumination_down;
            break;
            case 3: 		if(illumination_up != null)
                return illumination_up;
            break;
            case 4: 		if(illumination_updown != null)
                return illumination_updown;
            break;
        }

        return null;
    }


}
