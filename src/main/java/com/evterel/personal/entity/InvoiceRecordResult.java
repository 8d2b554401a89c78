package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

import java.util.List;

/**
 * Paged invoice records; total is the full count used for load-more.
 */
public class InvoiceRecordResult extends EmResult {
    public List<InvoiceRecordBean> data;
    public int total;
}
