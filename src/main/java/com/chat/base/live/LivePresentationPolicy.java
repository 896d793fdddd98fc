package com.chat.base.live;

/** Whether the page may switch the host into the immersive live-room presentation. */
final class LivePresentationPolicy {
    private LivePresentationPolicy() {}

    /**
     * Only a JSON boolean is taken (anything else is an invalid request); true is granted only to a
     * page on an https origin.
     */
    static boolean request(Object immersive, String pageUrl) {
        if (!(immersive instanceof Boolean)) throw new IllegalArgumentException("INVALID_REQUEST");
        return (Boolean) immersive && LiveSessionPolicy.origin(pageUrl, false) != null;
    }
}
