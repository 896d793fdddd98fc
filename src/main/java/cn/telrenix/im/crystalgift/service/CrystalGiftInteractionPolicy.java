package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;

/** When a detail screen polls the server again. */
public final class CrystalGiftInteractionPolicy {
    /** How long a processing claim is polled before the screen waits for a change notice. */
    public static final long PROCESSING_POLL_MILLIS = 30_000L;

    private CrystalGiftInteractionPolicy() {
    }

    /** Poll while the claim is processing, for at most PROCESSING_POLL_MILLIS since it was first seen. */
    public static boolean shouldRefreshDetail(int myGiftStatus, long elapsedMillis) {
        return myGiftStatus == CrystalGiftStatus.PROCESSING && elapsedMillis < PROCESSING_POLL_MILLIS;
    }
}
