package com.lorvevan.wukongim.entity;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** One chat message, sent or received. */
public class WKMsg {
    /** Sending; acked by the server; failed to send. */
    public static final int STATUS_SENDING = 0, STATUS_SUCCESS = 1, STATUS_FAIL = 2;

    public String clientMsgNO;
    public String messageID;
    public long messageSeq;
    public String channelID;
    public byte channelType;
    public String fromUID;
    public long timestamp;
    public int status;
    /** The content type, as in the payload. */
    public int type;
    /** The payload as JSON text. */
    public String content;
    public WKMessageContent baseContentMsgModel;
    public WKMsgSetting setting = new WKMsgSetting();
    public WKMsgExtra remoteExtra = new WKMsgExtra();
    /** Burn after reading: 1 when set. */
    public int flame;
    public int viewed;
    public long viewedAt;
}
