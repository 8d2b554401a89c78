package com.evterel.personal.entity;

/**
 * One invoice application. created is in seconds; status 1 is pending, anything else issued.
 */
public class InvoiceRecordBean {
    public long id;
    public String invoiceRise;
    public int invoiceType;
    public double money;
    public String email;
    public int status;
    public long created;
}
