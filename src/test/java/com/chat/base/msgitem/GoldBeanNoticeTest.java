/*
 * Checks GoldBeanNotice on two paths: displayPayload rewrites the text of some type 1011 notices,
 * and render or renderAt lay an ImageSpan icon over a receipt's leading emoji. brick builds the
 * JSON payload that both tests feed in. icons turns a rendered string into start-end pairs so that
 * span positions compare as text.
 */
package com.chat.base.msgitem;

import static com.chat.base.msgitem.GoldBeanNotice.*;
import static org.junit.Assert.*;

import android.graphics.drawable.*;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoldBeanNoticeTest {
    /**
     * A receipt line with 32 hex characters between the emoji and the verb, used where no {0}
     * placeholder is present.
     */
    private static final String HEX = "🧧0123456789abcdef0123456789abcdef领取了";

    private static String brick(String content) {
        return "{\"asset_type\":\"BRICK\",\"content\":\"" + content + "\"}";
    }

    private static String rewritten(String payload) throws JSONException {
        return new JSONObject(displayPayload(1011, payload)).getString("content");
    }

    @Test
    public void displayPayloadRewritesOnlyKnownBrickReceipts() throws JSONException {
        // The receipt suffix becomes 金豆, and the expiry notice gets its own wording.
        assertEquals("🧧{0}领取了金豆", rewritten(brick("🧧{0}领取了晶石红包")));
        assertEquals("🧧赠送已过期，未领取金豆已返还", rewritten(brick("🧧金豆红包已过期，未领取金豆已返还")));
        assertEquals(HEX + "金豆", rewritten(brick(HEX + "晶石红包")));
        // An empty extra array still allows the rewrite.
        assertEquals(HEX + "金豆", rewritten(brick(HEX + "晶石红包").replace("}", ",\"extra\":[]}")));
        // A non-empty extra, another asset type, unknown text, malformed JSON and null all come
        // back unchanged, as does any payload under type 1010.
        for (String same : new String[]{brick(HEX + "晶石红包").replace("}", ",\"extra\":[{\"uid\":\"u\"}]}"),
                brick("🧧{0}领取了晶石红包").replace("BRICK", "CRYSTAL"), brick("🧧其他通知"), "{bad", null}) {
            assertEquals(same, displayPayload(1011, same));
        }
        assertEquals(brick("🧧{0}领取了晶石红包"), displayPayload(1010, brick("🧧{0}领取了晶石红包")));
    }

    private static String icons(SpannableString text) {
        StringBuilder out = new StringBuilder();
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            out.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(';');
        }
        return out.toString();
    }

    @Test
    public void renderPutsOneIconOverTheReceiptPrefix() {
        String payload = brick("🧧{0}领取了金豆");
        String text = "🧧张三领取了金豆";
        String prefixed = "[群] " + text;
        Drawable icon = new ColorDrawable();
        SpannableString once = render(1011, payload, text, icon, 24);
        // The emoji is a surrogate pair, so the icon covers 0 to 2, and the drawable's bounds take
        // the 24 size given.
        assertEquals("0-2;", icons(once));
        assertEquals(24, icon.getBounds().width());
        // Rendering already rendered text still yields one span, not two.
        assertEquals("0-2;", icons(renderAt(1011, payload, once, 0, icon, 24, true)));
        // With offset 4 after a 4-character prefix, the span moves to 4 to 6.
        assertEquals("4-6;", icons(renderAt(1011, payload, prefixed, 4, icon, 24, true)));
        // None of these gets an icon: flag false, null icon, size 0, offset -1, offset 0 where the
        // prefix sits, offset at the end, type 1010, CRYSTAL asset, a template without the emoji,
        // and malformed JSON.
        SpannableString[] plain = {renderAt(1011, payload, text, 0, icon, 24, false),
                renderAt(1011, payload, text, 0, null, 24, true), renderAt(1011, payload, text, 0, icon, 0, true),
                renderAt(1011, payload, prefixed, -1, icon, 24, true), renderAt(1011, payload, prefixed, 0, icon, 24, true),
                renderAt(1011, payload, prefixed, prefixed.length(), icon, 24, true), render(1010, payload, text, icon, 24), render(1011, payload.replace("BRICK", "CRYSTAL"), text, icon, 24),
                render(1011, brick("{0}领取了金豆"), text, icon, 24), render(1011, "{bad", text, icon, 24)};
        for (int i = 0; i < plain.length; i++) assertEquals("case " + i, "", icons(plain[i]));
    }
}
