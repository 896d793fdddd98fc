/*
 * Stand-in (part of the AliRTC SDK stand-in, not an SDK class): the RTC cloud's rooms that the real
 * SDK reaches over the network. Each channel holds its members and what each one publishes; an
 * engine that joins a channel becomes a member, and other participants (co-hosts on other devices)
 * are put in or taken out with join/leave. Engines in a channel are told when a member leaves.
 */
package com.alivc.rtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AliRtcStandInRooms {
    /** One participant of a channel and the tracks it publishes. */
    public static final class Member {
        public final String uid;
        public volatile boolean audio, video, screen, muted;
        /** The last frame it pushed from an external video source (I420), what others see of it. */
        public volatile byte[] frame;

        Member(String uid, boolean audio, boolean video, boolean screen) {
            this.uid = uid;
            this.audio = audio;
            this.video = video;
            this.screen = screen;
        }
    }

    private static final Map<String, Map<String, Member>> ROOMS = new LinkedHashMap<>();
    private static final List<AliRtcEngine> ENGINES = new ArrayList<>();

    private AliRtcStandInRooms() {}

    /** Puts a participant into a channel (or updates what it publishes). */
    public static Member join(String channel, String uid, boolean audio, boolean video, boolean screen) {
        synchronized (ROOMS) {
            Member member = ROOMS.computeIfAbsent(channel, c -> new LinkedHashMap<>())
                    .computeIfAbsent(uid, u -> new Member(u, audio, video, screen));
            member.audio = audio;
            member.video = video;
            member.screen = screen;
            return member;
        }
    }

    /** Takes a participant out of a channel; engines in that channel drop its streams. */
    public static void leave(String channel, String uid) {
        List<AliRtcEngine> engines;
        synchronized (ROOMS) {
            Map<String, Member> room = ROOMS.get(channel);
            if (room == null || room.remove(uid) == null) return;
            if (room.isEmpty()) ROOMS.remove(channel);
            engines = new ArrayList<>(ENGINES);
        }
        for (AliRtcEngine engine : engines) engine.memberLeft(channel, uid);
    }

    /** The member with this uid in the channel, or null. */
    public static Member member(String channel, String uid) {
        synchronized (ROOMS) {
            Map<String, Member> room = ROOMS.get(channel);
            return room == null ? null : room.get(uid);
        }
    }

    static String[] others(String channel, String self) {
        synchronized (ROOMS) {
            Map<String, Member> room = ROOMS.get(channel);
            if (room == null) return new String[0];
            return room.keySet().stream().filter(uid -> !uid.equals(self)).toArray(String[]::new);
        }
    }

    static void attach(AliRtcEngine engine, boolean attached) {
        synchronized (ROOMS) {
            if (attached) ENGINES.add(engine);
            else ENGINES.remove(engine);
        }
    }
}
