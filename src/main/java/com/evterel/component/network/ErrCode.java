package com.evterel.component.network;

/**
 * 错误码: the codes the server answers with besides success (1), and the local ones.
 */
public enum ErrCode {

    NET_ERR(-1, "网络异常,请稍后重试"),
    UNKNOWN_ERR(-2, "请求失败,请稍后重试"),
    ORDER_IS_NULL_ERR(1003, "订单不存在"),
    QUERY_VALIDATE_ERR(1004, "无权查询该订单"),
    UNOPENED_BUSINESS_ERR(4001, "当前区域暂未开通业务");

    private final int code;
    private final String msg;

    ErrCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
