package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

import java.util.List;

/**
 * Paged list of orders that can still be invoiced.
 */
public class InvoiceListResult extends EmResult {
    public List<MyOrderBean> data;
    public int total;
}
