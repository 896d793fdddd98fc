package cn.telrenix.im.livekit.services;

/**
 * The incoming call still waiting for this user's answer: empty room_name when there is none.
 * from is the caller's uid (one-to-one calls), channel_id the call's channel; end_time in epoch
 * seconds.
 */
public class PendingIncomingCallRes {
    public String room_name;
    public int call_type;
    public int channel_type;
    public String from;
    public String channel_id;
    public long end_time;
}
