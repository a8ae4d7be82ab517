/*
 * Tells whether a string is a positive decimal integer made of ASCII digits only, with no sign,
 * spaces or length limit.
 */
package tv.raldalia.m.util;

/**
 * 数字校验
 */
public class NumberValidationUtils {

    //是否为正整数 (只含数字且大于0)
    public static boolean isPositiveInteger(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // This becomes true once any digit other than 0 appears, so "007" passes while "000", "-5"
        // and "" fail.
        boolean hasNonZero = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            if (c != '0') {
                hasNonZero = true;
            }
        }
        return hasNonZero;
    }
}
