/*
 * Holds a year, month and day with getters only; DateRange lowers the month by one for Calendar.
 */
package au.com.melmeren.time.model.value;

/**
 * A day of the calendar; the month counts from 1 to 12.
 */
public class CalendarDate {
    private int year;
    private int month;
    private int day;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
