package com.lorvevan.wukongim.entity;

/** State of a message that the server may change after it was sent. */
public class WKMsgExtra {
    /** 1: the message was revoked. */
    public int revoke;
}
