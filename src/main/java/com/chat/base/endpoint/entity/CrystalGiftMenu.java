package com.chat.base.endpoint.entity;

import android.app.Activity;

/** Argument of `crystal_gift_detail`: the screen to start from and the gift (bill) id. */
public class CrystalGiftMenu {
    public Activity activity;
    public String billId;

    public CrystalGiftMenu(Activity activity, String billId) {
        this.activity = activity;
        this.billId = billId;
    }
}
