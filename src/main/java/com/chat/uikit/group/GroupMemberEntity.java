package com.chat.uikit.group;

import com.lorvevan.wukongim.entity.WKChannelMember;

/** A member row of a member chooser: checked 1 when chosen; isCanCheck 1 when it may be toggled. */
public class GroupMemberEntity {
    public WKChannelMember member;
    public int checked;
    public int isCanCheck = 1;

    public GroupMemberEntity(WKChannelMember member) {
        this.member = member;
    }
}
