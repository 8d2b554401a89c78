package com.evterel.personal.entity;

/**
 * One feedback (complaint) entry. created is in seconds; status 1 is in progress, anything else
 * processed; isRead 1 shows the unread dot.
 */
public class FeedBackItem {
    public long id;
    public String serviceType;
    public String content;
    public long created;
    public String orderNo;
    public int status;
    public int isRead;
    /**
     * The answer from the service side, shown on the detail screen; null until processed.
     */
    public String result;
}
