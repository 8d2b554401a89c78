/*
 * Envelope of a notice page: data holds the notices, total the count from the server.
 */
package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

import java.util.List;

public class NoticeListResult extends EmResult {
    public List<NoticeBean> data;
    public int total;
}
