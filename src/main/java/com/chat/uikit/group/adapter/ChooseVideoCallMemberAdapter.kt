/*
 * Binds group members into a selectable list, each row showing an avatar, a display name and a
 * round check box. The full convert styles the whole row, and the payload convert only refreshes
 * the checked state, taken from the first payload. A member counts as checked when checked is 1 or
 * when isCanCheck is 0, so members that cannot be toggled show as selected but disabled.
 */
package com.chat.uikit.group.adapter

import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chat.base.ui.Theme
import com.chat.base.ui.components.AvatarView
import com.chat.base.ui.components.CheckBox
import com.chat.base.utils.AndroidUtilities
import com.chat.uikit.R
import com.chat.uikit.group.GroupMemberEntity

class ChooseVideoCallMemberAdapter :
    BaseQuickAdapter<GroupMemberEntity, BaseViewHolder>(R.layout.item_choose_video_call_memberes_layout) {

    override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
        holder.getView<AvatarView>(R.id.avatarView).showMemberAvatar(item.member)
        // The name falls back from remark to memberRemark to memberName; for example, an empty
        // remark and a memberRemark of Bo shows Bo.
        var name=""
        if (!TextUtils.isEmpty(item.member.remark)){
            name=item.member.remark
        }
        if (TextUtils.isEmpty(name)){
            name=item.member.memberRemark
        }
        if (TextUtils.isEmpty(name)){
            name=item.member.memberName
        }
        holder.setText(R.id.nameTv,name)
        val checked = item.checked==1||item.isCanCheck==0
        val checkBox = holder.getView<CheckBox>(R.id.checkBox)
        checkBox.setResId(context, R.mipmap.round_check2)
        checkBox.setDrawBackground(checked)
        checkBox.setHasBorder(true)
        checkBox.setBorderColor(ContextCompat.getColor(context, R.color.layoutColor))
        checkBox.setSize(24)
        checkBox.setStrokeWidth(AndroidUtilities.dp(2f))
        // Only isCanCheck == 1 gets the accent color and an enabled box; every other value gets
        // the disabled color.
        checkBox.setColor(
            if (item.isCanCheck==1) Theme.colorAccount else Theme.colorAccountDisable,
            ContextCompat.getColor(context, R.color.white)
        )
        checkBox.visibility = View.VISIBLE
        checkBox.isEnabled = item.isCanCheck==1
        checkBox.setChecked(checked, true)
    }
    override fun convert(holder: BaseViewHolder, item: GroupMemberEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        // Only the first payload is read, and it must be a GroupMemberEntity; an empty payload
        // list throws here.
        val model = payloads[0] as GroupMemberEntity
        val checked = model.checked==1||model.isCanCheck==0
        val cbSelect=holder.getView<CheckBox>(R.id.checkBox)
        cbSelect.setChecked(checked, true)
        cbSelect.setDrawBackground(checked)
    }
}
