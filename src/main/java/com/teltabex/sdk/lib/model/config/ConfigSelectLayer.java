/*
 * Title, subtitle, background and overall brightness of the select layer.
 */
package com.teltabex.sdk.lib.model.config;

public class ConfigSelectLayer {

    String title;
    String subtitle;
    String background;

    float general_brightness;
}
