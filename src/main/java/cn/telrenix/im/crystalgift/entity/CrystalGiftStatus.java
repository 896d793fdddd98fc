package cn.telrenix.im.crystalgift.entity;

/** The user's status on a gift (my_gift_status). */
public final class CrystalGiftStatus {
    /** The recipient may open it. */
    public static final int CLAIMABLE = 1;
    /** The recipient has opened it. */
    public static final int CLAIMED = 2;
    /** The sender waits for the recipient. */
    public static final int WAITING = 3;
    /** The claim is being booked. */
    public static final int PROCESSING = 4;
    /** Not for this user, or no longer valid. */
    public static final int INVALID = 5;
    /** The sender's gift has been opened. */
    public static final int FINISHED = 6;

    private CrystalGiftStatus() {
    }

    /** Whether a stored status may still change, so a newer one should replace it. */
    public static boolean needsRefresh(int status) {
        return status == CLAIMABLE || status == WAITING || status == PROCESSING;
    }
}
