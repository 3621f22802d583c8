/*
 * Describes one mood: its titles, images, navigation button names, overall brightness, scene id,
 * display colour and per-fixture colour settings. getCustomTitle swaps in a user-chosen name from
 * the active profile. getLightConfig resolves the light state for a fixture and illumination type,
 * falling back to fixture 1 and to glow when one is missing. A mood titled off yields a dark state
 * instead of reading its settings.
 */
package com.teltabex.sdk.lib.model.config;

import android.graphics.Color;

import com.teltabex.sdk.lib.LmfSDK;

import java.util.List;

public class ConfigMood {

    String title 					= "", 		background 				= "";
    float general_brightness		= 1.0f;				String 	navbutton				= "",			navbutton_active 		= "";
    String expore_image		= "", 		icon_img 				= "" ;		String 	background_img 		= "";
    ConfigColorSettings color_settings;

    int scene_id;

    String customTitle  = null;

    /**
     * AARRGGBB default: alpha 0x99 over black.
     */
    private int colorCode = Color.parseColor("#99000000");

    public String getIcon_img() {
        return icon_img;
    }

    public void setIcon_img(String icon_img) {
        this.icon_img = icon_img;
    }
    public String getBackground_img() {
        return background_img;
    }
    public void setBackground_img(String background_img) {
        this.background_img = background_img;
    }

    /**
     * Looks up the lowercased title in the active profile's custom-name map; a null map, a missing
     * entry or an empty entry gives the plain title.
     */
    public String getCustomTitle() {

        if(LmfSDK.getInstance().getActiveProfile().getCustomMoodsNames() != null && LmfSDK.getInstance().getActiveProfile().getCustomMoodsNames().getCustomMoodsNamesHashMap() != null ) {

            String customTitle = LmfSDK.getInstance().getActiveProfile().getCustomMoodsNames().getCustomMoodsNamesHashMap().get(title.toLowerCase());
            if (customTitle != null && !customTitle.isEmpty()) {
                return customTitle;
            } else {
                return title;
            }
        }else{
            return title;
        }

    }
    public void setCustomTitle(String customTitle ) {

        this.customTitle = customTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setBackground(String background) {
        this.background = background;
    }
    public float getGeneral_brightness() {
        return general_brightness;
    }
    public void setGeneral_brightness(float general_brightness) {
        this.general_brightness = general_brightness;
    }
    public void setNavbutton(String navbutton) {
        this.navbutton = navbutton;
    }
    public String getNavbutton_active() {
        return navbutton_active;
    }
    public void setNavbutton_active(String navbutton_active) {
        this.navbutton_active = navbutton_active;
    }

    public ConfigColorSettings getColor_settings() {
        return color_settings;
    }
    public void setColor_settings(ConfigColorSettings color_settings) {
        this.color_settings = color_settings;
    }

    public String getExpore_image() {
        return expore_image;
    }
    public void setExpore_image(String expore_image) {
        this.expore_image = expore_image;
    }

    /**
     * Delegates to color_settings, which must already be set; it is not created here.
     */
    public List<ConfigFixture> getFixtures(){
        return color_settings.getFixtures();
    }

    public String getTitle() {
        return title;
    }



    public String getBackground() {
        return background;
    }



    public String getNavbutton() {
        return navbutton;
    }



    public String getNavbuttonActive() {
        return navbutton_active;
    }



    public String getExporeImage() {
        return expore_image;
    }



    public float getGeneralBrightness() {
        return general_brightness;
    }



    public ConfigColorSettings getColorSettings() {
        return color_settings;
    }


    /**
     * Example: with fixture 5 absent, and type 4 absent on fixture 1, the result is fixture 1's
     * glow state. Fixture 1 must exist when this fallback is taken, and getFixtureByType(1)
     * renames it Tablelight.
     */
    public ConfigLightState getLightConfig(int fixtNo, int illuminationType) {
        // The off mood returns a new, switched-off state with zero colour, brightness and ct, so
        // callers can change it without touching the config.
        if (title.equalsIgnoreCase("off")) {

            ConfigLightState lightState = new ConfigLightState();
            lightState.b = 0;
            lightState.brightness = 0;
            lightState.g = 0;
            lightState.on = false;
            lightState.r = 0;
            lightState.setCt(0);

            return lightState;

        } else {
            ConfigFixture fixture	=	color_settings.getFixtureByType(fixtNo);
            if ( fixture == null ) {
                fixture	=	color_settings.getFixtureByType(1);
            }
            ConfigLightState syncLight	=	fixture.getIlluminationState( illuminationType );

            if (syncLight == null) {
                syncLight	=	fixture.getIlluminationState( 1 );
            }

            return	syncLight;
        }
    }

    /**
     * Writes into the stored light state in place, so later reads of that state see the new
     * values. Unlike getLightConfig there is no fallback, so both the fixture and the illumination
     * type must exist.
     */
    public void setConfigColorSettings(int fixtNo, int illuminationType, int red,int green, int blue, float brightness) {
        ConfigFixture fixture = color_settings.getFixtureByType(fixtNo);
        fixture.getIlluminationState(illuminationType).r = red;
        fixture.getIlluminationState(illuminationType).g = green;
        fixture.getIlluminationState(illuminationType).b = blue;
        fixture.getIlluminationState(illuminationType).brightness = brightness;
    }

    public int getSceneId() {
        return scene_id;
    }
    public void setSceneId(int scene_id) {
        this.scene_id				=	scene_id;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }
    public int getColorCode() {
        return colorCode;
    }

}
