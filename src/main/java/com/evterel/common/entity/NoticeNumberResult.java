package com.evterel.common.entity;

import com.evterel.component.result.EmResult;

/**
 * Number of unread notices.
 */
public class NoticeNumberResult extends EmResult {

    public int data;
}
