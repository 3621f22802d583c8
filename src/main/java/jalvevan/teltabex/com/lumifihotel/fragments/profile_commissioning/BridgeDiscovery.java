/*
 * Passes bridge discovery results from the shared discovery singleton to a room presenter.
 * startDiscovery registers one listener. Each set of bridge entries it gets is copied into a list
 * and passed to the presenter, either as the final result or as an interim update, and the
 * no-bridges case is reported as a message. clearLinkedUsernames asks the same singleton to delete
 * usernames stored against access points.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning;

import com.teltabex.sdk.lib.model.phHue.LmfPHHueDiscover;

import jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks.RoomListener;
import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;
import java.util.Set;

public class BridgeDiscovery {
    private RoomListener presenter;

    public BridgeDiscovery(RoomListener presenter) {
        this.presenter = presenter;
    }

    public void startDiscovery() {
        LmfPHHueDiscover.getInstance().discover(new LmfPHHueDiscover.DiscoveryListener() {
            @Override
            public void discoveryFinished(Set<HueBridgeEntry> accessPointSet) {
                ArrayList<HueBridgeEntry> roomList = new ArrayList<HueBridgeEntry>(accessPointSet);
                presenter.onRoomsLoaded(roomList);
            }

            // Updates are synchronized on the anonymous listener, so overlapping update calls
            // reach onRoomsUpdated one at a time.
            @Override
            public synchronized void onBridgesUpdate(Set<HueBridgeEntry> accessPointSet) {
                ArrayList<HueBridgeEntry> roomList = new ArrayList<HueBridgeEntry>(accessPointSet);
                presenter.onRoomsUpdated(roomList);
            }

            @Override
            public void onNoBridgesFound() {
                presenter.onRoomSelected("No bridges found!", true);
            }
        });
    }

    public void clearLinkedUsernames() {
        LmfPHHueDiscover.getInstance().deleteAccessPointsLinkedUsernames();
    }
}
