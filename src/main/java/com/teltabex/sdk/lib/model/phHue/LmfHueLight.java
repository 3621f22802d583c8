/*
 * Wraps a Hue SDK PHLight as an LmfLight tied to an LmfHueBridge. The constructor takes a snapshot
 * of the light's last known hue, saturation and brightness, converts them from Hue's integer
 * ranges through HSV into an RGB LmfColor, and falls back to color temperature plus brightness for
 * tunable-white lights. After that, the state lives only in lmfLightState, which setLightState
 * replaces and getLightState returns. Identifiers join the light id with the bridge MAC, and
 * static helpers wrap SDK lists or sets.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LmfHueLight extends LmfLight{

    /**
     * Default state is black and off; it stays so when the last known state gives too little data.
     */
    LmfLightState lmfLightState = new LmfLightState(new LmfColor(0,0,0), false);
    final ReentrantLock updateLock = new ReentrantLock();

    public PHLight light;
    public LmfHueBridge bridge;

    boolean again = true;

    /**
     * light must be non-null, since its state and type are read here; bridge is used only later
     * for MAC lookups.
     */
    public LmfHueLight(LmfHueBridge bridge, PHLight light){
        super();
        this.light = light;

        PHLightState currentLightState = new PHLightState();
        this.bridge = bridge;
        currentLightState = light.getLastKnownLightState();

        // The RGB path needs all three of hue, saturation and brightness, because the boxed
        // Integers are unboxed below.
        if(currentLightState != null && currentLightState.getHue() != null && currentLightState.getSaturation() != null &&
                currentLightState.getBrightness() != null){
            int usrWantedHue = currentLightState.getHue();
            int usrWantedSaturation = currentLightState.getSaturation();
            int usrWantedBrightness = currentLightState.getBrightness();

            // Color.HSVToColor wants hue in degrees 0..360 and saturation and value in 0..1, hence
            // the 360 factor on hue only; saturation and brightness are scaled against Hue's 254
            // maximum.
            float h_f = LmfUtils.intToFloat(usrWantedHue, 65535) * 360f;
            float s_f = LmfUtils.intToFloat(usrWantedSaturation, 254);
            float b_f = LmfUtils.intToFloat(usrWantedBrightness, MAX_BRIGHTNESS);

            float[] hsv = new float[3];
            hsv[0] = h_f;
            hsv[1] = s_f;
            hsv[2] = b_f;

            int colorInt = Color.HSVToColor(hsv);

            // Pulls the channels out of the ARGB int, e.g. 0xFFFF8000 gives red 255, green 128,
            // blue 0; the alpha byte is dropped.
            int red = (colorInt >> 16) & 0xff;
            int green = (colorInt >> 8) & 0xff;
            int blue = (colorInt) & 0xff;

            LmfColor lmfColor = new LmfColor(red, green, blue);
            boolean isOn = currentLightState.isOn();
            lmfLightState = new LmfLightState(lmfColor, isOn);

        }else if(getLightType() == LightType.TUNABLE_WHITE && currentLightState != null){
            float b_f = LmfUtils.intToFloat(currentLightState.getBrightness(), MAX_BRIGHTNESS);
            LmfColor lmfColor = new LmfColor(0,0,0);
            lmfColor.setCt(currentLightState.getCt());
            lmfColor.setFloatBrightness(b_f);
            boolean isOn = currentLightState.isOn();
            lmfLightState = new LmfLightState(lmfColor, isOn);
        }
    }

    @Override
    public LightType getLightType() {
        // COLOR_LIGHT and CT_COLOR_LIGHT both map to COLOR, so color lights that also support
        // color temperature are treated as plain color.
        PHLight.PHLightType hueType = light.getLightType();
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
        // Both the state and its color must be non-null, or this log line throws before the state
        // is stored.
        Log2.info("setlightstate,identifier=: "+getIdentifier()+" ,"+lmfLightState.getColor().getRed()+" "+lmfLightState.getColor().getGreen()+" "+lmfLightState.getColor().getBlue());
        // Only the cached state changes; this method sends nothing to the bridge.
        this.lmfLightState = lmfLightState;
    }

    @Override
    public String getBulbIdentifier() {
        return light.getIdentifier();
    }

    @Override
    public String getBridgeMacAddress(){
        return bridge.getMacAddress();
    }

    @Override
    public String getIdentifier(){
        // E.g. light id "3" gives "3@" followed by the bridge MAC, which keeps lights on different
        // bridges apart.
        return light.getIdentifier()+"@"+bridge.getMacAddress();
    }

    public static List<LmfLight> fromList(LmfHueBridge bridge, List<PHLight> phLights){
        List<LmfLight> lmfLights = new ArrayList<>();
        for (PHLight phLight : phLights){
            // Lights whose last known state reports them unreachable are skipped; that state must
            // be non-null here.
            if(phLight.getLastKnownLightState().isReachable()) lmfLights.add(new LmfHueLight(bridge, phLight));
        }
        return lmfLights;
    }

    public static Set<LmfLight> fromSet(LmfHueBridge bridge, Set<PHLight> phLights){
        Set<LmfLight> lmfLightSet = new HashSet<>();
        for(PHLight phLight : phLights){
            // Unlike fromList, every light is wrapped whether it is reachable or not.
            LmfLight lmfLight = new LmfHueLight(bridge, phLight);
            lmfLightSet.add(lmfLight);
        }
        return lmfLightSet;
    }

    /**
     * Brightness maximum for the constructor's scaling; saturation uses the same 254 as a literal.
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
