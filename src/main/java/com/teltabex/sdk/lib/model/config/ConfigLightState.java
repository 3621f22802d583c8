/*
 * Colour, brightness, on flag and colour temperature for one light.
 */
package com.teltabex.sdk.lib.model.config;

public class ConfigLightState {

    public int r,g,b;
    public float brightness;
    private float ct;
    public boolean on = true;

    /**
     * ct is stored as a float and truncated toward zero when read.
     */
    public int	getCt() {
        return (int) ct;
    }

    public void setCt (int val)	{
        ct = val;
    }

}
