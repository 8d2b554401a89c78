package com.evterel.component.entity;

import java.io.Serializable;

/**
 * A reward (coupon) record shown by the reward dialog.
 */
public class RecordResource implements Serializable {

    public long id;
    /**
     * 1 register, 2 order, 3 invite, 4 common.
     */
    public int activityType;
    public String activityTips;
    public String resourcesName;
    /**
     * 1 means a discount (discount 折), otherwise an amount (deductible 元).
     */
    public int resourcesType;
    /**
     * Kept as text so a whole number shows as "8", not "8.0" (Gson reads JSON numbers into it).
     */
    public String discount;
    public String deductible;
}
