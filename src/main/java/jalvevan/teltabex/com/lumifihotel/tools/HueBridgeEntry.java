/*
 * Per-bridge state for a list of discovered Hue access points: selection, link status, API token
 * and the lights known on that bridge. updateLights merges a fresh light list into that state. The
 * reachable-light methods read each light's last known state, and getReachableLights also stamps
 * this bridge's IP and token on every result.
 */
package jalvevan.teltabex.com.lumifihotel.tools;

import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;
import com.philips.lighting.hue.sdk.PHAccessPoint;

import java.util.ArrayList;

public class HueBridgeEntry {
    public PHAccessPoint accessPoint;
    public boolean selected;
    public boolean enabled;
    public boolean linked;
    public boolean updating;
    public String apiToken;
    public String name = "";
    /**
     * Stays null until updateLights first receives two non-empty lists.
     */
    public ArrayList<LmfHueProfComLight> lights = null;

    public HueBridgeEntry(PHAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
        this.selected = false;
        this.enabled = true;
        this.linked = false;
        this.apiToken = "";
        this.updating = false;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is the access point's MAC address with case ignored; selection, token and
        // lights are not compared.
        if (((HueBridgeEntry) o).accessPoint.getMacAddress().equalsIgnoreCase(accessPoint.getMacAddress()))
            return true;

        return false;
    }

    /**
     * Consistent with equals: the MAC address, case ignored.
     */
    @Override
    public int hashCode() {
        return accessPoint.getMacAddress() == null ? 0 : accessPoint.getMacAddress().toLowerCase().hashCode();
    }

    public void updateLights(ArrayList<LmfHueProfComLight> lightList, ArrayList<String> lightsDiscovered) {
        // If either list is null or empty, the stored lights are left untouched.
        if (lightList == null || lightList.size() == 0 || lightsDiscovered == null || lightsDiscovered.size() == 0)
            return;

        // Clears newFound on the kept lights, so only lights matched in this call end up flagged.
        if (this.lights == null)
            this.lights = new ArrayList<>();
        else
            for (int i = 0; i < this.lights.size(); i++)
                this.lights.get(i).setNewFound(false);

        for (LmfHueProfComLight light: lightList)
            for (String identifier: lightsDiscovered)
                if (light.getBulbIdentifier().equalsIgnoreCase(identifier)) {
                    // Drops older copies of the same bulb but keeps copies added earlier in this
                    // call. For example, stored [A, B] with lightList [A', C] and discovered [a,
                    // c] become [A', C] once the pass below drops B.
                    for (int i = this.lights.size() - 1; i >= 0; i--)
                        if (!this.lights.get(i).isNewFound() && this.lights.get(i).getBulbIdentifier().equalsIgnoreCase(identifier))
                            this.lights.remove(i);
                    light.setNewFound(true);

                    this.lights.add(light);
                }

        ArrayList<LmfHueProfComLight> lightsToRemove = new ArrayList<>();

        // Keeps only lights whose identifier still appears in lightList, case ignored; a light
        // that is in lightList but was not discovered keeps its older stored copy.
        for (LmfHueProfComLight light: lights) {
            boolean lightIsMissing = true;

            for (LmfHueProfComLight light2: lightList)
                if (light.getBulbIdentifier().equalsIgnoreCase(light2.getBulbIdentifier()))
                    lightIsMissing = false;

            if (lightIsMissing)
                lightsToRemove.add(light);
        }

        if (lightsToRemove.size() > 0)
            lights.removeAll(lightsToRemove);
    }

    public int countReachableLights() {
        if (lights == null || lights.size() <= 0)
            return 0;

        int count = 0;

        // Reachability comes from each light's last known state, not from a fresh query.
        for (LmfHueProfComLight light: lights)
            if (light.light.getLastKnownLightState().isReachable())
                count++;

        return count;
    }

    public ArrayList<LmfHueProfComLight> getReachableLights() {
        ArrayList<LmfHueProfComLight> lightList = new ArrayList<>();

        if (lights == null || lights.size() <= 0)
            return lightList;

        for (LmfHueProfComLight light: lights)
            if (light.light.getLastKnownLightState().isReachable()) {
                // This changes the shared light objects themselves, so each one carries this
                // bridge's address and token for later calls.
                light.setBridgeIpAddress(accessPoint.getIpAddress());
                light.setApiToken(apiToken);

                lightList.add(light);
            }

        return lightList;
    }
}
