// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): billing. No Alipay is reachable
// here, so every payment is answered unpaid (6001, user cancelled) unless a test has called
// setNextResultStatus.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static String nextResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the resultStatus the next payment is answered with ("9000" = paid). It
     * applies to one payment; after it the answer is unpaid (user cancelled) again.
     */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String status = nextResultStatus;
        nextResultStatus = "6001";
        return status;
    }

    /** Answers in the SDK's string form: resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo, boolean showLoading) {
        Map<String, String> result = payV2(orderInfo, showLoading);
        return "resultStatus={" + result.get("resultStatus") + "};memo={" + result.get("memo")
                + "};result={" + result.get("result") + "}";
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = takeResultStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "用户取消");
        result.put("result", "");
        return result;
    }
}
