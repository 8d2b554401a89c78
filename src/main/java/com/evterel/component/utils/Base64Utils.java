package com.evterel.component.utils;

import android.util.Base64;

public class Base64Utils {

    /**
     * Standard Base64 (RFC 4648 alphabet with padding, no line breaks), as a JVM
     * java.util.Base64 decoder reads it.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
