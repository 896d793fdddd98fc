package com.chat.base.msgitem;

/** Message content types that the chat rows know. */
public class WKContentType {
    /** A local tip row whose content is plain text. */
    public static final int WK_TIP = -2;
    /** Server notices (JSON payloads with `content` and `extra`) use the types in [1000, 2000]. */
    public static final int SYSTEM_MIN = 1000;
    public static final int SYSTEM_MAX = 2000;

    public static boolean isSystemMsg(int type) {
        return type >= SYSTEM_MIN && type <= SYSTEM_MAX;
    }

    /** Whether a long press on a system notice offers to delete it: notices are the server's, so no. */
    public static boolean systemCanDelete() {
        return false;
    }
}
