/*
 * Validates and formats quantities held as strings, using BigDecimal and BigInteger so no value is
 * lost to floating point. For missing, malformed or out-of-range input, the display helpers fall
 * back to "0" or false and the validators return null. The multiply helpers reuse the single-value
 * validators, so totals obey the same rules as units.
 */
package cn.telrenix.im.crystalgift.entity;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class BrickQuantity {
    private static final BigInteger MAX_INT64 = BigInteger.valueOf(Long.MAX_VALUE);

    private BrickQuantity() {
    }

    public static boolean isPositive(String value) {
        if (value == null) return false;
        try {
            return new BigDecimal(value).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null or unparsable input shows as "0"; otherwise trailing zeros are dropped and exponents
     * expanded, so "1.500" gives "1.5" and "1E+3" gives "1000".
     */
    public static String display(String value) {
        if (value == null) return "0";
        try {
            BigDecimal quantity = new BigDecimal(value).stripTrailingZeros();
            return quantity.toPlainString();
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    public static String signed(String value) {
        String display = display(value);
        // Only positive values get a "+": "-2.0" stays "-2" and invalid input stays "0".
        return isPositive(display) ? "+" + display : display;
    }

    /**
     * Accepts integers from 1 to Long.MAX_VALUE and returns them in canonical form ("007" gives
     * "7"); null, non-integer and out-of-range input gives null, because the exception from the
     * constructor is caught.
     */
    public static String positiveInt64(String value) {
        try {
            BigInteger quantity = new BigInteger(value);
            return quantity.signum() <= 0 || quantity.compareTo(MAX_INT64) > 0
                    ? null : quantity.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String multiplyPositiveInt64(String unitValue, int count) {
        String unit = positiveInt64(unitValue);
        if (unit == null || count <= 0) return null;
        BigInteger total = new BigInteger(unit).multiply(BigInteger.valueOf(count));
        // The product is checked after the BigInteger multiply, so "3" times 4 gives "12", while a
        // total above Long.MAX_VALUE gives null instead of wrapping.
        return total.compareTo(MAX_INT64) > 0 ? null : total.toString();
    }

    public static String positiveDecimal(String value) {
        try {
            // Only unsigned digits with at most two decimal places pass; signs, exponents and
            // "1.234" are rejected.
            if (value == null || !value.matches("[0-9]+(\\.[0-9]{1,2})?")) return null;
            BigDecimal quantity = new BigDecimal(value);
            // Shifting two places gives the amount in hundredths, which must fit in int64: "12.50"
            // becomes 1250 and returns "12.5", while "0.00" fails the sign test.
            BigDecimal minorUnits = quantity.movePointRight(2);
            if (quantity.signum() <= 0
                    || minorUnits.toBigIntegerExact().compareTo(MAX_INT64) > 0) return null;
            return quantity.stripTrailingZeros().toPlainString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String multiplyPositiveDecimal(String unitValue, int count) {
        String unit = positiveDecimal(unitValue);
        if (unit == null || count <= 0) return null;
        BigDecimal total = new BigDecimal(unit).multiply(BigDecimal.valueOf(count));
        // The total goes through positiveDecimal again to reapply the range limit and strip zeros:
        // "2.5" times 4 is "10.0", returned as "10".
        return positiveDecimal(total.toPlainString());
    }
}
