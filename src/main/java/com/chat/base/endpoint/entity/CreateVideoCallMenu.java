package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/**
 * A group voice call to start in a channel (channelID, channelType, callType) or a running room
 * (roomName) to invite more members into: the chosen members, and what to run when it worked or
 * failed.
 */
public class CreateVideoCallMenu {
    public String channelID;
    public byte channelType;
    public int callType;
    public List<WKChannel> WKChannels;
    public String roomName;
    public Runnable onSuccess;
    public Runnable onFailure;
}
