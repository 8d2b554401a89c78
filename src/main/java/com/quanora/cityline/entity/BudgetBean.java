package com.quanora.cityline.entity;

/**
 * 预算: the fee to pay for the order.
 */
public class BudgetBean {

    public double budgetFee;
}
