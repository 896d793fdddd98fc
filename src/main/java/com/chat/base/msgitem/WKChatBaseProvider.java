package com.chat.base.msgitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseProviderMultiAdapter;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.R;
import com.chat.base.config.WKConfig;
import com.chat.base.utils.WKDialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Base of every chat row, registered per content type in WKMsgItemViewManager. A row may give a
 * content view for its side (getChatViewItem) and bind it (setData); rows that build everything
 * from their own layout do it in convert. ChatAdapter puts each row on the list through BRVAH's
 * BaseItemProvider ({@link #itemProvider()}), which hands over the adapter and the context.
 */
public abstract class WKChatBaseProvider {
    private BaseProviderMultiAdapter<WKUIChatMsgItemEntity> adapter;
    private Context context;

    public abstract int getItemViewType();

    public abstract int getLayoutId();

    public abstract View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from);

    public abstract void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                                 WKChatIteMsgFromType from);

    public BaseProviderMultiAdapter<WKUIChatMsgItemEntity> getAdapter() {
        return adapter;
    }

    public Context getContext() {
        return context;
    }

    public void convert(BaseViewHolder helper, WKUIChatMsgItemEntity item) {
        View content = getChatViewItem((ViewGroup) helper.itemView, from(item));
        if (content != null) setData(helper.getAdapterPosition(), content, item, from(item));
    }

    public void convert(BaseViewHolder helper, WKUIChatMsgItemEntity item, List<?> payloads) {
    }

    /** This row as a BRVAH provider of the adapter. */
    public BaseItemProvider<WKUIChatMsgItemEntity> itemProvider() {
        WKChatBaseProvider row = this;
        return new BaseItemProvider<WKUIChatMsgItemEntity>() {
            @Override
            public int getItemViewType() {
                return row.getItemViewType();
            }

            @Override
            public int getLayoutId() {
                return row.getLayoutId();
            }

            @Override
            public void convert(BaseViewHolder helper, WKUIChatMsgItemEntity item) {
                row.adapter = getAdapter();
                row.context = getContext();
                row.convert(helper, item);
            }

            @Override
            public void convert(BaseViewHolder helper, WKUIChatMsgItemEntity item, List<?> payloads) {
                row.adapter = getAdapter();
                row.context = getContext();
                row.convert(helper, item, payloads);
            }
        };
    }

    protected WKChatIteMsgFromType from(WKUIChatMsgItemEntity item) {
        if (WKContentType.isSystemMsg(item.wkMsg.type) || item.wkMsg.type == WKContentType.WK_TIP) {
            return WKChatIteMsgFromType.SYSTEM;
        }
        return WKConfig.getInstance().getUid().equals(item.wkMsg.fromUID) ? WKChatIteMsgFromType.SEND : WKChatIteMsgFromType.RECEIVED;
    }

    /**
     * The text of a notice payload: its `content` with {0}, {1}… replaced by the names in `extra`
     * ("你" for the signed-in user). Text that is not such a payload comes back as it is.
     */
    public String getShowContent(String payload) {
        if (TextUtils.isEmpty(payload)) return "";
        try {
            JSONObject json = new JSONObject(payload);
            String content = json.optString("content");
            JSONArray extra = json.optJSONArray("extra");
            String self = WKConfig.getInstance().getUid();
            for (int i = 0; extra != null && i < extra.length(); i++) {
                JSONObject user = extra.optJSONObject(i);
                if (user == null) continue;
                String name = !TextUtils.isEmpty(self) && self.equals(user.optString("uid")) ? "你" : user.optString("name");
                content = content.replace("{" + i + "}", name);
            }
            return content;
        } catch (Exception e) {
            return payload;
        }
    }

    /** A long press asks to delete the row from the list. */
    protected void addLongClick(View view, WKUIChatMsgItemEntity item) {
        view.setOnLongClickListener(v -> {
            WKDialogUtils.getInstance().showDialog(context, "", context.getString(R.string.delete_msg_tip), true,
                    context.getString(R.string.cancel), context.getString(R.string.delete), 0, 0, index -> {
                        if (index == 1 && adapter != null) adapter.remove(item);
                    });
            return true;
        });
    }
}
