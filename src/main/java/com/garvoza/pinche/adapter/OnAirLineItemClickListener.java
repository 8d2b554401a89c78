package com.garvoza.pinche.adapter;

import com.evterel.common.entity.AirLine;

/**
 * A tapped air line row.
 */
public interface OnAirLineItemClickListener {
    void onItemClick(AirLine airLine);
}
