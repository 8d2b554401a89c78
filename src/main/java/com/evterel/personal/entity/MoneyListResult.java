package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

import java.util.List;

/**
 * Paged fund flow; total is the full count used for load-more.
 */
public class MoneyListResult extends EmResult {
    public List<MoneyListBean> data;
    public int total;
}
