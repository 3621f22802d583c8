// Stand-in for the Philips Hue Java SDK: a group of lights on the bridge.
package com.philips.lighting.model;

import java.util.List;

public class PHGroup extends PHBridgeResource {
    private String name;
    private String identifier;
    private List<String> lightIdentifiers;

    public PHGroup(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLightIdentifiers(List<String> lightIdentifiers) {
        this.lightIdentifiers = lightIdentifiers;
    }

    List<String> getLightIdentifiers() {
        return lightIdentifiers;
    }
}
