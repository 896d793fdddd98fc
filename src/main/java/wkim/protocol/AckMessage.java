package wkim.protocol;

/** The server's ack of a SEND, matched by the message key (the clientMsgNO). */
public class AckMessage {
    public String messageKey;
    public String messageID;
    public long messageSeq;
    /** 1: accepted. */
    public int reasonCode;
}
