/*
 * Holds a numbered week as start and end timestamps, with the end moved to the last second of its
 * day, and formats the span as a label.
 */
package com.ralmerel.pdqute;

import java.util.Calendar;

public class Week {

    public int week_of_year;
    public long mFrom;
    public long mTo;

    public Week(int week_of_year, long from, long to) {
        this.week_of_year = week_of_year;
        this.mFrom = from;
        this.setEndTime(to);
    }

    /**
     * The date of endTime in the default time zone is kept and the time is set to 23:59:59. set()
     * leaves the milliseconds unchanged, so 10:15:30.250 becomes 23:59:59.250.
     */
    public void setEndTime(long endTime) {
        Calendar toCal = Calendar.getInstance();
        toCal.setTimeInMillis(endTime);
        int year = toCal.get(Calendar.YEAR);
        int month = toCal.get(Calendar.MONTH);
        int day = toCal.get(Calendar.DAY_OF_MONTH);

        toCal.set(year, month, day, 23, 59, 59);
        endTime = toCal.getTimeInMillis();
        mTo = endTime;
    }

    public String getFormat() {
        return Utils.formatDateDDMM(mFrom) + " - " + Utils.formatDateDDMM(mTo);
    }
}
