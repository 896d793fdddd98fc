package cn.telrenix.im.crystalgift.service;

import android.text.TextUtils;

import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hands the detail that an open answered to the detail screen, so the screen shows it without a
 * second request. The receipt names its gift; the screen takes it only for that gift, under the
 * same session, and within MAX_AGE_MILLIS of the launch (elapsed-realtime clock).
 */
public final class CrystalGiftReceiptHandoff {
    public static final long MAX_AGE_MILLIS = 30_000L;

    private CrystalGiftReceiptHandoff() {
    }

    /** The receipt of an open's detail, or null when there is nothing to hand over. */
    public static String encode(CrystalGiftDetail detail, String giftId) {
        if (detail == null || TextUtils.isEmpty(giftId)) return null;
        JSONObject receipt = new JSONObject();
        receipt.put("gift_id", giftId);
        receipt.put("detail", detail);
        return receipt.toJSONString();
    }

    /** A digest of the session, so the token itself never travels in an intent. */
    public static String session(String uid, String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((uid + "\n" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The handed-over detail, or null when the receipt is absent, for another gift or session, or stale. */
    public static CrystalGiftDetail take(String receipt, String giftId, String launchSession, String currentSession,
                                         long launchedAt, long now) {
        if (TextUtils.isEmpty(receipt) || TextUtils.isEmpty(giftId) || launchSession == null
                || !launchSession.equals(currentSession) || launchedAt < 0 || now < launchedAt
                || now - launchedAt > MAX_AGE_MILLIS) {
            return null;
        }
        try {
            JSONObject parsed = JSON.parseObject(receipt);
            if (parsed == null || !giftId.equals(parsed.getString("gift_id"))) return null;
            JSONObject detail = parsed.getJSONObject("detail");
            return detail == null ? null : detail.toJavaObject(CrystalGiftDetail.class);
        } catch (Exception e) {
            return null;
        }
    }
}
