/*
 * Holds a color as three RGB channels clamped to 0–255, plus separately stored brightness, hue,
 * saturation, integer HSB values and a color temperature. Brightness is derived once in the
 * constructor from the largest channel, and afterwards changes only through its setters. getHue,
 * getSaturation and toHSB recompute hue and saturation from the current channels on every call.
 */
package com.teltabex.sdk.lib.model.lmf;

/**
 * This class represents a dataType based on Red, Greed and Blue color modell
 */
public class LmfColor {

    private int red;
    private int blue;
    private int green;
    private float myHue;
    private float mySaturation;
    private float myBrightness;
    private Integer hueInt;
    private Integer saturationInt;
    private Integer brightnessInt;
    private int ct;

    /**
     * Create the dataType with RGB
     *
     * @param red   for color
     * @param green for color
     * @param blue  for color
     */
    public LmfColor(int red, int green, int blue) {

        // Channels pass through the clamping setters first, so brightness is derived from clamped
        // values: (300, 100, 50) stores red 255 and gives brightness 255/255 = 1.0.
        setRed(red);
        setGreen(green);
        setBlue(blue);
        myBrightness = ((this.red > this.green) ? this.red : this.green);
        myBrightness = ((this.blue > myBrightness) ? this.blue : myBrightness);
        myBrightness = myBrightness / 255f;

    }

    public int getRed() {
        return this.red;
    }

    /**
     * Clamps to 0–255, so 300 becomes 255 and -5 becomes 0. This applies to all three channel
     * setters, and none of them updates the stored brightness.
     */
    public void setRed(final int red) {
        int corrected = red > 255 ? 255 : red;
        this.red = red < 0 ? 0 : corrected;
    }

    public int getBlue() {
        return this.blue;
    }

    public void setBlue(final int blue) {
        int corrected = blue > 255 ? 255 : blue;
        this.blue = blue < 0 ? 0 : corrected;
    }

    /**
     * Stores the value unchecked, unlike setBrightness, which clamps a 0–255 integer and scales
     * it.
     */
    public void setFloatBrightness(float brightness) {
        this.myBrightness = brightness;
    }

    public int getGreen() {
        return this.green;
    }

    public void setGreen(final int green) {
        int corrected = green > 255 ? 255 : green;
        this.green = green < 0 ? 0 : corrected;
    }

    /**
     * Compares one instance to another.
     *
     * @param obj the other object
     * @return true if they are equal
     */
    @Override
    public boolean equals(Object obj) {
        // Compares only red, green and blue. Brightness, hue, saturation, the integer fields and
        // ct are ignored, which matches hashCode.
        if (obj instanceof LmfColor) {
            LmfColor myColor = (LmfColor) obj;
            return (myColor.red == this.red && myColor.green == this.green && myColor.blue == this.blue);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the channels with factor 31; for (1, 2, 3) this is (31 + 2) * 31 + 3 = 1026.
        return (this.red * 31 + this.green) * 31 + this.blue;
    }

    /**
     * Clamps to 0–255, then scales to 0–1: 128 gives 128/255 ≈ 0.502.
     */
    public void setBrightness(int brightness) {
        int corrected = brightness > 255 ? 255 : brightness;
        this.myBrightness = (brightness < 0 ? 0 : corrected) / 255f;
    }

    public float getBrightness() {
        return myBrightness;
    }

    /**
     * Recomputes (max - min) / max from the channels and overwrites mySaturation, so any value
     * given to setSaturation is replaced on the next call. For example, (200, 100, 50) gives
     * 150/200 = 0.75, and black returns 0 instead of dividing by zero.
     */
    public float getSaturation() {
        int c_max = ((this.red > green) ? this.red : green);
        c_max = ((blue > c_max) ? blue : c_max);
        int c_min = ((this.red < green) ? this.red : green);
        c_min = ((blue < c_min) ? blue : c_min);
        int delta = (c_max - c_min);
        if (!(c_max == 0)) {
            mySaturation = delta / (float) c_max;
        } else {
            mySaturation = 0;
        }
        return mySaturation;
    }

    public void setSaturation(float saturation) {
        this.mySaturation = saturation;
    }

    /**
     * Converts RGB to hue as a fraction from 0 to 1 rather than in degrees. Each call overwrites
     * myHue, replacing anything passed to setHue.
     */
    public float getHue() {
        int c_max = ((this.red > green) ? this.red : green);
        c_max = ((blue > c_max) ? blue : c_max);
        int c_min = ((this.red < green) ? this.red : green);
        c_min = ((blue < c_min) ? blue : c_min);

        // Branches on the channels themselves, so a gray color (max equals min) gets hue 0.
        if (c_max == c_min) {
            myHue = 0;
        } else {
            float delta_R = ((c_max - this.red) / (float) (c_max - c_min));
            float delta_G = ((c_max - green) / (float) (c_max - c_min));
            float delta_B = ((c_max - blue) / (float) (c_max - c_min));

            // Picks the sector by the largest channel; pure green (0, 255, 0) gives 2 + 1 - 1 = 2,
            // and 2/6 ≈ 0.333.
            if (this.red == c_max) {
                myHue = delta_B - delta_G;
            } else if (green == c_max) {
                myHue = 2 + delta_R - delta_B;
            } else {
                myHue = (4 + delta_G - delta_R);
            }

            myHue = myHue / 6;

            // Wraps negative results into 0–1: (255, 0, 128) gives 0.498 - 1 = -0.502, divided by
            // 6 ≈ -0.084, plus 1 ≈ 0.916.
            if (myHue < 0) {
                myHue = myHue + 1;
            }
        }
        return myHue;
    }

    public void setHue(float hue) {
        this.myHue = hue;
    }

    /**
     * Returns a new array holding hue and saturation computed as in getHue and getSaturation, but
     * without touching myHue or mySaturation. The third entry is the stored brightness, not a
     * value derived from the channels.
     */
    public float[] toHSB() {
        int r = this.red;
        int g = green;
        int b = blue;
        float[] hsb = new float[3];
        if (hsb == null) {
            hsb = new float[3];
        }
        int max = ((r > g) ? r : g);
        max = ((b > max) ? b : max);
        int min = ((r < g) ? r : g);
        min = ((b < min) ? b : min);

        float hue;
        float saturation;

        saturation = max != 0 ? (max - min) / (float) max : 0;

        // Saturation is zero only when all channels are equal, black included, so hue is set to 0
        // and the divisions by max - min are skipped.
        if (saturation != 0.0f) {
            float delta_R = (max - r) / (float) (max - min);
            float delta_G = (max - g) / (float) (max - min);
            float delta_B = (max - b) / (float) (max - min);

            if (r == max) { // Resulting color between yellow and magenta
                hue = delta_B - delta_G;
            } else if (g == max) { // Resulting color between cyan and yellow
                hue = 2 + delta_R - delta_B;
            } else { // Resulting color between magenta and cyan
                hue = 4 + delta_G - delta_R;
            }

            hue = hue / 6;

            if (hue < 0) {
                hue = hue + 1;
            }
        } else {
            hue = 0;
        }
        hsb[0] = hue;
        hsb[1] = saturation;
        hsb[2] = myBrightness;

        return hsb;
    }

    /**
     * Integer average of the channels, truncated: (255, 0, 0) gives 85.
     */
    public int toWhite() {
        return (this.red + green + blue) / 3;
    }

    /**
     * The result depends on the stored brightness alone, scaled to 0–100 and truncated, the same
     * as getIntBrightness.
     */
    public int toWhite(int temperature) {
        return (int) (myBrightness * 100);
    }

    /**
     * The integer HSB fields are plain storage, independent of the float values and the channels;
     * each stays null until set.
     */
    public void setHueInt(Integer hue) {
        this.hueInt = hue;
    }

    public void setSaturationInt(Integer saturation) {
        this.saturationInt = saturation;
    }

     public void setBrightnessInt(Integer brightness) {
        this.brightnessInt = brightness;
    }

    public Integer getHueInt() {
        return hueInt;
    }

    public Integer getSaturationInt() {
        return saturationInt;
    }

    public Integer getBrightnessInt() {
        return brightnessInt;
    }

    /**
     * Starts at 0 and is used by none of the conversions in this class.
     */
    public int getCt() {
        return ct;
    }

    public void setCt(int ct) {
        this.ct = ct;
    }

    /**
     * Truncates toward zero: brightness 0.502 gives 50.
     */
    public int getIntBrightness() {
        return (int) (myBrightness * 100);
    }

}
