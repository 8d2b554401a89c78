/*
 * Splits the raw payment string on semicolons and fills each field whose key starts a segment; a
 * null or empty input leaves all three fields empty.
 */
package com.evterel.component.result;

import android.text.TextUtils;

/**
 * 支付宝支付结果, parsed from "resultStatus={9000};memo={...};result={...}"; resultStatus "9000" is
 * success. Parts that are missing stay "".
 */
public class PayResult {

    public String resultStatus = "";
    public String result = "";
    public String memo = "";

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            // resultStatus is tested before result, because a resultStatus segment also starts
            // with "result".
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result")) {
                result = getValue(resultParam, "result");
            } else if (resultParam.startsWith("memo")) {
                memo = getValue(resultParam, "memo");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        int end = content.lastIndexOf("}");
        // Gives "" when the key is absent or no closing brace follows it; e.g. memo={ok} yields
        // ok.
        if (start < 0 || end < start + prefix.length()) {
            return "";
        }
        return content.substring(start + prefix.length(), end);
    }
}
