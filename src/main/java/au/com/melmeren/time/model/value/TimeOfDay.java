/*
 * Holds an hour, minute and second with getters only.
 */
package au.com.melmeren.time.model.value;

/**
 * A time of day, 00:00:00 to 23:59:59.
 */
public class TimeOfDay {
    private int hour;
    private int minute;
    private int second;

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /**
     * Seconds since midnight.
     */
    public int toSecondOfDay() {
        // Example: 13:45:30 gives 46800 + 2700 + 30 = 49530.
        return hour * 3600 + minute * 60 + second;
    }
}
