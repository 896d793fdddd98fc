package cn.telrenix.im.livekit.services;

/**
 * A call room this user may join: the room's name and this user's token for it (the answer of
 * creating or joining a room).
 */
public class RoomConfig {
    public String room_name;
    public String token;
}
