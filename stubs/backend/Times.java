// Stands in for the app's backend server: the day and time helpers its endpoints share.
package backend;

import com.evterel.component.network.ErrCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

final class Times {

    private Times() {
    }

    /** A day "yyyy-MM-dd", or null when it does not read. */
    static Date parseDay(String day) {
        if (day == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        f.setLenient(false);
        try {
            return f.parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /** A day "yyyy-MM-dd"; anything else is wrong input. */
    static LocalDate day(String day) {
        try {
            return LocalDate.parse(day);
        } catch (RuntimeException e) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
    }

    /** Runs are sold from today to six days ahead. */
    static boolean inWindow(LocalDate day) {
        LocalDate today = LocalDate.now();
        return !day.isBefore(today) && !day.isAfter(today.plusDays(6));
    }

    /** The day at time ("HH:mm") in epoch seconds. */
    static long seconds(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Now in seconds. */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
