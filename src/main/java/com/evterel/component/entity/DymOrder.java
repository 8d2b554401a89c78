/*
 * Keeps the running orders known on this device as one Gson JSON list in the app preferences under
 * "dym_orders". Each operation reads the whole list with findAll, changes it in memory, and writes
 * it all back with saveAll. An order is keyed by orderId together with orderType, where a null
 * type matches only another null type. saveOrUpdate puts this object in place of any stored entry
 * with the same key, and delete drops that entry.
 */
package com.evterel.component.entity;

import com.evterel.component.app.XApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的进行中订单, one per (orderId, orderType), kept in the app preferences.
 */
public class DymOrder {

    private static final String SP_DYM_ORDERS = "dym_orders";

    public long orderId;

    /**
     * 订单类型, e.g. "special"
     */
    public String orderType;

    public int orderStatus;

    public long driverId;

    public DymOrder() {
    }

    /**
     * 所有本地订单, never null
     */
    public static List<DymOrder> findAll() {
        String json = XApp.getMyPreferences().getString(SP_DYM_ORDERS, "");
        List<DymOrder> list = null;
        try {
            // Gson gives null for the empty default string and throws on bad JSON; both cases end
            // as an empty list below.
            list = new Gson().fromJson(json, new TypeToken<List<DymOrder>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 按订单id和类型查找, null when there is none
     */
    public static DymOrder findByIDType(long orderId, String orderType) {
        for (DymOrder order : findAll()) {
            if (order.orderId == orderId && equals(order.orderType, orderType)) {
                return order;
            }
        }
        return null;
    }

    public void saveOrUpdate() {
        List<DymOrder> list = findAll();
        removeSame(list);
        // Appended at the end, so an order that is updated moves to the last position.
        list.add(this);
        saveAll(list);
    }

    public void delete() {
        List<DymOrder> list = findAll();
        removeSame(list);
        saveAll(list);
    }

    private void removeSame(List<DymOrder> list) {
        // Walks backwards so a removal does not skip the next element; every entry with the key is
        // removed, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).orderId == orderId && equals(list.get(i).orderType, orderType)) {
                list.remove(i);
            }
        }
    }

    private static void saveAll(List<DymOrder> list) {
        // apply updates the in-memory preferences at once, so a findAll right after this already
        // sees the new list.
        XApp.getEditor().putString(SP_DYM_ORDERS, new Gson().toJson(list)).apply();
    }

    /**
     * Null-safe string comparison used for orderType.
     */
    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
