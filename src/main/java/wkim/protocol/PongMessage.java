package wkim.protocol;

/** The server's answer to a PING. */
public class PongMessage {
}
