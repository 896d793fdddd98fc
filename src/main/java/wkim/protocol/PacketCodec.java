/*
 * The IM packet codec, shared by the client (WKConnection) and the IM stand-in server.
 * A packet is type:u8 | length:u32 big-endian | body: length bytes of UTF-8 JSON. A reader feeds
 * the bytes as they come and takes out whole packets: a packet may span feeds and one feed may hold
 * several (on WSS each write is one binary frame, but frame boundaries mean nothing). More than
 * 1 MiB waiting unread, or a longer body, fails the stream.
 * Bodies: CONNECT {uid, token, device}; CONNACK {status: 1 accepted, 0 refused}; PING, PONG {};
 * SEND {key, client_msg_no, channel_id, channel_type, setting:{receipt}, payload};
 * SENDACK {key, message_id, message_seq, reason: 1 accepted}; RECV {message_id, message_seq,
 * client_msg_no, from_uid, from_name, channel_id, channel_type, timestamp, payload};
 * CMD {cmd, param}; KICK {reason}. A payload is a message content's JSON with its "type".
 */
package wkim.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PacketCodec {
    public static final int CONNECT = 1, CONNACK = 2, PING = 3, PONG = 4, SEND = 5, SENDACK = 6,
            RECV = 7, CMD = 8, KICK = 9;
    public static final int HEADER = 5;
    public static final int MAX_UNREAD = 1 << 20;

    public static final class Packet {
        public final int type;
        public final String body;

        Packet(int type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    private byte[] buffer = new byte[256];
    private int size;

    public static byte[] encode(int type, String body) {
        byte[] json = body.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[HEADER + json.length];
        packet[0] = (byte) type;
        for (int i = 0; i < 4; i++) packet[1 + i] = (byte) (json.length >>> (24 - 8 * i));
        System.arraycopy(json, 0, packet, HEADER, json.length);
        return packet;
    }

    public synchronized void feed(byte[] data) throws IOException {
        if (size + data.length > MAX_UNREAD) throw new IOException("more than 1 MiB unread");
        if (size + data.length > buffer.length) buffer = Arrays.copyOf(buffer, Math.max(size + data.length, buffer.length * 2));
        System.arraycopy(data, 0, buffer, size, data.length);
        size += data.length;
    }

    /** The next whole packet, or null while it is incomplete. */
    public synchronized Packet next() throws IOException {
        if (size < HEADER) return null;
        int length = 0;
        for (int i = 1; i < HEADER; i++) length = (length << 8) | (buffer[i] & 0xff);
        if (length < 0 || length > MAX_UNREAD - HEADER) throw new IOException("packet too long: " + length);
        if (size < HEADER + length) return null;
        Packet packet = new Packet(buffer[0] & 0xff, new String(buffer, HEADER, length, StandardCharsets.UTF_8));
        size -= HEADER + length;
        System.arraycopy(buffer, HEADER + length, buffer, 0, size);
        return packet;
    }
}
