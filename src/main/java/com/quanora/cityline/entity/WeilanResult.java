package com.quanora.cityline.entity;

import java.util.List;

/**
 * 班次的上下车站点围栏
 */
public class WeilanResult {

    public StationVo startStationVo;
    public StationVo endStationVo;

    public static class StationVo {
        public long id;
        public String stationName;
        /**
         * The fence's vertices; fewer than 3 means the station offers no choice of address.
         */
        public List<WeilanInfo> coordinate;
    }
}
