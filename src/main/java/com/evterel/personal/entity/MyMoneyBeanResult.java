/*
 * Envelope of the finance call; data holds the passenger account.
 */
package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

public class MyMoneyBeanResult extends EmResult {
    public MyMoneyBean data;
}
