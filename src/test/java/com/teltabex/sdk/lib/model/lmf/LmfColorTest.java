package com.teltabex.sdk.lib.model.lmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltabex.sdk.lib.utils.LmfUtils;

import org.junit.Test;

/**
 * The colour rules under the light and group controls: a picked pixel into the Hue bridge's hue and saturation
 * (65535, 254 steps), the brightness kept apart from the pixel, and the full-value colour the picker looks for.
 */
public class LmfColorTest {

    @Test
    public void pickedPixelsBecomeHueAndSaturationLevels() {
        assertLevels(0, 254, 255, 0, 0);
        assertLevels(21845, 254, 0, 255, 0);
        assertLevels(43690, 254, 0, 0, 255);
        assertLevels(5482, 254, 255, 128, 0);
        assertLevels(54612, 126, 255, 128, 255);
        assertLevels(0, 0, 255, 255, 255); // white has neither
    }

    @Test
    public void brightnessIsTheSlidersNotThePixels() {
        LmfColor color = new LmfColor(90, 0, 0);
        assertEquals(90 / 255f, color.toHSB()[2], 1e-6f); // a new colour starts at its brightest channel
        color.setBrightness(127); // the 0..255 slider, 50 % typed
        assertEquals(49, color.getIntBrightness());
        assertEquals(127, LmfUtils.floatToInt(color.toHSB()[2], 253) + 1); // the bridge's 1..254
        color.setRed(10);
        assertEquals(0.498f, color.toHSB()[2], 0.001f);
        color.setBrightness(300);
        assertEquals(100, color.getIntBrightness());
    }

    @Test
    public void aDimmedColourIsLookedForAtFullValue() {
        assertFullValue(new int[]{255, 0, 0}, 128, 0, 0);
        assertFullValue(new int[]{255, 127, 0}, 100, 50, 0);
        assertFullValue(new int[]{127, 255, 255}, 60, 120, 120);
    }

    private static void assertLevels(int hue, int saturation, int r, int g, int b) {
        float[] hsb = new LmfColor(r, g, b).toHSB();
        assertEquals(hue, LmfUtils.floatToInt(hsb[0], 65535));
        assertEquals(saturation, LmfUtils.floatToInt(hsb[1], 254));
    }

    /** As the pickers do: hue in whole degrees, saturation in whole percent, value 1. */
    private static void assertFullValue(int[] expected, int r, int g, int b) {
        float[] hsb = new LmfColor(r, g, b).toHSB();
        int[] rgb = LmfUtils.HSVtoRGB(LmfUtils.floatToInt(hsb[0], 360), LmfUtils.floatToInt(hsb[1], 100) / 100f, 1);
        assertArrayEquals(expected, rgb);
    }
}
