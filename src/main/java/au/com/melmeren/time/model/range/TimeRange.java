/*
 * Compares the time of day in whole seconds, ignoring milliseconds and the date, against the start
 * and end seconds.
 */
package au.com.melmeren.time.model.range;

import au.com.melmeren.time.model.value.TimeOfDay;

import java.util.Calendar;

/**
 * The times of every day from the start time to the end time, both included; an end before the
 * start runs over midnight.
 */
public class TimeRange {
    private TimeOfDay startTime;
    private TimeOfDay endTime;

    public TimeOfDay getStartTime() {
        return startTime;
    }

    public TimeOfDay getEndTime() {
        return endTime;
    }

    public boolean contains(Calendar time) {
        int second = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND);
        int start = startTime.toSecondOfDay();
        int end = endTime.toSecondOfDay();
        // With start 22:00:00 (79200) and end 06:00:00 (21600), 23:30 (84600) holds and 12:00
        // (43200) does not; equal start and end hold for that single second.
        return start <= end ? second >= start && second <= end : second >= start || second <= end;
    }
}
