package com.evterel.component.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * Formats a time in milliseconds with the given pattern.
     */
    public static String getTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Parses text with the given pattern into milliseconds; 0 when it does not parse.
     */
    public static long parseTime(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Formats a server time in seconds as "yyyy-MM-dd HH:mm".
     */
    public static String YearMonHm(long seconds) {
        return getTime("yyyy-MM-dd HH:mm", seconds * 1000L);
    }

    /**
     * "星期X" of the given day.
     */
    public static String getWeekDayXingqi(Calendar calendar) {
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
