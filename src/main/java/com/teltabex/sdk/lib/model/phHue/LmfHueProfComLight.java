/*
 * Wraps a Hue SDK PHLight, keyed to a bridge by its MAC address string, as an LmfLight. It also
 * carries values that outside code sets: bridge IP, API token, configured, new-found and paired
 * flags, and an optional ProfCommLight whose name is used for display. The constructor turns the
 * light's last known hue, saturation and brightness into an RGB LmfColor through HSV, or for
 * tunable-white lights stores color temperature and brightness. getLightTypeAsString and
 * getLightName produce readable text.
 */
package com.teltabex.sdk.lib.model.phHue;

import android.graphics.Color;
import android.os.Parcel;

import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;
import com.teltabex.sdk.lib.utils.LmfUtils;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import app.logging.Log2;

import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models.ProfCommLight;

public class LmfHueProfComLight extends LmfLight {

    /**
     * While null, getLightName returns "New Light" instead of a stored name.
     */
    public ProfCommLight profCommLight = null;

    LmfLightState lmfLightState = new LmfLightState(new LmfColor(0,0,0), false);

    /**
     * Flags start as not new, not configured but paired; only the setters change them.
     */
    private boolean isNewFound = false;
    private boolean configured = false;
    private boolean paired = true;

    public PHLight light;

    String bridgeMacAddress;

    /**
     * Filled only by the setters and null until then; nothing in this class reads them.
     */
    String bridgeIpAddress;
    String apiToken;

    /**
     * light must be non-null; unlike a bridge object, only the MAC string is kept for identifiers.
     */
    public LmfHueProfComLight(String bridgeMacAddr, PHLight light){
        super();
        this.light = light;
        bridgeMacAddress = bridgeMacAddr;

        PHLightState currentLightState = light.getLastKnownLightState();

        // All three values must be present, since they are unboxed into ints for the HSV
        // conversion.
        if(currentLightState != null && currentLightState.getHue() != null && currentLightState.getSaturation() != null &&
                currentLightState.getBrightness() != null){
            int usrWantedHue = currentLightState.getHue();
            int usrWantedSaturation = currentLightState.getSaturation();
            int usrWantedBrightness = currentLightState.getBrightness();

            // HSVToColor expects hue in 0..360 degrees and saturation and value in 0..1, so only
            // hue is multiplied by 360, and saturation and brightness are scaled against 254.
            float h_f = LmfUtils.intToFloat(usrWantedHue, 65535) * 360f;
            float s_f = LmfUtils.intToFloat(usrWantedSaturation, 254);
            float b_f = LmfUtils.intToFloat(usrWantedBrightness, MAX_BRIGHTNESS);

            float[] hsv = new float[3];
            hsv[0] = h_f;
            hsv[1] = s_f;
            hsv[2] = b_f;

            int colorInt = Color.HSVToColor(hsv);

            // Extracts the RGB bytes, e.g. 0xFF00FF80 gives red 0, green 255, blue 128; the alpha
            // byte is dropped.
            int red = (colorInt >> 16) & 0xff;
            int green = (colorInt >> 8) & 0xff;
            int blue = (colorInt) & 0xff;

            LmfColor lmfColor = new LmfColor(red, green, blue);
            boolean isOn = currentLightState.isOn();
            lmfLightState = new LmfLightState(lmfColor, isOn);

        }else if(getLightType() == LightType.TUNABLE_WHITE){
            if(currentLightState != null){
                float b_f = LmfUtils.intToFloat(currentLightState.getBrightness(), MAX_BRIGHTNESS);
                LmfColor lmfColor = new LmfColor(0,0,0);
                lmfColor.setCt(currentLightState.getCt());
                lmfColor.setFloatBrightness(b_f);
                boolean isOn = currentLightState.isOn();
                lmfLightState = new LmfLightState(lmfColor, isOn);
            }
        }
    }

    public String getBridgeIpAddress(){
        return bridgeIpAddress;
    }

    public void setBridgeIpAddress(String ipAddress){
        bridgeIpAddress = ipAddress;
    }

    public String getApiToken(){
        return apiToken;
    }

    public void setApiToken(String token){
        apiToken = token;
    }

    public boolean isConfigured(){
        return configured;
    }

    public void setConfigured(boolean b){
        configured = b;
    }

    public boolean isNewFound(){
        return isNewFound;
    }

    public void setNewFound(boolean b){
        isNewFound = b;
    }

    public boolean isPaired(){
        return paired;
    }

    public void setPaired(boolean b){
        paired = b;
    }

    @Override
    public LightType getLightType() {
        PHLight.PHLightType hueType = light.getLightType();
        // CT_COLOR_LIGHT maps to COLOR like COLOR_LIGHT, and unlisted SDK types become UNKNOWN.
        switch (hueType){
            case COLOR_LIGHT:                   return LightType.COLOR;
            case CT_LIGHT:                      return LightType.TUNABLE_WHITE;
            case ON_OFF_LIGHT:                  return LightType.ON_OFF;
            case DIM_LIGHT:                     return LightType.WHITE;
            case CT_COLOR_LIGHT:                return LightType.COLOR;
            default:                            return LightType.UNKNOWN;
        }
    }

    @Override
    public LmfLightState getLightState() {
        return lmfLightState;
    }

    @Override
    public void setLightState(LmfLightState lmfLightState) {
        // Replaces the cached state only; nothing is sent to the bridge.
        this.lmfLightState = lmfLightState;
    }

    @Override
    public String getBulbIdentifier() {
        return light.getIdentifier();
    }

    @Override
    public String getBridgeMacAddress(){
        return bridgeMacAddress;
    }

    @Override
    public String getIdentifier(){
        // Built from the light id, "@" and the stored MAC, e.g. light "5" gives "5@" plus the MAC.
        return light.getIdentifier()+"@"+bridgeMacAddress;
    }

    /**
     * Order matters: "tunable_white" also contains "white", so the tunable test must precede the
     * white test. COLOR gives "Colored light", TUNABLE_WHITE gives "Tunable white light" and WHITE
     * gives "Dimmable light", while ON_OFF and UNKNOWN come back as "on_off" and "unknown".
     */
    public String getLightTypeAsString(){
        String name = getLightType().name().toLowerCase();
        Log2.error("hue as string type="+name);
        if(name.contains("color")){
            name = "Colored light";
        }else if(name.contains("tunable")){
            name = "Tunable white light";
        }else if(name.contains("white")){
            name = "Dimmable light";
        }
        return name;
    }

    public String getLightName(){
        if(profCommLight != null){
            return profCommLight.getName();
        }else{
            return "New Light";
        }
    }

    /**
     * Brightness maximum used in the constructor's scaling.
     */
    private static final int MAX_BRIGHTNESS = 254;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
