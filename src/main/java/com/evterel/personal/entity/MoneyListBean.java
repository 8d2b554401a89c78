package com.evterel.personal.entity;

/**
 * One fund flow entry. money is positive for income and negative for spending; created is in
 * seconds.
 */
public class MoneyListBean {
    public long id;
    public String remark;
    public double money;
    public double balance;
    public long created;
}
