/*
 * One page of trips in data, with total counting all matches for paging.
 */
package com.garvoza.dzbus.entity;

import com.evterel.component.result.EmResult;

import java.util.List;

public class QueryBusBean extends EmResult {
    public List<QueryBusListBean> data;
    public int total;

}
