/*
 * Root of the parsed configuration: a select layer plus the default mood layers.
 */
package com.teltabex.sdk.lib.model.config;

import java.util.List;

public class Config {

    public List<ConfigMood> getMoods() {
        return default_layers;
    }
    public ConfigSelectLayer select_layer;
    public List<ConfigMood> default_layers;
}
