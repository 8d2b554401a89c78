package com.evterel.personal.entity;

import com.evterel.component.result.EmResult;

/**
 * The four preset recharge amounts; a value of 0 or less hides its preset.
 */
public class RechargeConfig extends EmResult {
    public Amounts object;

    public static class Amounts {
        public double one;
        public double two;
        public double three;
        public double four;
    }
}
