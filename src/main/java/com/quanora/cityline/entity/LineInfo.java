package com.quanora.cityline.entity;

import java.util.List;

/**
 * 线路: one line between the searched stations, with its schedules of the queried day.
 */
public class LineInfo {

    public long lineId;
    public String lineName;
    public List<Schedule> scheduleVos;

    public static class Schedule {
        /**
         * 班次id
         */
        public long id;
        /**
         * yyyy-MM-dd
         */
        public String day;
        /**
         * HH:mm
         */
        public String hour;
        /**
         * 停售: minutes before departure
         */
        public int minute;
        public double ticket;
        public int seats;
        /**
         * 1 = on sale
         */
        public int status;
    }
}
