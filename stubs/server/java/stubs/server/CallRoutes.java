/*
 * Stand-in for the app's call-room endpoints and its LiveKit server (test scope only). Rooms live
 * in memory: who created a room, who is invited (each invite expires 60 s after it was sent), who
 * joined, refused or left, and who is present in the LiveKit room. Invites go out over the IM
 * stand-in as the CMD room.invoke; an answer to a call as room.invoke.accepted to its creator; the
 * end of a call, or an invite withdrawn, as room.invoke.cancel. The LiveKit side
 * (/v1/rtc/sfu/...) is what the LiveKit SDK stand-in joins with a room token; the setting's
 * `livekit=` points the app at it.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CallRoutes {
    /** How long an invite can be answered, in seconds. */
    public static final long INVITE_SECONDS = 60;

    public static final class Room {
        public final String name;
        public final String creator;
        public final String channelId;
        public final int channelType;
        public final int callType;
        public volatile boolean ended;
        /** Invited uid -> the invite's end (epoch seconds). */
        public final Map<String, Long> invited = new LinkedHashMap<>();
        public final Set<String> joined = new LinkedHashSet<>();
        public final Set<String> refused = new LinkedHashSet<>();
        /** uid -> participant sid, while in the LiveKit room. */
        public final Map<String, String> present = new LinkedHashMap<>();

        Room(String name, String creator, String channelId, int channelType, int callType) {
            this.name = name;
            this.creator = creator;
            this.channelId = channelId;
            this.channelType = channelType;
            this.callType = callType;
        }
    }

    public static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    /** Room token -> {room name, uid}. */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
    private static final Object LOCK = new Object();
    private static long sequence;
    private static ImServer im;

    private CallRoutes() {
    }

    static void install(ApiServer api, ImServer imServer) {
        im = imServer;
        api.route("POST", "/v1/rtc/rooms", true, call -> locked(() -> create(call)));
        api.route("POST", "/v1/rtc/rooms/{room}/join", true, call -> locked(() -> join(call)));
        api.route("POST", "/v1/rtc/rooms/{room}/refuse", true, call -> locked(() -> refuse(call)));
        api.route("POST", "/v1/rtc/rooms/{room}/cancel", true, call -> locked(() -> cancel(call)));
        api.route("POST", "/v1/rtc/rooms/{room}/invite", true, call -> locked(() -> invite(call)));
        api.route("GET", "/v1/rtc/pending", true, call -> locked(() -> pending(call)));
        api.route("POST", "/v1/rtc/sfu/join", false, call -> locked(() -> sfuJoin(call)));
        api.route("GET", "/v1/rtc/sfu/participants", false, call -> locked(() -> sfuParticipants(call)));
        api.route("POST", "/v1/rtc/sfu/leave", false, call -> locked(() -> sfuLeave(call)));
        StandIns.setting("livekit", api.origin() + "/v1/rtc/sfu");
    }

    private interface Body {
        ApiServer.Reply run() throws Exception;
    }

    private static ApiServer.Reply locked(Body body) throws Exception {
        synchronized (LOCK) {
            expire(System.currentTimeMillis() / 1000);
            return body.run();
        }
    }

    private static ApiServer.Reply create(ApiServer.Call call) {
        JSONObject body = call.json();
        int channelType = body.getIntValue("channel_type");
        String channelId = body.getString("channel_id");
        List<String> invites = new ArrayList<>();
        JSONArray uids = body.getJSONArray("invite_uids");
        if (uids != null) for (Object uid : uids) if (uid != null && !uid.toString().isEmpty()) invites.add(uid.toString());
        if (channelType == 1 && invites.isEmpty() && channelId != null) invites.add(channelId);
        invites.remove(call.uid);
        if (invites.isEmpty()) return ApiServer.Reply.error(400, channelType == 2 ? "请至少选择一名群成员" : "请选择通话对象");
        Room room = new Room("room-" + (++sequence), call.uid, channelId, channelType, body.getIntValue("call_type"));
        room.joined.add(call.uid);
        ROOMS.put(room.name, room);
        sendInvites(room, invites);
        return ApiServer.Reply.ok(config(room, call.uid));
    }

    private static ApiServer.Reply join(ApiServer.Call call) {
        Room room = ROOMS.get(call.params.get("room"));
        if (room == null) return ApiServer.Reply.error(404, "通话不存在");
        if (room.ended) return ApiServer.Reply.error(410, "通话已结束");
        if (!room.joined.contains(call.uid) && room.invited.remove(call.uid) == null) {
            return ApiServer.Reply.error(403, "未被邀请或邀请已过期");
        }
        room.joined.add(call.uid);
        if (!call.uid.equals(room.creator)) {
            cmd(room.creator, "room.invoke.accepted", new JSONObject().fluentPut("room_name", room.name));
        }
        return ApiServer.Reply.ok(config(room, call.uid));
    }

    private static ApiServer.Reply refuse(ApiServer.Call call) {
        Room room = ROOMS.get(call.params.get("room"));
        if (room == null) return ApiServer.Reply.error(404, "通话不存在");
        if (room.invited.remove(call.uid) != null) room.refused.add(call.uid);
        // A refused one-to-one call ends; a group room goes on without this member.
        if (room.channelType != 2 && !room.ended) end(room, call.uid);
        return ok();
    }

    private static ApiServer.Reply cancel(ApiServer.Call call) {
        Room room = ROOMS.get(call.params.get("room"));
        if (room == null) return ApiServer.Reply.error(404, "通话不存在");
        if (room.ended) return ok();
        room.joined.remove(call.uid);
        room.present.remove(call.uid);
        if (room.channelType != 2 || room.joined.isEmpty()) {
            end(room, call.uid);
        } else if (call.uid.equals(room.creator)) {
            // The host left a room that goes on: the invites not yet answered are withdrawn.
            for (String uid : new ArrayList<>(room.invited.keySet())) {
                room.invited.remove(uid);
                cmd(uid, "room.invoke.cancel", cancelParams(room, false));
            }
        }
        return ok();
    }

    private static ApiServer.Reply invite(ApiServer.Call call) {
        Room room = ROOMS.get(call.params.get("room"));
        if (room == null || room.ended) return ApiServer.Reply.error(410, "群语音已结束");
        if (room.channelType != 2 || !room.joined.contains(call.uid)) return ApiServer.Reply.error(403, "不在该群语音中");
        List<String> invites = new ArrayList<>();
        JSONArray uids = call.json().getJSONArray("uids");
        if (uids != null) for (Object uid : uids) {
            if (uid != null && !room.joined.contains(uid.toString())) invites.add(uid.toString());
        }
        if (invites.isEmpty()) return ApiServer.Reply.error(400, "请选择要邀请的成员");
        sendInvites(room, invites);
        return ok();
    }

    private static ApiServer.Reply pending(ApiServer.Call call) {
        Room latest = null;
        for (Room room : ROOMS.values()) {
            if (!room.ended && room.invited.containsKey(call.uid)
                    && (latest == null || number(room) > number(latest))) latest = room;
        }
        JSONObject reply = latest == null ? new JSONObject().fluentPut("room_name", "") : inviteParams(latest, call.uid);
        return ApiServer.Reply.ok(reply);
    }

    /**
     * Joining here is one JSON POST that answers with the room name, a new participant sid and the
     * others present, with no media at all; a LiveKit server instead takes the client over a
     * WebSocket signalling connection and negotiates WebRTC media.
     */
    private static ApiServer.Reply sfuJoin(ApiServer.Call call) {
        String[] owner = TOKENS.get(String.valueOf(call.json().getString("token")));
        Room room = owner == null ? null : ROOMS.get(owner[0]);
        if (room == null || room.ended || !room.joined.contains(owner[1])) return ApiServer.Reply.error(404, "room closed");
        room.present.put(owner[1], "PA_" + UUID.randomUUID().toString().substring(0, 8));
        JSONObject reply = new JSONObject();
        reply.put("room", room.name);
        reply.put("sid", room.present.get(owner[1]));
        reply.put("identity", owner[1]);
        reply.put("participants", others(room, owner[1]));
        return ApiServer.Reply.ok(reply);
    }

    /**
     * In this stub a client learns of other participants by polling this GET, whereas a LiveKit
     * server pushes participant updates over the signalling connection.
     */
    private static ApiServer.Reply sfuParticipants(ApiServer.Call call) {
        String[] owner = TOKENS.get(String.valueOf(call.query.get("token")));
        Room room = owner == null ? null : ROOMS.get(owner[0]);
        JSONObject reply = new JSONObject();
        reply.put("ended", room == null || room.ended || !room.present.containsKey(owner[1]));
        reply.put("participants", room == null ? new JSONArray() : others(room, owner[1]));
        return ApiServer.Reply.ok(reply);
    }

    private static ApiServer.Reply sfuLeave(ApiServer.Call call) {
        String[] owner = TOKENS.get(String.valueOf(call.json().getString("token")));
        Room room = owner == null ? null : ROOMS.get(owner[0]);
        if (room != null) room.present.remove(owner[1]);
        return ok();
    }

    /** Drops invites past their end; a one-to-one call nobody answered ends with them. */
    private static void expire(long nowSeconds) {
        for (Room room : ROOMS.values()) {
            if (room.ended) continue;
            room.invited.values().removeIf(end -> end < nowSeconds);
            if (room.channelType != 2 && room.invited.isEmpty() && room.joined.size() < 2) end(room, null);
        }
    }

    private static void sendInvites(Room room, List<String> uids) {
        long end = System.currentTimeMillis() / 1000 + INVITE_SECONDS;
        for (String uid : uids) {
            room.invited.put(uid, end);
            room.refused.remove(uid);
            cmd(uid, "room.invoke", inviteParams(room, uid));
        }
    }

    /** Ends the room and tells everyone in it or invited to it, but the one who ended it. */
    private static void end(Room room, String by) {
        room.ended = true;
        Set<String> told = new LinkedHashSet<>(room.joined);
        told.addAll(room.invited.keySet());
        told.add(room.creator);
        told.remove(by);
        room.invited.clear();
        room.present.clear();
        for (String uid : told) cmd(uid, "room.invoke.cancel", cancelParams(room, true));
    }

    private static JSONObject inviteParams(Room room, String uid) {
        JSONObject params = new JSONObject();
        params.put("room_name", room.name);
        params.put("call_type", room.callType);
        params.put("channel_type", room.channelType);
        // One-to-one: the call's channel, seen from the invited side, is the caller.
        params.put("from", room.channelType == 2 ? "" : room.creator);
        params.put("channel_id", room.channelType == 2 ? room.channelId : room.creator);
        params.put("end_time", room.invited.getOrDefault(uid, 0L));
        return params;
    }

    private static JSONObject cancelParams(Room room, boolean ended) {
        return new JSONObject().fluentPut("room_name", room.name).fluentPut("channel_type", room.channelType)
                .fluentPut("room_ended", ended);
    }

    private static JSONObject config(Room room, String uid) {
        // The room token here is a random hex key looked up in TOKENS and never removed from it. A
        // LiveKit access token, unlike it, is a JWT signed with the server's API secret that
        // carries the identity and room grants.
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new String[]{room.name, uid});
        return new JSONObject().fluentPut("room_name", room.name).fluentPut("token", token);
    }

    private static JSONArray others(Room room, String uid) {
        JSONArray list = new JSONArray();
        room.present.forEach((other, sid) -> {
            if (!other.equals(uid)) list.add(new JSONObject().fluentPut("sid", sid).fluentPut("identity", other));
        });
        return list;
    }

    private static long number(Room room) {
        return Long.parseLong(room.name.substring("room-".length()));
    }

    private static ApiServer.Reply ok() {
        return ApiServer.Reply.ok(new JSONObject().fluentPut("status", 200).fluentPut("msg", "ok"));
    }

    private static void cmd(String uid, String cmd, JSONObject params) {
        if (uid != null) im.cmd(uid, cmd, params.toJSONString());
    }
}
