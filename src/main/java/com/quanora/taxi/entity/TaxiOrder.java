package com.quanora.taxi.entity;

import com.evterel.component.entity.ZhuancheOrder;

/**
 * A taxi order: the same order as the special car's (orderId is sent as "id"); the taxi entries run
 * the special-car screen.
 */
public class TaxiOrder extends ZhuancheOrder {
}
