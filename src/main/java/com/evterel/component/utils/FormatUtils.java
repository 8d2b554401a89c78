package com.evterel.component.utils;

import java.net.URLDecoder;

public class FormatUtils {

    /**
     * URL-decodes a value (UTF-8). Text that is not valid URL encoding is returned unchanged.
     */
    public static String decode(String str) {
        if (str == null) {
            return null;
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }
}
