/*
 * Holds a schedule query's result: a list of Banci entries, each giving one line's time slot with
 * its tickets, stop time, marked price and day.
 */
package com.garvoza.pinche.entity;

import java.util.List;

public class BanciResult {

    public List<Banci> scheduleQueryVos;

    public class Banci {
        public long lineId;
        public String lineName;
        public String timeSlot;
        public long timeSlotId;
        public double ticket;
        public long stopTime;
        public int tickets;
        public int markingTicket; //是否开启划线价格
        public String markingPrice;
        public String day;
    }

}
