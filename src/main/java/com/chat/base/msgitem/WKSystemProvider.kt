/*
 * Renders system and tip messages as a plain text row from chat_system_layout with no inner item
 * view, so getChatViewItem returns null, setData is empty and convert does all binding. convert
 * picks the text to show, passes it to GoldBeanNotice.render along with the gold bean icon and the
 * text size, and lays a system background span over it. It also shows an invite-confirm button for
 * message type 1009 and adds long-press handling when system messages may be deleted.
 */
package com.chat.base.msgitem

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chat.base.R
import com.chat.base.endpoint.EndpointManager
import com.chat.base.msg.ChatAdapter
import com.chat.base.ui.components.SystemMsgBackgroundColorSpan
import com.chat.base.utils.AndroidUtilities

class WKSystemProvider(val type: Int) : WKChatBaseProvider() {

    override fun getItemViewType(): Int {
        return type
    }

    override fun getLayoutId(): Int {
        return R.layout.chat_system_layout
    }

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View? {
        return null
    }

    override fun setData(
        adapterPosition: Int,
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
    }

    override fun convert(helper: BaseViewHolder, item: WKUIChatMsgItemEntity) {
        super.convert(helper, item)
        // A tap anywhere on the row hides the soft keyboard; the cast throws if this provider's
        // adapter is not a ChatAdapter.
        helper.getView<View>(R.id.systemRootView).setOnClickListener {
            (adapter as ChatAdapter).conversationContext.hideSoftKeyboard()
        }
        val contentTv = helper.getView<TextView>(R.id.contentTv)
        // Type WK_TIP shows the raw content; other types go through the gold bean payload first
        val showContent =
            if (type == WKContentType.WK_TIP)
                item.wkMsg.content
            else
                GoldBeanNotice.displayPayload(
                    item.wkMsg.type,
                    item.wkMsg.content
                ).let(::getShowContent)
        contentTv.setShadowLayer(AndroidUtilities.dp(5F), 0F, 0F, 0)
        val displayText = GoldBeanNotice.render(
            item.wkMsg.type,
            item.wkMsg.content,
            showContent,
            ContextCompat.getDrawable(context, R.drawable.gold_bean_tip),
            contentTv.textSize.toInt(),
        )
        // The span runs from 0 to showContent.length, so it covers the rendered text only where
        // that text starts with showContent.
        displayText.setSpan(
            SystemMsgBackgroundColorSpan(
                ContextCompat.getColor(context, R.color.colorSystemBg),
                AndroidUtilities.dp(5F),
                AndroidUtilities.dp(10F)
            ),
            0,
            showContent.length,
            0
        )
        contentTv.text = displayText
        val inviteConfirmTv = helper.getView<TextView>(R.id.inviteConfirmTv)
        inviteConfirmTv.visibility =
            if (item.wkMsg.type == 1009) View.VISIBLE else View.GONE
        // The listener passes the context and the message to the group_invite_confirm endpoint,
        // and it is set even while the button is hidden.
        inviteConfirmTv.setOnClickListener {
            EndpointManager.getInstance()
                .invoke("group_invite_confirm", arrayOf<Any>(context, item.wkMsg))
        }
        // Long-press handling on the text is added only when system messages are allowed to be
        // deleted.
        if (WKContentType.systemCanDelete()) {
            addLongClick(contentTv, item)
        }
    }
}
