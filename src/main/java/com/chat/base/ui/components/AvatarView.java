package com.chat.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.chat.base.R;
import com.chat.base.glide.GlideUtils;
import com.lorvevan.wukongim.entity.WKChannelMember;

/** A round avatar image. */
public class AvatarView extends AppCompatImageView {
    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.default_avatar);
    }

    /** A group member's avatar. */
    public void showMemberAvatar(WKChannelMember member) {
        GlideUtils.getInstance().showAvatarImg(getContext(), member.memberUID, "", this);
    }
}
