package com.garvoza.pinche.entity;

import java.util.List;

/**
 * 电子围栏: a service area, which is also the station picked inside it (id, name).
 */
public class WeilanResult {

    public long id;
    public String name;
    public List<WeilanInfo> coordinate;
}
