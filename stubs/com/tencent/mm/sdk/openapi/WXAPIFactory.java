// Stand-in for the WeChat SDK (com.tencent.mm.sdk): creates the app's handle on WeChat.
// No WeChat app is reachable here: a share is answered as sent; a pay request is answered unpaid
// (user cancelled) unless a test has called setNextPayResult.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    private static int nextPayResult = BaseResp.ErrCode.ERR_USER_CANCEL;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }

    /**
     * For tests only: the errCode the next pay request is answered with (0 = paid). It applies to
     * one request; after it the answer is unpaid (user cancelled) again.
     */
    public static synchronized void setNextPayResult(int errCode) {
        nextPayResult = errCode;
    }

    static synchronized int takePayResult() {
        int result = nextPayResult;
        nextPayResult = BaseResp.ErrCode.ERR_USER_CANCEL;
        return result;
    }
}
