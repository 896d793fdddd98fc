/*
 * Renders gold-bean gift messages and keeps them current. Construction registers the
 * refresh_crystal_gift endpoint, and setData prefers the state saved in CrystalGiftStateStore over
 * the status carried in the packet. The click handler builds a WKChannel from the message before
 * opening the dialog with the content, whether the row is the user's own, and the message id.
 */
package cn.telrenix.im.crystalgift.provider;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.dialog.ReceiveCrystalGiftDialog;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;

import com.chad.library.adapter.base.BaseProviderMultiAdapter;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;

/**
 * The chat row of a gold-bean gift (type 9): the remark and the user's last known status. A tap
 * opens ReceiveCrystalGiftDialog; a legacy packet this version cannot open shows its fallback
 * text. Rows of a gift are redrawn on refresh_crystal_gift.
 */
public class CrystalGiftMessageProvider extends WKChatBaseProvider {

    public CrystalGiftMessageProvider() {
        // Every provider instance registers under the same endpoint name; payloads of any other
        // type are ignored, and the callback always returns null.
        EndpointManager.getInstance().setMethod("refresh_crystal_gift", object -> {
            if (object instanceof CrystalGiftChanged) refresh(((CrystalGiftChanged) object).giftId);
            return null;
        });
    }

    @Override
    public int getItemViewType() {
        return 9;
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_item_crystal_gift;
    }

    @Override
    public View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from) {
        ((LinearLayout) parentView).setGravity(from == WKChatIteMsgFromType.SEND ? Gravity.END : Gravity.START);
        return parentView.findViewById(R.id.crystalGiftBubble);
    }

    @Override
    public void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
        // Rows whose content is not CrystalGiftContent return early, leaving the views unchanged.
        if (!(uiChatMsgItemEntity.wkMsg.baseContentMsgModel instanceof CrystalGiftContent)) return;
        CrystalGiftContent content = (CrystalGiftContent) uiChatMsgItemEntity.wkMsg.baseContentMsgModel;
        TextView describeTv = parentView.findViewById(R.id.crystalGiftDescribeTv);
        TextView statusTv = parentView.findViewById(R.id.crystalGiftStatusTv);
        String messageId = uiChatMsgItemEntity.wkMsg.messageID;
        CrystalGiftState state = CrystalGiftStateStore.getInstance().getState(content.giftId, messageId);
        if (!content.isBrickCompatible()) {
            describeTv.setText(content.fallbackText);
            statusTv.setText(content.getDisplayContent());
        } else {
            describeTv.setText(content.describe);
            // The stored status name wins over the packet's: with a stored name for an opened gift
            // and a packet still marked claimable, the row shows the stored name; if the chosen
            // name is empty, giftTypeName is shown instead.
            String status = state != null ? state.statusName : content.myGiftStatusName;
            statusTv.setText(TextUtils.isEmpty(status) ? content.giftTypeName : status);
        }
        // Dimmed to 0.6 only when a stored status is final: a stored 2 (CLAIMED) gives 0.6, a
        // stored 4 (PROCESSING) gives 1, and no stored state gives 1.
        parentView.setAlpha(state != null && !CrystalGiftStatus.needsRefresh(state.status) ? 0.6f : 1f);
        parentView.setOnClickListener(v -> {
            if (!content.isBrickCompatible()) {
                WKToastUtils.getInstance().showToast(content.fallbackText);
                return;
            }
            WKChannel channel = new WKChannel(uiChatMsgItemEntity.wkMsg.channelID, uiChatMsgItemEntity.wkMsg.channelType);
            new ReceiveCrystalGiftDialog(getContext(), content, from == WKChatIteMsgFromType.SEND, messageId, channel).show();
        });
    }

    /** Redraws the rows that carry the gift. */
    private void refresh(String giftId) {
        BaseProviderMultiAdapter<WKUIChatMsgItemEntity> adapter = getAdapter();
        if (adapter == null || TextUtils.isEmpty(giftId)) return;
        // Data indexes are shifted by the header count to get adapter positions; every row
        // carrying the gift is notified, so two messages with the same giftId both redraw.
        for (int i = 0; i < adapter.getData().size(); i++) {
            Object content = adapter.getData().get(i).wkMsg.baseContentMsgModel;
            if (content instanceof CrystalGiftContent && giftId.equals(((CrystalGiftContent) content).giftId)) {
                adapter.notifyItemChanged(i + adapter.getHeaderLayoutCount());
            }
        }
    }
}
