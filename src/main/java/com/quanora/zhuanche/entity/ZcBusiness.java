package com.quanora.zhuanche.entity;

import java.util.List;

/**
 * A special-car business (its id is the businessId of price and order) with its car models.
 */
public class ZcBusiness {

    public long id;
    public String name;
    public String icon;
    public List<CarModel> models;

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return name;
    }

    /**
     * A car model of the business (its id is the modelId of price and order).
     */
    public static class CarModel {
        public long id;
        public String name;
    }
}
