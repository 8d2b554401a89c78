// Stand-in for the jzxiang pickerview (com.jzxiang.pickerview): which parts of the time to pick.
package com.jzxiang.pickerview.data;

public enum Type {
    /** Date and time. */
    ALL,
    /** Date only. */
    YEAR_MONTH_DAY,
    /** Time of day only. */
    HOURS_MINS
}
