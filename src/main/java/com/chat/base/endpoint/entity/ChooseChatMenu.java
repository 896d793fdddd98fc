package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** Argument of `chat_show_choose_chat`: where to hand the chosen chats, and the content being sent. */
public class ChooseChatMenu {
    public ChatChooseContacts mChatChooseContacts;
    public WKMessageContent mMsgContentModel;

    public ChooseChatMenu(ChatChooseContacts chatChooseContacts, WKMessageContent msgContentModel) {
        this.mChatChooseContacts = chatChooseContacts;
        this.mMsgContentModel = msgContentModel;
    }
}
