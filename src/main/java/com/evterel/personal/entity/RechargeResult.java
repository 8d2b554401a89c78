/*
 * Envelope of the recharge call; data carries the payment launch fields.
 */
package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

public class RechargeResult extends EmResult {
    public AliPay data;
}
