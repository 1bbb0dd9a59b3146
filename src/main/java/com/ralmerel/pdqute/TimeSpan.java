/*
 * Splits a millisecond offset into days, hours, minutes and seconds, computed in the constructor
 * through processTime; callers read the parts through the getters. Assigning timeOffsetInMillis
 * later leaves the parts unchanged until processTime is called again.
 */
package com.ralmerel.pdqute;

public class TimeSpan {

    /**
     * One day in milliseconds.
     */
    public final static int ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * One hour in milliseconds.
     */
    public final static int ONE_HOUR = 60 * 60 * 1000;

    /**
     * One minute in milliseconds.
     */
    public final static int ONE_MINUTE = 60 * 1000;

    private int days;

    private int hour;

    private int min;

    private int secs;

    public long timeOffsetInMillis;



    public TimeSpan(long timeOffset) {
        this.timeOffsetInMillis = timeOffset;
        this.processTime();
    }

    public void processTime() {
        // Zero or negative offsets give all parts zero.
        if (this.timeOffsetInMillis < 1L) {
            this.days = 0;
            this.hour = 0;
            this.min = 0;
            this.secs = 0;
            return;
        }
        long second = 1000L;
        long l1 = 60L * second;
        long l2 = l1 * 60L;
        long l3 = l2 * 24L;
        // Each part is the whole count of its unit modulo the next larger unit, and leftover
        // milliseconds under a second are dropped. For example, 90,061,000 ms gives 1 day, 1 hour,
        // 1 minute and 1 second.
        this.secs = (int) (this.timeOffsetInMillis / second % 60L);
        this.min = (int) (this.timeOffsetInMillis / l1 % 60L);
        this.hour = (int) (this.timeOffsetInMillis / l2 % 24L);
        this.days = (int) (this.timeOffsetInMillis / l3);
    }

    public int getSecs() {
        return this.secs;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMin() {
        return this.min;
    }

    public int getDays() {
        return this.days;
    }
}
