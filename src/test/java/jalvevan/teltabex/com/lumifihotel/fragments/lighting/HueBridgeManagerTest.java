/*
 * Checks HueBridgeManager's discover-and-relink flow on a profile whose paired bridge holds an
 * expired token. The test class is the manager's BridgeScanCallback, and each callback stores what
 * it got in a volatile field that the test polls. The order of calls matters: discoverBridges
 * reports the bridge as reachable with an invalid token. Then startPinging and a link-button press
 * lead to refresh, and finishLinking delivers the bridges with a new token that the bridge's
 * whitelist holds.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileBridge;
import com.teltabex.sdk.lib.managers.LmfProfileManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.contracts.BridgeScanCallback;
import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;
import jalvevan.teltabex.com.lumifihotel.jobs.AppTest;

import org.junit.Test;

import standins.hue.HueBridgeStandIn;

/** The profile's bridges before adding or replacing bulbs: an expired token is renewed once the link button is pressed. */
public class HueBridgeManagerTest extends AppTest implements BridgeScanCallback {

    /**
     * Set by showBridgeList on the manager's thread; volatile so that waitUntil sees the change.
     */
    private volatile ArrayList<BridgeInfo> listed;
    /**
     * True when the manager reported expired tokens in its list.
     */
    private volatile boolean expired;
    /**
     * Set by refresh, which marks the end of pairing after the link-button press.
     */
    private volatile boolean paired;
    /**
     * Set by showBridges once finishLinking has completed.
     */
    private volatile ArrayList<BridgeInfo> delivered;

    @Test
    public void expiredTokenIsRenewedByTheLinkButton() throws Exception {
        // Loads the same seaside profile file that the cloud server's files folder holds.
        Profile profile = LmfProfileManager.getFromJSON(new String(Files.readAllBytes(
                Paths.get("stubs/servers/standins/cloud/files/profiles/seaside.json")), StandardCharsets.UTF_8));
        ProfileBridge profileBridge = profile.getProfileBridges().getPairedBridges().get(0);
        // The token is replaced so that the bridge no longer accepts it.
        profileBridge.setApiToken("0000expired0000");
        LmfProfileManager.getInstance().setActiveProfile(profile);
        HueBridgeManager manager = new HueBridgeManager(this);

        manager.discoverBridges();
        waitUntil(() -> listed != null, 10);
        assertTrue(expired);
        BridgeInfo bridge = listed.get(0);
        assertTrue(bridge.isReachable());
        assertFalse(bridge.isTokenValid());

        manager.startPinging();
        // Pairing only succeeds after the button press, which is why pinging starts first.
        HueBridgeStandIn.pressLinkButton();
        waitUntil(() -> paired, 10);
        manager.finishLinking();
        waitUntil(() -> delivered != null, 10);
        String token = profileBridge.getApiToken();
        assertNotEquals("0000expired0000", token);
        // The new token must be in the bridge's whitelist, not just stored on the profile bridge.
        assertTrue(hue("/config").getAsJsonObject().getAsJsonObject("whitelist").has(token));
        assertTrue(bridge.isTokenValid());
        // The renewed bridge reports the five lights of the seaside bridge.
        assertEquals(5, bridge.getLights().size());
    }

    @Override
    public void showBridgeList(ArrayList<BridgeInfo> bridges, boolean expiredTokens) {
        expired = expiredTokens;
        listed = bridges;
    }

    /**
     * Messages are ignored here; the flow is checked through the other callbacks.
     */
    @Override
    public void showMessage(String msg, boolean finish) {
    }

    @Override
    public void showBridges(ArrayList<BridgeInfo> bridges) {
        delivered = bridges;
    }

    @Override
    public void refresh() {
        paired = true;
    }
}
