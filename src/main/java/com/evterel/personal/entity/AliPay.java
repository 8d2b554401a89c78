package com.evterel.personal.entity;

/**
 * Payment launch data returned by the recharge call: the wx_* fields fill a WeChat PayReq, and
 * ali_app_url is the order string handed to Alipay.
 */
public class AliPay {
    public String wx_app_id;
    public String wx_mch_id;
    public String wx_pre_id;
    public String wx_app_nonce;
    public String wx_app_ts;
    public String wx_app_pkg;
    public String wx_app_sign;
    public String ali_app_url;
}
