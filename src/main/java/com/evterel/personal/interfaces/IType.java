package com.evterel.personal.interfaces;

/**
 * Row kind of the order list: 100000 header, 100001 order.
 */
public interface IType {
    int getIType();
}
