package com.lorvevan.wukongim.entity;

/** A member of a group channel. The name fields are never null. */
public class WKChannelMember {
    public String channelID;
    public byte channelType;
    public String memberUID = "";
    public String memberName = "";
    public String memberRemark = "";
    public String remark = "";
}
