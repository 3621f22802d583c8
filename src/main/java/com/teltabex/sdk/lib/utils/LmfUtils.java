/*
 * Stateless helpers for comparing MAC addresses in different notations, reading a stream into
 * text, converting HSV colors to RGB on two hue scales, scaling between floats and ints, and
 * hashing strings without regard to case.
 */
package com.teltabex.sdk.lib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LmfUtils {
	
	/**
	 * Strips colons, lowercases and removes every "fffe", so the EUI-64 form
	 * "AA:BB:CC:FF:FE:DD:EE:FF" matches "aa:bb:cc:dd:ee:ff". A null argument throws.
	 */
	public static Boolean checkMacAdress(String mac1, String mac2) {
        String mac1t = mac1.replace(":", "").toLowerCase().replace("fffe", "");
        String mac2t = mac2.replace(":", "").toLowerCase().replace("fffe", "");

        if (mac1t.equals(mac2t)) {
            return true;
        }
        return false;
    }

	/**
	 * Uses the platform default charset and ends every line, including the last, with "\n".
	 * Closing the reader also closes the stream, and an empty stream gives "".
	 */
	public static String convertStreamToString(InputStream is) throws IOException {

	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line).append("\n");
	            }
	        } finally {
	            reader.close();
	        }


	    return sb.toString();
	}

    /**
     * Hue runs from 0 up to but not including 1. Hue 0.5 with saturation 1 and value 1 falls in
     * sector 3 and gives "00ffff", while hue 1.0 lands in sector 6 and throws.
     */
    public static String hsvToRgb(float hue, float saturation, float value) {

        int h = (int)(hue * 6);
        float f = hue * 6 - h;
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);

        switch (h) {
        case 0: return rgbToString(value, t, p);
        case 1: return rgbToString(q, value, p);
        case 2: return rgbToString(p, value, t);
        case 3: return rgbToString(p, q, value);
        case 4: return rgbToString(t, p, value);
        case 5: return rgbToString(value, p, q);
        default:
            throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
        }
    }

    public static String rgbToString(float r, float g, float b) {
        // Channels are scaled by 255 and written as two hex digits, so 1 gives "ff", 0.5 gives
        // "7f" and 0.02 gives "05".
        String rs = String.format("%02x", (int)(r * 255));
        String gs = String.format("%02x", (int)(g * 255));
        String bs = String.format("%02x", (int)(b * 255));
        // Channels are not clamped: 1.1 scales to 280 and prints "118", which lengthens the
        // string.
        return rs + gs + bs;
    }

    /**
     * Hue is in degrees from 0 up to 360, with s and v from 0 to 1. Hue 120 with s and v of 1
     * gives {0, 255, 0}, while a hue of 360 or more leaves only m, a gray.
     */
    public static int[] HSVtoRGB( float h, float s, float v ) {
        int r = 0, g = 0, b = 0;

        float c = v * s;
        float x = c * (1 - Math.abs(((h / 60) % 2) - 1));
        float m = v - c;
        float r_, g_, b_;

        if (h < 60) {
        	r_ = c;
        	g_ = x;
        	b_ = 0;
        }else if (h < 120) {
        	r_ = x;
        	g_ = c;
        	b_ = 0;
        }else if (h < 180){
        	r_ = 0;
        	g_ = c;
        	b_ = x;
        }else if (h < 240){
        	r_ = 0;
        	g_ = x;
        	b_ = c;
        }else if (h < 300){
        	r_ = x;
        	g_ = 0;
        	b_ = c;
        }else if (h < 360){
        	r_ = c;
        	g_ = 0;
        	b_ = x;
        }else{
            r_ = 0;
            g_ = 0;
            b_ = 0;
        }

        r = (int) ((r_ + m) * 255);
        g = (int) ((g_ + m) * 255);
        b = (int) ((b_ + m) * 255);

        int[] ba = new int[]{ r, g, b };
        return ba;
	}
    
    /**
     * Clamps val to 0..1 and truncates, so 0.5 with range 255 gives 127.
     */
    public static int floatToInt(float val, int range) {
    	if (val > 1) {
			return range;
		}else if (val < 0) {
			return 0;
		}else{
			return (int)(val * range);
		}
    }
    
    /**
     * Clamps the result to 0..1. With max 0, a value of 0 computes 0/0, which is NaN.
     */
    public static float intToFloat(int value, int max) {
    	if (value > max) {
			return 1;
		}else if (value < 0) {
			return 0;
		}else{
			return (float)(value)/max;
		}
    }

    /**
     * A hash code that agrees with equalsIgnoreCase: equal strings, case ignored, get the same value.
     */
    public static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // Upper- then lower-casing each code point folds case the way equalsIgnoreCase
            // compares characters. An empty string hashes to 0.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }
}
