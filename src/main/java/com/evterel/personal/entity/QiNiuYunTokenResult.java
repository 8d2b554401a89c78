package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

/**
 * Upload token for the image storage host.
 */
public class QiNiuYunTokenResult extends EmResult {
    public String qiniuyun;
}
