package wkim.entity;

import com.lorvevan.wukongim.entity.WKMsg;

/** A message sent and not yet acked; pending until the server's ack arrives. */
public class SentMessageEntry {
    public final WKMsg message;
    public volatile boolean pending = true;

    public SentMessageEntry(WKMsg message) {
        this.message = message;
    }
}
