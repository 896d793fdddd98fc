package com.chat.base.msgitem;

import com.lorvevan.wukongim.entity.WKMsg;

/** One row of a chat list: the message it shows. */
public class WKUIChatMsgItemEntity {
    public WKMsg wkMsg;

    public WKUIChatMsgItemEntity(WKMsg wkMsg) {
        this.wkMsg = wkMsg;
    }
}
