// Stand-in for the Philips Hue Java SDK: a scene of the bridge (name, lights, and, when read from the bridge,
// the light state stored for each light).
package com.philips.lighting.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PHScene {
    private String name;
    private String sceneIdentifier;
    private List<String> lightIdentifiers;
    private Integer transitionTime;
    private HashMap<String, PHLightState> lightStates;

    public PHScene() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSceneIdentifier() {
        return sceneIdentifier;
    }

    public void setSceneIdentifier(String sceneIdentifier) {
        this.sceneIdentifier = sceneIdentifier;
    }

    public List<String> getLightIdentifiers() {
        return lightIdentifiers;
    }

    public void setLightIdentifiers(List<String> lightIdentifiers) {
        this.lightIdentifiers = lightIdentifiers;
    }

    public void setTransitionTime(int transitionTime) {
        this.transitionTime = transitionTime;
    }

    Integer getTransitionTime() {
        return transitionTime;
    }

    public Map<String, PHLightState> getLightStates() {
        return lightStates;
    }

    void setLightStates(HashMap<String, PHLightState> lightStates) {
        this.lightStates = lightStates;
    }
}
