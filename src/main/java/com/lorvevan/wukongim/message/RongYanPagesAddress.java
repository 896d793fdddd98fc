package com.lorvevan.wukongim.message;

import com.chat.base.config.NetworkDirectory;

/** Which fixed addresses the independent Pages host may be pinned to. */
public final class RongYanPagesAddress {
    private RongYanPagesAddress() {
    }

    /** True only for the Pages host with a public IP literal. */
    public static boolean permits(String host, String ip) {
        return NetworkDirectory.PAGES_HOST.equals(host) && NetworkDirectory.publicIP(ip);
    }
}
