package com.chat.base.config;

import android.text.TextUtils;

/**
 * Judges an account status answer against the session it was asked for. Only the server's word
 * about that same session decides: an answer for a session that has since changed is STALE, and
 * an answer that says nothing about the account (no connection, other errors) is UNKNOWN.
 */
public final class AccountStatusGate {
    /** Account status of an account in good standing. */
    public static final int STATUS_NORMAL = 1;

    public enum Decision {
        /** The account may go on. */
        ALLOWED,
        /** The server refuses the account or the session: the session is to be ended. */
        BLOCKED,
        /** The session asked about is no longer the current one (or is logging out). */
        STALE,
        /** No decisive answer; the session stays and the check may run again. */
        UNKNOWN
    }

    private AccountStatusGate() {
    }

    public static Decision decide(String snapUid, String snapToken, long snapGen,
                                  String liveUid, String liveToken, long liveGen, boolean loggingOut,
                                  int httpCode, String bodyUid, int accountStatus, boolean allowed,
                                  String errorCode) {
        if (loggingOut || TextUtils.isEmpty(snapUid) || TextUtils.isEmpty(snapToken) || snapGen != liveGen
                || !snapUid.equals(liveUid) || !snapToken.equals(liveToken)) return Decision.STALE;
        // 401: the token is not valid; 403 with an API error code: the account is refused.
        if (httpCode == 401 || httpCode == 403 && !TextUtils.isEmpty(errorCode)) return Decision.BLOCKED;
        if (httpCode < 200 || httpCode > 299 || !snapUid.equals(bodyUid)) return Decision.UNKNOWN;
        return allowed && accountStatus == STATUS_NORMAL ? Decision.ALLOWED : Decision.BLOCKED;
    }
}
