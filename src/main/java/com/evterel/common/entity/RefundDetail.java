/*
 * Holds the fee rows of a refund result; getDataList hands back a fresh empty list when none
 * arrived, never null.
 */
package com.evterel.common.entity;

import com.evterel.component.result.EmResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Fee detail of a refunded order.
 */
public class RefundDetail extends EmResult {

    private List<RefundDetailListBean> dataList;

    public List<RefundDetailListBean> getDataList() {
        return dataList != null ? dataList : new ArrayList<>();
    }
}
