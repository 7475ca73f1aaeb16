/*
 * Tests the Calendar's instant, converted to a Date, against its DateRange, so the range's own
 * local day boundaries decide the result.
 */
package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.rules.model.condition.Condition;
import au.com.melmeren.time.model.range.DateRange;

import java.util.Calendar;

/**
 * Holds on the days of its range.
 */
public class DateRangeCondition extends Condition {
    private DateRange dateRange;

    public DateRange getDateRange() {
        return dateRange;
    }

    @Override
    public boolean isSatisfied(Calendar time) {
        return dateRange.contains(time.getTime());
    }
}
