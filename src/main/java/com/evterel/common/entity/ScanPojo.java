package com.evterel.common.entity;

import com.evterel.common.StationBean;
import com.evterel.component.result.EmResult;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What scanning a driver's code returns: the driver, the current schedule of the line and its
 * stations still ahead.
 */
public class ScanPojo extends EmResult implements Serializable {

    public String portraitPath;
    public String driverName;
    /**
     * 1 means the driver is resting.
     */
    public int isRest;
    public long onStationId;
    public String onStationName;
    public ArrayList<StationBean> stationVos;
    public ScheduleVo scheduleVo;
    public LineVo lineVo;

    public static class ScheduleVo implements Serializable {
        public long id;
        public long lineId;
        public int seats;
        public long time;
        public String hour;
    }

    public static class LineVo implements Serializable {
        /**
         * 1 means seats are limited.
         */
        public int restrict;
        public String startStation;
        public String endStation;
        public long startStationId;
    }
}
