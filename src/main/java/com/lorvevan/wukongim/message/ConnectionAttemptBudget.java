package com.lorvevan.wukongim.message;

/**
 * How the time of one IM connection attempt is shared out. The address request of an attempt
 * (route selection included) times out after 26 s (IpCountdownTask); the socket still needs up
 * to 8 s after it (the pinned WSS handshake).
 */
public final class ConnectionAttemptBudget {
    public static final int ATTEMPT_MILLIS = 26_000;
    public static final int CONNECT_MILLIS = 8_000;

    private ConnectionAttemptBudget() {
    }

    /** The remote selection budget, kept between 1 s and what the attempt leaves for it. */
    public static int routeSelectionMillis(int remoteBudgetMs) {
        return Math.max(1_000, Math.min(remoteBudgetMs, ATTEMPT_MILLIS - CONNECT_MILLIS));
    }
}
