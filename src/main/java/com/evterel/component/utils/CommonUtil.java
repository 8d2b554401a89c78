package com.evterel.component.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class CommonUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Plain text of a number with no trailing zeros: 100.0 gives "100", 8.5 gives "8.5".
     */
    public static String d2s(double value) {
        BigDecimal decimal = new BigDecimal(String.valueOf(value)).stripTrailingZeros();
        if (decimal.signum() == 0) {
            return "0";
        }
        return decimal.toPlainString();
    }

    /**
     * The number formatted like DecimalFormat(pattern), e.g. "0.00".
     */
    public static String d2s(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * True for an 11-digit mainland mobile number.
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }
}
