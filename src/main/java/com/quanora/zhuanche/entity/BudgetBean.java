package com.quanora.zhuanche.entity;

/**
 * Price estimate of a special-car trip for a business, car model, distance and time.
 */
public class BudgetBean {

    public double budgetFee;//预估金额(已减优惠)
    public long couponId;//所用优惠券,0为不用
    public double couponFee;//优惠金额
    public boolean prepayment;//是否需要预付
}
