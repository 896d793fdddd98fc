package com.chat.base.msg;

import com.chad.library.adapter.base.BaseProviderMultiAdapter;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKContentType;
import com.chat.base.msgitem.WKMsgItemViewManager;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;

import java.util.List;
import java.util.Map;

/**
 * A chat list: one row per message, drawn by the provider registered for its content type. A
 * server notice without its own provider is drawn by the generic system row (SYSTEM_MIN).
 */
public class ChatAdapter extends BaseProviderMultiAdapter<WKUIChatMsgItemEntity> {
    private final IConversationContext conversationContext;

    public ChatAdapter(IConversationContext conversationContext) {
        this.conversationContext = conversationContext;
        for (Map.Entry<Integer, WKChatBaseProvider> entry : WKMsgItemViewManager.getInstance().getItemProviders().entrySet()) {
            addItemProvider(entry.getValue().itemProvider());
        }
    }

    public IConversationContext getConversationContext() {
        return conversationContext;
    }

    @Override
    protected int getItemType(List<? extends WKUIChatMsgItemEntity> data, int position) {
        int type = data.get(position).wkMsg.type;
        if (WKMsgItemViewManager.getInstance().getItemProvider(type) == null && WKContentType.isSystemMsg(type)) {
            return WKContentType.SYSTEM_MIN;
        }
        return type;
    }
}
