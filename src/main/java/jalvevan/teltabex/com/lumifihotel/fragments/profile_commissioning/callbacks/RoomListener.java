/*
 * Callbacks for room lists being loaded or updated as HueBridgeEntry lists, and for one light's
 * selection being toggled.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks;

import jalvevan.teltabex.com.lumifihotel.tools.HueBridgeEntry;

import java.util.ArrayList;

public interface RoomListener {
    void onRoomsLoaded(ArrayList<HueBridgeEntry> hueBridgeEntries);
    void onRoomsUpdated(ArrayList<HueBridgeEntry> hueBridgeEntries);
    void onRoomSelected(String uniqueLightId, boolean selected);
}
