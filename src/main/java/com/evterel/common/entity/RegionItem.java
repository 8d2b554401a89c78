package com.evterel.common.entity;

import java.util.ArrayList;

/**
 * A city with its service areas; cityFirstPinyin is its index letter.
 */
public class RegionItem {

    public String cityFirstPinyin;
    public String city;
    public String cityCode;
    public ArrayList<RegionAreaItem> simpleCompanyAreaVoList;
}
