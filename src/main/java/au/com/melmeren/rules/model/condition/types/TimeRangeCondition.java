/*
 * Passes the Calendar to TimeRange, which reads only its hour, minute and second fields, so the
 * date part plays no role.
 */
package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.rules.model.condition.Condition;
import au.com.melmeren.time.model.range.TimeRange;

import java.util.Calendar;

/**
 * Holds at the times of day of its range.
 */
public class TimeRangeCondition extends Condition {
    private TimeRange timeRange;

    public TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public boolean isSatisfied(Calendar time) {
        return timeRange.contains(time);
    }
}
