package com.evterel.personal.entity;

import android.text.TextUtils;

/**
 * Parses the Alipay result string "resultStatus={9000};memo={...};result={...}". A missing part
 * stays "", so comparing resultStatus never throws.
 */
public class PayResult {
    public String resultStatus = "";
    public String result = "";
    public String memo = "";

    public PayResult(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        for (String part : raw.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = value(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = value(part, "result");
            } else if (part.startsWith("memo")) {
                memo = value(part, "memo");
            }
        }
    }

    private static String value(String part, String key) {
        String prefix = key + "={";
        int start = part.indexOf(prefix);
        int end = part.lastIndexOf("}");
        if (start < 0 || end < start + prefix.length()) {
            return "";
        }
        return part.substring(start + prefix.length(), end);
    }
}
