/*
 * Tests whether an instant falls between local midnight of the start day and local midnight after
 * the end day.
 */
package au.com.melmeren.time.model.range;

import au.com.melmeren.time.model.value.CalendarDate;

import java.util.Calendar;
import java.util.Date;

/**
 * The days from the start date to the end date, both included, in the device's time zone.
 */
public class DateRange {
    private CalendarDate startDate;
    private CalendarDate endDate;

    public CalendarDate getStartDate() {
        return startDate;
    }

    public CalendarDate getEndDate() {
        return endDate;
    }

    public boolean contains(Date date) {
        Calendar start = Calendar.getInstance();
        // clear zeroes the time fields, so start is midnight; the month is lowered by one because
        // Calendar counts months from 0.
        start.clear();
        start.set(startDate.getYear(), startDate.getMonth() - 1, startDate.getDay());
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(endDate.getYear(), endDate.getMonth() - 1, endDate.getDay());
        // Adding one day rolls over month and year ends, and the exclusive before test then takes
        // in the whole end day up to its last millisecond.
        end.add(Calendar.DATE, 1);
        return !date.before(start.getTime()) && date.before(end.getTime());
    }
}
