package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/** What a chat chooser hands back: the channels the user chose. */
public class ChatChooseContacts {
    public interface IChoose {
        void onResult(List<WKChannel> list);
    }

    public IChoose iChoose;

    public ChatChooseContacts(IChoose iChoose) {
        this.iChoose = iChoose;
    }
}
