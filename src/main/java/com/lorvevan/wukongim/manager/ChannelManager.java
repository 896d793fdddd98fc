package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The channels known to this client, by id and type. */
public class ChannelManager {
    private ChannelManager() {
    }

    private static class ChannelManagerBinder {
        private static final ChannelManager MANAGER = new ChannelManager();
    }

    public static ChannelManager getInstance() {
        return ChannelManagerBinder.MANAGER;
    }

    private final Map<String, WKChannel> channels = new ConcurrentHashMap<>();

    /** The known channel, or null. */
    public WKChannel getChannel(String channelID, byte channelType) {
        return channelID == null ? null : channels.get(channelID + "|" + channelType);
    }

    /** Every known channel. */
    public List<WKChannel> getChannels() {
        return new ArrayList<>(channels.values());
    }

    /** Stores a channel; a known one keeps its remark and takes the new name. */
    public void saveOrUpdateChannel(WKChannel channel) {
        WKChannel known = getChannel(channel.channelID, channel.channelType);
        if (known == null) channels.put(channel.channelID + "|" + channel.channelType, channel);
        else known.channelName = channel.channelName;
    }
}
