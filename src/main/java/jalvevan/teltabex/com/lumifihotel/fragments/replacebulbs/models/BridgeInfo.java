/*
 * Holds one profile bridge's scan state (reachability, pairing, token validity, selection)
 * together with the lights found on it. updateFoundLights merges a fresh list of bridge lights
 * into lights, flagging the requested bulbs as newly found and dropping bulbs the bridge no longer
 * reports. getNewFoundLights then returns the flagged lights stamped with the bridge IP and the
 * token from getToken, which prefers a token set during the scan over the stored profile token.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models;

import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.evtetia.lib.ProfileBridge;

import java.util.ArrayList;

public class BridgeInfo {
    /**
     * A new instance counts as unreachable with a valid token until the setters say otherwise.
     */
    boolean reachable = false;
    boolean paired = false;
    boolean tokenValid = true;
    boolean selected = false;
    ArrayList<LmfHueProfComLight> lights = new ArrayList<>();
    String token;
    ProfileBridge bridge;

    public BridgeInfo(ProfileBridge bridge) {
        this.bridge = bridge;
    }

    public ArrayList<LmfHueProfComLight> getLights() {
        return lights;
    }

    public void setLights(ArrayList<LmfHueProfComLight> lights) {
        this.lights = lights;
    }

    public ProfileBridge getBridge() {
        return bridge;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public boolean isTokenValid() {
        return tokenValid;
    }

    public void setTokenValid(boolean tokenValid) {
        this.tokenValid = tokenValid;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A null or empty scan token falls back to the profile bridge's stored API token.
     */
    public String getToken() {
        if (token == null || token.isEmpty())
            return bridge.getApiToken();
        else return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void updateFoundLights(ArrayList<LmfHueProfComLight> bridgeLights, ArrayList<String> bulbIds) {
        // With either list null or empty nothing changes, so new-found flags from an earlier call
        // stay set.
        if (bridgeLights == null || bridgeLights.size() == 0 || bulbIds == null || bulbIds.size() == 0)
            return;

        if (lights == null)
            lights = new ArrayList<>();
        else {
        // Flags are cleared each call so only bulbs named in this call count as new.
        for (int i=0;i<lights.size();i++) {
            lights.get(i).setNewFound(false);
            }
        }

        for (LmfHueProfComLight bridgeLight:bridgeLights)
            for (String id:bulbIds)
                if (bridgeLight.getBulbIdentifier().equalsIgnoreCase(id)) {
                    // Older copies of the same bulb id are removed back to front, keeping indices
                    // valid; a light already flagged in this call is kept, so a repeated id adds
                    // the same light again.
                    for (int i = lights.size() - 1; i >= 0; i--)
                        if (!lights.get(i).isNewFound() && lights.get(i).getBulbIdentifier().equalsIgnoreCase(id))
                            lights.remove(i);
                    bridgeLight.setNewFound(true);
                    lights.add(bridgeLight);
                }

        // Drop lights that the bridge no longer reports
        ArrayList<LmfHueProfComLight> temp = new ArrayList<>();
        for (LmfHueProfComLight light:lights){
            boolean found=false;
            for (LmfHueProfComLight foundLight:bridgeLights){
                if (light.getBulbIdentifier().equalsIgnoreCase(foundLight.getBulbIdentifier()))
                    found=true;
            }
            if (!found)
                temp.add(light);
        }
        if (temp.size()>0)
            lights.removeAll(temp);
    }

    /**
     * Returns the same light objects held in lights, after writing the bridge IP and current token
     * into each.
     */
    public ArrayList<LmfHueProfComLight> getNewFoundLights() {
        ArrayList<LmfHueProfComLight> result = new ArrayList<>();
        if (lights != null && lights.size() >0)
        for (LmfHueProfComLight light:lights)
            if (light.isNewFound()) {
                light.setBridgeIpAddress(bridge.getIp());
                light.setApiToken(getToken());
                result.add(light);
            }
        return result;
    }
}
