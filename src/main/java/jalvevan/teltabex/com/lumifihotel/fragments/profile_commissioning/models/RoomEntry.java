/*
 * Pairs a room's identifier with its display name.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models;

public class RoomEntry {

    public String roomId;
    public String roomName;
}
