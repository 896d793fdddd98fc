package com.chat.base.endpoint.entity;

/** Argument of `refresh_crystal_gift`: the gift whose state changed. */
public class CrystalGiftChanged {
    public final String giftId;

    public CrystalGiftChanged(String giftId) {
        this.giftId = giftId;
    }
}
