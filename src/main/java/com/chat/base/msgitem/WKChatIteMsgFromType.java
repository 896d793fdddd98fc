package com.chat.base.msgitem;

/** Which side a chat row is drawn on. */
public enum WKChatIteMsgFromType {
    RECEIVED, SEND, SYSTEM
}
