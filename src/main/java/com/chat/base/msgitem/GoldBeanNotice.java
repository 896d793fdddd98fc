/*
 * Handles message type 1011 whose JSON payload has asset_type "BRICK". displayPayload rewrites a
 * few known content bodies into fixed replacement text. renderAt puts a caller-supplied icon in
 * place of the leading emoji in the displayed text. matches is the gate renderAt uses: the payload
 * content and the shown text must both start with that emoji.
 */
package com.chat.base.msgitem;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoldBeanNotice {
    private static final int RECEIPT_TYPE = 1011;
    /**
     * The emoji is a surrogate pair, so PREFIX.length() is 2 and the image span covers two chars.
     */
    private static final String PREFIX = "🧧";

    private GoldBeanNotice() {
    }

    public static SpannableString render(int messageType, String payload, String text, Drawable icon, int iconSizePx) {
        // Treats the whole text as the structured part and always renders as an outgoing snapshot.
        return renderAt(messageType, payload, text, 0, icon, iconSizePx, true);
    }

    public static SpannableString renderAt(int messageType, String payload, CharSequence text, int structuredOffset,
                                           Drawable icon, int iconSizePx, boolean outgoingSnapshot) {
        SpannableString spannable = new SpannableString(text);
        // On any failed precondition the text comes back unstyled; matching is checked only on the
        // text from structuredOffset onward.
        if (!outgoingSnapshot || icon == null || iconSizePx <= 0 || structuredOffset < 0 || structuredOffset > text.length() || !matches(messageType, payload, text.subSequence(structuredOffset, text.length()).toString())) {
            return spannable;
        }
        ImageSpan[] old = spannable.getSpans(structuredOffset, structuredOffset + PREFIX.length(), ImageSpan.class);
        // Old image spans over the prefix are removed so repeated rendering does not stack icons.
        for (ImageSpan span : old) spannable.removeSpan(span);
        // The drawable needs bounds before ImageSpan can draw it; this makes it a square of
        // iconSizePx.
        icon.setBounds(0, 0, iconSizePx, iconSizePx);
        spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), structuredOffset, structuredOffset + PREFIX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static String displayPayload(int type, String rawPayload) {
        // Other types and null payloads pass through unchanged.
        if (type != RECEIPT_TYPE || rawPayload == null) return rawPayload;
        try {
            JSONObject payload = new JSONObject(rawPayload);
            if (!"BRICK".equals(payload.optString("asset_type"))) return rawPayload;
            String updated;
            String body = payload.optString("content");
            // Two older bodies collapse into one fixed body; the {0} placeholder is kept.
            if ("🧧{0}领取了晶石红包".equals(body) || "🧧{0}领取了金豆红包".equals(body)) {
                updated = "🧧{0}领取了金豆";
            } else if ("🧧晶石红包已过期，未领取晶石已返还".equals(body) || "🧧金豆红包已过期，未领取金豆已返还".equals(body)) {
                updated = "🧧赠送已过期，未领取金豆已返还";
            } else if (body.matches("🧧[0-9a-f]{32}领取了晶石红包") && (!payload.has("extra") || isEmptyExtra(payload))) {
                // Drops the last four characters of the body and appends a fixed replacement.
                updated = body.substring(0, body.length() - 4) + "金豆";
            } else return rawPayload;
            payload.put("content", updated);
            return payload.toString();
        } catch (JSONException e) {
            return rawPayload;
        }
    }

    private static boolean isEmptyExtra(JSONObject payload) {
        JSONArray extra = payload.optJSONArray("extra");
        return extra != null && extra.length() == 0;
    }

    public static boolean matches(int messageType, String rawPayload, String text) {
        if (messageType != RECEIPT_TYPE || rawPayload == null || text == null || !text.startsWith(PREFIX)) return false;
        try {
            JSONObject payload = new JSONObject(rawPayload);
            return "BRICK".equals(payload.optString("asset_type")) && payload.optString("content").startsWith(PREFIX);
        } catch (JSONException e) {
            return false;
        }
    }
}
