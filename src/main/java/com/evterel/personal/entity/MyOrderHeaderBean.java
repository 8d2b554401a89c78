package com.evterel.personal.entity;

import com.evterel.personal.interfaces.IType;

/**
 * First row of the order list, holding the entry to the cancelled orders.
 */
public class MyOrderHeaderBean implements IType {
    @Override
    public int getIType() {
        return 100000;
    }
}
