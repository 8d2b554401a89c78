package com.garvoza.pinche.entity;

/**
 * 预算: the fee to pay for the order (tickets × price).
 */
public class BudgetBean {

    public double budgetFee;
}
