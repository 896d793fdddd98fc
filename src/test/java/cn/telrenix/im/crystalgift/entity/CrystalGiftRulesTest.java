/*
 * Unit checks for the gold-bean amount and wording helpers: display and sign formatting that fall
 * back instead of throwing, whole amounts that must be positive and fit a long, two-place decimals
 * whose cents must fit a long, and label rewriting that touches only known gift wording.
 */
package cn.telrenix.im.crystalgift.entity;

import static cn.telrenix.im.crystalgift.entity.BrickQuantity.*;
import static cn.telrenix.im.crystalgift.entity.GoldBeanLabels.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CrystalGiftRulesTest {
    private static final String MAX = String.valueOf(Long.MAX_VALUE);

    @Test
    public void displayAndSignNeverThrowOnBadInput() {
        assertTrue(isPositive("0.01"));
        assertFalse(isPositive("0") || isPositive("abc") || isPositive(null));
        assertEquals("12.5", display("12.500"));
        // Exponent form is expanded to plain digits; unparsable or null input shows as 0.
        assertEquals("1000", display("1E+3"));
        assertEquals("0", display("x"));
        assertEquals("0", display(null));
        assertEquals("+3", signed("3.0"));
        assertEquals("0", signed("0.00"));
        assertEquals("-2", signed("-2"));
    }

    @Test
    public void int64AmountsArePositiveCanonicalAndFitALong() {
        assertEquals("7", positiveInt64("007"));
        assertEquals(MAX, positiveInt64(MAX));
        // One past Long.MAX_VALUE, zero, a fraction and null are each rejected with null.
        for (String bad : new String[]{"9223372036854775808", "0", "1.5", null}) assertNull(bad, positiveInt64(bad));
        assertEquals("21", multiplyPositiveInt64("7", 3));
        assertNull(multiplyPositiveInt64("7", 0));
        assertNull(multiplyPositiveInt64("0", 3));
        // 4611686018427387904 is 2^62, so doubling it gives 2^63, one past the long range, hence
        // null.
        assertNull(multiplyPositiveInt64("4611686018427387904", 2));
    }

    @Test
    public void decimalsHaveTwoPlacesAndFitALongInCents() {
        assertEquals("12.5", positiveDecimal("12.50"));
        assertEquals("10", positiveDecimal("10"));
        // The largest decimal is Long.MAX_VALUE cents, 9223372036854775807 / 100; one more cent
        // fails below.
        assertEquals("92233720368547758.07", positiveDecimal("92233720368547758.07"));
        for (String bad : new String[]{"92233720368547758.08", null, "0.00", "1.234", "1e3", "-1"}) {
            assertNull(bad, positiveDecimal(bad));
        }
        assertEquals("1.5", multiplyPositiveDecimal("0.5", 3));
        assertNull(multiplyPositiveDecimal("0.5", -1));
        assertNull(multiplyPositiveDecimal("92233720368547758.07", 2));
    }

    @Test
    public void labelsRewriteOnlyKnownGiftWording() {
        assertEquals("仅当前群成员可以发送金豆", notice("仅当前群成员可以发送金豆红包"));
        assertEquals("金豆份数不能超过群成员数量", notice("红包份数不能超过群成员数量"));
        // Wording that is not one of the known rewrites passes through unchanged.
        assertEquals("余额不足，无法发送金豆红包", notice("余额不足，无法发送金豆红包"));
        assertNull(notice(null));
        // Empty and null titles both fall back to the default title.
        assertEquals("金豆金豆", envelopeTitle("") + envelopeTitle(null));
        assertEquals("恭喜发财", envelopeTitle("恭喜发财"));
        assertEquals("张三领取了你的金豆，剩余金豆 3", systemLabel("张三领取了你的晶石红包，剩余晶石 3"));
        assertEquals("Gold beans sent; gold beans expired", systemLabel("Crystal packet sent; gold bean packet expired"));
        assertNull(systemLabel(null));
    }
}
