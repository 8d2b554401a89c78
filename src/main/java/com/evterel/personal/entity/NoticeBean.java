package com.evterel.personal.entity;

/**
 * One notice message; created is in seconds.
 */
public class NoticeBean {
    public long id;
    public String content;
    public long created;
}
