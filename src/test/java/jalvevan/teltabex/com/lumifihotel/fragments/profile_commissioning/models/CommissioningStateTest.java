/*
 * Checks how CommissioningState keeps its room entries. With nothing picked, the first entry is
 * the selected room. Adding the picked room puts it at the front once, even when it is added twice
 * or picked again as another object with the same id. populateRooms then turns each entry into a
 * profile room with no lights.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which room a commissioned light lands in: the room picked on the room screen joins the profile's rooms. */
@RunWith(RobolectricTestRunner.class)
public class CommissioningStateTest {

    @Test
    public void pickedRoomJoinsTheCommissionedRoomsOnceAtTheFront() {
        CommissioningState state = new CommissioningState();
        RoomEntry myRoom = room("a1", "My Room");
        state.getRoomEntries().add(myRoom);
        assertSame(myRoom, state.getSelectedRoom());   // nothing picked yet: the first room

        RoomEntry bedroom = room("b2", "BED ROOM");
        state.setSelectedRoom(bedroom);
        state.addSelectedRoomEntry();
        // Added twice on purpose: the second call must not add a duplicate.
        state.addSelectedRoomEntry();
        // A separate RoomEntry object with the same id and name as bedroom.
        state.setSelectedRoom(room("b2", "BED ROOM"));
        state.addSelectedRoomEntry();
        // b2 appears once, ahead of the room that was already there, and it is still the first
        // bedroom object.
        assertEquals(Arrays.asList(bedroom, myRoom), state.getRoomEntries());

        // Builds the profile rooms from the room entries in their order.
        state.populateRooms();
        assertEquals(2, state.getProfileRooms().size());
        assertEquals("b2", state.getProfileRooms().get(0).getRoomIdentifier());
        assertEquals("BED ROOM", state.getProfileRooms().get(0).getRoomName());
        // The new profile room starts with no lights.
        assertEquals(0, state.getProfileRooms().get(0).lights.size());
    }

    private static RoomEntry room(String id, String name) {
        RoomEntry room = new RoomEntry();
        room.roomId = id;
        room.roomName = name;
        return room;
    }
}
