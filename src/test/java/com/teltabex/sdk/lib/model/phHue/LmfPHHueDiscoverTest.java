/*
 * Runs discovery and collects the bridges it reports into found, then waits past one polling round
 * to show that nothing links before the link button is pressed. After the press it waits for the
 * link, four reachable lights and the token in the bridge's whitelist. It then has
 * LmfPHHueDiscover delete the linked usernames and checks that the token is cleared and gone from
 * the whitelist.
 */
package com.teltabex.sdk.lib.model.phHue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jalvevan.teltabex.com.lumifihotel.jobs.AppTest;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import org.junit.Test;

import standins.hue.HueBridgeStandIn;

/** Linking to a found bridge: POST /api every 5 s until its link button is pressed; the token goes back on leaving. */
public class LmfPHHueDiscoverTest extends AppTest {

    private final List<HueBridgeEntry> found = new ArrayList<>();

    @Test
    public void linksOnlyOnceTheButtonIsPressedAndDeletesItsTokenOnLeaving() throws Exception {
        LmfPHHueDiscover.getInstance().discover(new LmfPHHueDiscover.DiscoveryListener() {
            @Override
            public void discoveryFinished(Set<HueBridgeEntry> accessPoints) {
                found.addAll(accessPoints);
            }

            @Override
            public void onNoBridgesFound() {
            }

            @Override
            public void onBridgesUpdate(Set<HueBridgeEntry> accessPoints) {
            }
        });
        waitUntil(() -> !found.isEmpty(), 5);
        HueBridgeEntry bridge = found.get(0);
        assertEquals("00:17:88:5a:1c:02", bridge.accessPoint.getMacAddress());
        // Six seconds covers at least one 5 s polling attempt made while the button is still
        // unpressed.
        long polled = System.currentTimeMillis() + 6000;   // a polling round with the button not pressed
        waitUntil(() -> System.currentTimeMillis() > polled, 7);
        assertFalse(bridge.linked);
        assertEquals("", bridge.apiToken);
        assertEquals(1, whitelist().size());

        HueBridgeStandIn.pressLinkButton();
        waitUntil(() -> bridge.linked && bridge.countReachableLights() == 4, 10);
        // Linking also marks the bridge as selected.
        assertTrue(bridge.selected);
        assertTrue(whitelist().has(bridge.apiToken));

        String token = bridge.apiToken;
        LmfPHHueDiscover.getInstance().deleteAccessPointsLinkedUsernames();
        waitUntil(() -> bridge.apiToken.isEmpty(), 5);
        assertFalse(whitelist().has(token));
    }

    /**
     * Reads the bridge's /config and returns its whitelist object, whose keys are the usernames
     * the bridge accepts, so has(token) tells whether a token is registered.
     */
    private static com.google.gson.JsonObject whitelist() throws Exception {
        return hue("/config").getAsJsonObject().getAsJsonObject("whitelist");
    }
}
