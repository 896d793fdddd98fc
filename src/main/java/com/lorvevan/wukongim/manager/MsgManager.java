/*
 * Converts contents to payload JSON and back through a registry of content classes by type number,
 * builds outgoing messages for WKConnection, and indexes messages so later acks, revokes and
 * viewed updates change the same object the listeners were given. sendMessage indexes a message by
 * clientMsgNO before handing it to the connection. onSendAck adds it by messageID only when the
 * server accepts it, while received indexes by both ids when present. Every change ends in a post
 * to the main thread, either to the refresh listeners or to the new-message listeners. Content
 * classes must be registered before payloads of their type arrive, or those payloads decode as
 * UnknownContent.
 */
package com.lorvevan.wukongim.manager;

import android.text.TextUtils;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.utils.DateUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages: the content types, sending, the messages of this run (kept in memory by clientMsgNO
 * and by messageID) and the listeners told of new and changed messages, on the main thread.
 */
public class MsgManager {
    private MsgManager() {
    }

    /**
     * Holder idiom: the single instance is built by class initialization on the first getInstance
     * call.
     */
    private static class MsgManagerBinder {
        private static final MsgManager MANAGER = new MsgManager();
    }

    public static MsgManager getInstance() {
        return MsgManagerBinder.MANAGER;
    }

    /**
     * refresh in this class always passes true for left.
     */
    public interface IRefreshMsg {
        void onRefresh(WKMsg msg, boolean left);
    }

    public interface INewMsgListener {
        void newMsg(WKMsg msg);
    }

    /**
     * Maps a type number to its content class; registering a second class with the same type
     * replaces the first.
     */
    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new ConcurrentHashMap<>();
    /**
     * Nothing in this class removes entries from either index, so every message of the run stays
     * findable until the process ends.
     */
    private final Map<String, WKMsg> byClientMsgNO = new ConcurrentHashMap<>();
    private final Map<String, WKMsg> byMessageID = new ConcurrentHashMap<>();
    /**
     * Both listener maps are keyed, so adding again under the same key replaces the earlier
     * listener.
     */
    private final Map<String, IRefreshMsg> refreshListeners = new ConcurrentHashMap<>();
    private final Map<String, INewMsgListener> newMsgListeners = new ConcurrentHashMap<>();

    /** Received payloads of the class's type (read from a new instance) decode to that class. */
    public void registerContentMsg(Class<? extends WKMessageContent> contentClass) {
        // A throwaway instance is built only to read its type field; a class without a usable
        // no-arg constructor makes newContent throw IllegalArgumentException here.
        contentTypes.put(newContent(contentClass).type, contentClass);
    }

    public void sendMessage(WKMessageContent content, WKMsgSetting setting, String channelID, byte channelType) {
        WKMsg msg = new WKMsg();
        // A random UUID with its four hyphens removed: 36 characters become 32 hex digits.
        msg.clientMsgNO = UUID.randomUUID().toString().replace("-", "");
        msg.channelID = channelID;
        msg.channelType = channelType;
        msg.fromUID = WKIMApplication.getInstance().uid;
        // Seconds, not milliseconds, matching what received takes from the server's timestamp.
        msg.timestamp = DateUtils.getInstance().getCurrentSeconds();
        msg.type = content.type;
        msg.baseContentMsgModel = content;
        // content holds the encoded payload as text; WKConnection.send parses it back into the
        // payload object of the SEND packet.
        msg.content = encode(content).toString();
        // A null setting keeps the default WKMsgSetting, so receipt stays 0.
        if (setting != null) msg.setting = setting;
        msg.status = WKMsg.STATUS_SENDING;
        // Indexed before sending so that send callbacks and the ack can reach this object;
        // WKConnection keeps it pending and writes it only once logged in.
        byClientMsgNO.put(msg.clientMsgNO, msg);
        WKConnection.getInstance().sendMessage(msg);
    }

    public WKMsg getWithClientMsgNO(String clientMsgNO) {
        return clientMsgNO == null ? null : byClientMsgNO.get(clientMsgNO);
    }

    public WKMsg getWithMessageID(String messageID) {
        return messageID == null ? null : byMessageID.get(messageID);
    }

    public void updateViewedAt(int viewed, long viewedAt, String clientMsgNO) {
        // Only messages indexed in this run can be updated; an unknown clientMsgNO returns without
        // notifying anyone.
        WKMsg msg = getWithClientMsgNO(clientMsgNO);
        if (msg == null) return;
        msg.viewed = viewed;
        msg.viewedAt = viewedAt;
        refresh(msg);
    }

    public void addOnRefreshMsgListener(String key, IRefreshMsg listener) {
        if (key != null && listener != null) refreshListeners.put(key, listener);
    }

    public void removeRefreshMsgListener(String key) {
        if (key != null) refreshListeners.remove(key);
    }

    public void addOnNewMsgListener(String key, INewMsgListener listener) {
        if (key != null && listener != null) newMsgListeners.put(key, listener);
    }

    /** Tells the refresh listeners that a message changed. */
    public void refresh(WKMsg msg) {
        // Listeners run later and receive the message object itself, which may have changed again
        // by the time they read it.
        WKIM.getInstance().runOnMainThread(() -> {
            for (IRefreshMsg listener : refreshListeners.values()) listener.onRefresh(msg, true);
        });
    }

    /** The server's revoke of a message (the CMD message_revoke {message_id}): its remote extra says so, and the refresh listeners are told. */
    public void revoked(JSONObject param) {
        // optString yields "" for a missing message_id, and nothing is ever stored under "", so
        // such a revoke finds no message and is dropped.
        WKMsg msg = param == null ? null : getWithMessageID(param.optString("message_id"));
        if (msg == null) return;
        msg.remoteExtra.revoke = 1;
        refresh(msg);
    }

    /** The server's ack of a sent message: reason 1 accepts it under its message id. */
    public void onSendAck(WKMsg msg, String messageID, long messageSeq, int reasonCode) {
        // Any reason other than 1 counts as a failure: reason 0 gives STATUS_FAIL and leaves
        // messageID and messageSeq unchanged.
        msg.status = reasonCode == 1 ? WKMsg.STATUS_SUCCESS : WKMsg.STATUS_FAIL;
        if (reasonCode == 1) {
            msg.messageID = messageID;
            msg.messageSeq = messageSeq;
            // An accepted ack without an id still succeeds but cannot be found later by revoked.
            if (!TextUtils.isEmpty(messageID)) byMessageID.put(messageID, msg);
        }
        refresh(msg);
    }

    /** A message delivered by the server (a RECV packet's body). */
    public void received(JSONObject body) {
        WKMsg msg = new WKMsg();
        msg.messageID = body.optString("message_id");
        msg.messageSeq = body.optLong("message_seq");
        msg.clientMsgNO = body.optString("client_msg_no");
        msg.fromUID = body.optString("from_uid");
        msg.channelID = body.optString("channel_id");
        // The cast keeps the low 8 bits of the number; channel types 1 and 2 pass unchanged.
        msg.channelType = (byte) body.optInt("channel_type");
        msg.timestamp = body.optLong("timestamp");
        msg.status = WKMsg.STATUS_SUCCESS;
        JSONObject payload = body.optJSONObject("payload");
        // A body without a payload object still becomes a message, of type 0 with "{}" as content,
        // instead of failing.
        if (payload == null) payload = new JSONObject();
        msg.type = payload.optInt("type");
        msg.flame = payload.optInt("flame");
        // content keeps the whole payload text, including its type and mention keys.
        msg.content = payload.toString();
        msg.baseContentMsgModel = decode(payload);
        // A message received with the clientMsgNO of one sent from this client replaces that entry
        // in the index.
        if (!TextUtils.isEmpty(msg.clientMsgNO)) byClientMsgNO.put(msg.clientMsgNO, msg);
        if (!TextUtils.isEmpty(msg.messageID)) byMessageID.put(msg.messageID, msg);
        String fromName = body.optString("from_name");
        // The sender's name is cached as a person channel (type 1) only when both the name and the
        // uid are present.
        if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(msg.fromUID)) {
            WKChannel channel = new WKChannel(msg.fromUID, (byte) 1);
            channel.channelName = fromName;
            WKIM.getInstance().getChannelManager().saveOrUpdateChannel(channel);
        }
        // The new-message listeners run on the main thread after the message is indexed, so
        // getWithMessageID already finds it there.
        WKIM.getInstance().runOnMainThread(() -> {
            for (INewMsgListener listener : newMsgListeners.values()) listener.newMsg(msg);
        });
    }

    /** The payload of a content: its own fields, its type and its mentions. */
    public JSONObject encode(WKMessageContent content) {
        // encodeMsg may return null, which gives an empty payload. The shared type and mention
        // keys are written over whatever the content put there, so the payload's type always
        // equals content.type.
        JSONObject payload = content.encodeMsg();
        if (payload == null) payload = new JSONObject();
        try {
            payload.put("type", content.type);
            // mention is written only when something is mentioned: mentionAll 1, or a uid list,
            // even an empty one.
            if (content.mentionAll == 1 || content.mentionInfo != null) {
                JSONObject mention = new JSONObject();
                mention.put("all", content.mentionAll);
                if (content.mentionInfo != null) mention.put("uids", new JSONArray(content.mentionInfo));
                payload.put("mention", mention);
            }
        } catch (JSONException e) {
            WKLoggerUtils.getInstance().e("MsgManager", "encode:" + e.getMessage());
        }
        return payload;
    }

    /** The content of a payload, as its registered class (one that keeps the fields for unknown types). */
    public WKMessageContent decode(JSONObject payload) {
        // A missing type reads as 0, which decodes through whatever class is registered for 0, or
        // as UnknownContent.
        int type = payload.optInt("type");
        Class<? extends WKMessageContent> contentClass = contentTypes.get(type);
        WKMessageContent content = contentClass == null ? new UnknownContent() : newContent(contentClass);
        // decodeMsg may hand back another instance, or null; with null the fresh instance is kept
        // as it is.
        WKMessageContent decoded = content.decodeMsg(payload);
        if (decoded != null) content = decoded;
        // Set after decoding, so the type always matches the payload's type, whatever decodeMsg
        // wrote.
        content.type = type;
        JSONObject mention = payload.optJSONObject("mention");
        if (mention != null) {
            // Without a mention object the content keeps its own defaults for mentionAll and
            // mentionInfo.
            content.mentionAll = mention.optInt("all");
            JSONArray uids = mention.optJSONArray("uids");
            if (uids != null) {
                // A new list each time; entries that are not strings are converted by optString.
                content.mentionInfo = new ArrayList<>();
                for (int i = 0; i < uids.length(); i++) content.mentionInfo.add(uids.optString(i));
            }
        }
        return content;
    }

    private static WKMessageContent newContent(Class<? extends WKMessageContent> contentClass) {
        try {
            // getDeclaredConstructor also finds a non-public constructor, but newInstance then
            // fails unless it is accessible; either failure becomes the IllegalArgumentException
            // below.
            return contentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("content class needs a no-arg constructor: " + contentClass, e);
        }
    }

    /** A content of an unregistered type: keeps its payload's own fields, so that it is forwarded whole. */
    private static final class UnknownContent extends WKMessageContent {
        private JSONObject fields = new JSONObject();

        @Override
        public JSONObject encodeMsg() {
            try {
                // A copy is returned because encode adds type and mention to the returned object,
                // and those keys must not end up in fields.
                return new JSONObject(fields.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public WKMessageContent decodeMsg(JSONObject payload) {
            try {
                // Copied by reparsing the text, so later changes to the caller's payload do not
                // reach fields; if reparsing fails, fields keeps its previous value.
                fields = new JSONObject(payload.toString());
            } catch (JSONException ignored) {
            }
            // type and mention are dropped because encode writes them from the content's own
            // fields; a kept mention would otherwise go out again even after the mentions were
            // cleared.
            fields.remove("type");
            fields.remove("mention");
            return this;
        }
    }
}
