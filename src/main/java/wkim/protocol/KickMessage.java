package wkim.protocol;

/** The server ends this login (the account signed in elsewhere or was signed out). */
public class KickMessage {
    public String reason;

    public KickMessage(String reason) {
        this.reason = reason;
    }
}
