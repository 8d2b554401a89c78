package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

import java.util.List;

/**
 * Paged orders (running, finished or cancelled); total is the full count used for load-more.
 */
public class MyOrderResult extends EmResult {
    public List<MyOrderBean> data;
    public int total;
}
