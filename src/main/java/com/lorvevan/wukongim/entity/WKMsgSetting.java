package com.lorvevan.wukongim.entity;

/** Per-message send options. */
public class WKMsgSetting {
    /** 1: the sender asks for read receipts. */
    public int receipt;
}
