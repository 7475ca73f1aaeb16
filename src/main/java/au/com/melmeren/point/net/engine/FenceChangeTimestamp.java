/*
 * Works out the next moment at which any zone trigger's date or time conditions, or any disable
 * timer, can change, and caches it so callers know when the fence set needs re-evaluating.
 * evaluateChangeTimestamp walks each trigger from ZoneManager and flattens its condition tree into
 * date ranges and daily time ranges with collectRules. It turns those ranges into candidate
 * Calendar instants and keeps the earliest one after now; pending disable-timer restart times join
 * the same minimum. The cached expiryTimestamp uses two sentinels: Long.MAX_VALUE means not yet
 * evaluated and Long.MAX_VALUE - 1 means no change is expected. isChangeTimestampExpired reads
 * that state and re-evaluates when it is unset or has passed.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.rules.model.condition.Condition;
import au.com.melmeren.rules.model.condition.types.CompositeCondition;
import au.com.melmeren.rules.model.condition.types.DateRangeCondition;
import au.com.melmeren.rules.model.condition.types.TimeRangeCondition;
import au.com.melmeren.rules.model.zone.Trigger;
import au.com.melmeren.time.model.range.DateRange;
import au.com.melmeren.time.model.range.TimeRange;
import au.com.melmeren.time.model.value.CalendarDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

class FenceChangeTimestamp {

    /**
     * One process-wide instance; getInstance keeps the context from the call that creates it, and
     * clearInstance drops the instance so the next getInstance builds a fresh one.
     */
    private static FenceChangeTimestamp instance;

    private Context context;

    /**
     * Starts as the not-evaluated sentinel, so the first isChangeTimestampExpired call always
     * triggers an evaluation.
     */
    private long expiryTimestamp = Long.MAX_VALUE;

    private FenceChangeTimestamp(Context context) {
        this.context = context;
    }

    /**
     * Returns the smaller of x and y, treating any value at or before now as absent
     * (Long.MAX_VALUE). For example, now = 100, x = 50 and y = 200 gives 200; if both are in the
     * past the result is Long.MAX_VALUE.
     */
    private long earliestOf(long now, long x, long y) {

        if (x <= now) {
            x = Long.MAX_VALUE;
        }
        if (y <= now) {
            y = Long.MAX_VALUE;
        }

        return x < y ? x : y;
    }

    /**
     * Returns the earliest instant after now at which the condition's ranges start or end, or
     * Long.MAX_VALUE - 1 when none lies ahead. With date ranges only, each range contributes the
     * start of its first day and the last second of its last day. Otherwise each time range
     * contributes today's start, today's end and tomorrow's start, and a candidate is kept only if
     * every date range contains it.
     */
    private long computeNextChange(long now, Condition rule) {

        ArrayList<DateRange> dayRules = new ArrayList<>();
        ArrayList<TimeRange> timeRules = new ArrayList<>();

        this.collectRules(rule, dayRules, timeRules);

        ArrayList<Calendar> possibleChanges = new ArrayList<>();

        // A condition with both date and time ranges takes the else branch, so its date ranges act
        // only as a filter; one with neither adds no candidates and gets the no-change result.
        if (!dayRules.isEmpty() && timeRules.isEmpty()) {
            for (DateRange dayRuleItem : dayRules) {

                Calendar nowDate = Calendar.getInstance();
                nowDate.setTime(new Date(now));

                Calendar startDate = this.getStartOfDay(dayRuleItem);
                Calendar endDate = this.getEndOfDay(dayRuleItem);

                if (startDate.after(nowDate)) {
                    possibleChanges.add(startDate);
                }
                if (endDate.after(nowDate)) {
                    possibleChanges.add(endDate);
                }
            }
        } else {
            for (TimeRange timeRuleItem : timeRules) {
                Calendar nowDate = Calendar.getInstance();
                nowDate.setTime(new Date(now));

                Calendar startDate = this.getRuleStartTime(timeRuleItem, now);
                Calendar endDate = this.getRuleEndTime(timeRuleItem, now);
                // Tomorrow's start covers the case where today's start and end have both passed,
                // e.g. at 18:00 with a 09:00–17:00 range the next change is 09:00 the following
                // day.
                Calendar tomorrowDate = this.getTomorrowTime(timeRuleItem, now);

                if (startDate.after(nowDate)) {
                    possibleChanges.add(startDate);
                }
                if (endDate.after(nowDate)) {
                    possibleChanges.add(endDate);
                }
                if (tomorrowDate.after(nowDate)) {
                    possibleChanges.add(tomorrowDate);
                }
            }

            // drop changes that fall outside the date rules
            Iterator<Calendar> itPossibleChange = possibleChanges.iterator();
            while (itPossibleChange.hasNext()) {
                Calendar possibleChange = itPossibleChange.next();
                // A candidate is removed as soon as any date range does not contain it, so the
                // survivors lie inside all of them.
                for (DateRange dayRuleItem : dayRules) {
                    if (!dayRuleItem.contains(possibleChange.getTime())) {
                        itPossibleChange.remove();
                        break;
                    }
                }
            }
        }

        long earliestChange = Long.MAX_VALUE;

        for (Calendar potentialChange : possibleChanges) {
            earliestChange = earliestOf(now, earliestChange, potentialChange.getTimeInMillis());
        }

        // With no future candidate the no-change sentinel is returned instead of Long.MAX_VALUE,
        // so callers can tell an evaluated condition from an unevaluated state.
        if (earliestChange == Long.MAX_VALUE) {
            // No expiry
            return Long.MAX_VALUE - 1;
        } else {
            return earliestChange;
        }
    }

    static FenceChangeTimestamp getInstance(Context context) {
        if (instance == null) {
            instance = new FenceChangeTimestamp(context);
        }
        return instance;
    }

    private Calendar getEndOfDay(DateRange dayRuleItem) {

        Calendar endDate = Calendar.getInstance();
        CalendarDate endDay = dayRuleItem.getEndDate();
        // Calendar months count from zero, hence the minus one; 23:59:59 places the change at the
        // close of the range's end day.
        endDate.set(endDay.getYear(), endDay.getMonth() - 1, endDay.getDay(), 23, 59, 59);

        return endDate;
    }

    /**
     * The range's start time on the day after now's date, e.g. now at 10:00 on the 5th with a
     * 09:00 start gives 09:00 on the 6th.
     */
    private Calendar getTomorrowTime(TimeRange timeRuleItem, long now) {
        Calendar tomorrowDate = Calendar.getInstance();
        tomorrowDate.setTimeInMillis(now);
        tomorrowDate.set(Calendar.HOUR_OF_DAY, timeRuleItem.getStartTime().getHour());
        tomorrowDate.set(Calendar.MINUTE, timeRuleItem.getStartTime().getMinute());
        tomorrowDate.set(Calendar.SECOND, timeRuleItem.getStartTime().getSecond());

        tomorrowDate.add(Calendar.DATE, 1);
        return tomorrowDate;
    }

    /**
     * Recursively descends into composite conditions and appends every date range and time range
     * found at any depth to the two lists; other condition types add nothing.
     */
    private void collectRules(Condition rule, ArrayList<DateRange> dayRuleList, ArrayList<TimeRange> timeRuleList) {
        if (rule instanceof CompositeCondition) {
            CompositeCondition compositeRule = (CompositeCondition) rule;
            for (Condition childRule : compositeRule.getConditions()) {
                this.collectRules(childRule, dayRuleList, timeRuleList);
            }
        } else if (rule instanceof DateRangeCondition) {
            DateRangeCondition dayRule = (DateRangeCondition) rule;
            dayRuleList.add(dayRule.getDateRange());
        } else if (rule instanceof TimeRangeCondition) {
            TimeRangeCondition timeRule = (TimeRangeCondition) rule;
            timeRuleList.add(timeRule.getTimeRange());
        }
    }

    private Calendar getStartOfDay(DateRange dayRuleItem) {

        Calendar startDate = Calendar.getInstance();
        CalendarDate startDay = dayRuleItem.getStartDate();
        // Midnight at the start of the range's first day, with the month shifted to Calendar's
        // zero-based numbering.
        startDate.set(startDay.getYear(), startDay.getMonth() - 1, startDay.getDay(), 0, 0, 0);

        return startDate;
    }

    /**
     * Now's date with the range's end time; this can be earlier than now, and the caller drops
     * such values.
     */
    private Calendar getRuleEndTime(TimeRange timeRuleItem, long now) {
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(now);
        endDate.set(Calendar.HOUR_OF_DAY, timeRuleItem.getEndTime().getHour());
        endDate.set(Calendar.MINUTE, timeRuleItem.getEndTime().getMinute());
        endDate.set(Calendar.SECOND, timeRuleItem.getEndTime().getSecond());
        return endDate;
    }

    private Calendar getRuleStartTime(TimeRange timeRuleItem, long now) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(now);
        startDate.set(Calendar.HOUR_OF_DAY, timeRuleItem.getStartTime().getHour());
        startDate.set(Calendar.MINUTE, timeRuleItem.getStartTime().getMinute());
        startDate.set(Calendar.SECOND, timeRuleItem.getStartTime().getSecond());
        return startDate;
    }

    /**
     * Forces the next isChangeTimestampExpired call to re-evaluate.
     */
    void resetChangeTimestamp() {
        this.expiryTimestamp = Long.MAX_VALUE;
    }

    /**
     * Returns true whenever it has just re-evaluated: when nothing was evaluated yet, or when a
     * real timestamp has passed. The no-change sentinel and a future timestamp both return false
     * without any work.
     */
    boolean isChangeTimestampExpired(long now) {
        boolean isChangeSetExpired = false;

        if (this.expiryTimestamp == Long.MAX_VALUE) {
            SdkLogger.log("TT isFencesSetChangeTimestampExpired(): not currently evaluated", context, false, false);
            this.evaluateChangeTimestamp(now);
            isChangeSetExpired = true;
        } else if (this.expiryTimestamp == Long.MAX_VALUE - 1) {
            SdkLogger.log("TT isFencesSetChangeTimestampExpired(): not expired yet", context, false, false);
        } else if (this.expiryTimestamp > 0 && (now > this.expiryTimestamp)) {
            SdkLogger.log("TT isFencesSetChangeTimestampExpired(): has been expired", context, false, false);
            evaluateChangeTimestamp(now);
            isChangeSetExpired = true;
        }

        SdkLogger.log("TT isFencesSetChangeTimestampExpired(): " + isChangeSetExpired + " > " + new Date(this.expiryTimestamp), context, false, false);
        return isChangeSetExpired;
    }

    void clearInstance() {
        instance = null;
    }

    /**
     * Recomputes expiryTimestamp from scratch. Because earliestOf keeps Long.MAX_VALUE - 1, any
     * trigger with no expected change lowers the result to that sentinel; with an empty trigger
     * list it stays Long.MAX_VALUE.
     */
    void evaluateChangeTimestamp(long now) {

        // Reset first so a stale value cannot survive into the minimum taken below.
        this.expiryTimestamp = Long.MAX_VALUE;

        // A null trigger list leaves the not-evaluated sentinel in place, so the next
        // isChangeTimestampExpired call evaluates again.
        if (ZoneManager.getInstance(context).getZoneTriggers() != null) {
            for (Trigger trigger : ZoneManager.getInstance(context).getZoneTriggers()) {

                long changeTimestamp = this.computeNextChange(now, trigger.getCondition());
                this.expiryTimestamp = this.earliestOf(now, this.expiryTimestamp, changeTimestamp);

            }

            if (!ZoneManager.getInstance(context).getDisableTimers().isEmpty()) {
                for (Map.Entry<String, Long> timerTime : ZoneManager.getInstance(context).getDisableTimers().entrySet()) {
                    // Each value is a restart time in milliseconds; times already past are ignored
                    // by earliestOf.
                    long disableRestartTime = timerTime.getValue();
                    this.expiryTimestamp = this.earliestOf(now, this.expiryTimestamp, disableRestartTime);
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.expiryTimestamp);

            SdkLogger.log("TT evaluateFencesChangeSetTimestamp(): result: " +
                    (this.expiryTimestamp == Long.MAX_VALUE - 1 ? "FENCES_SET_CHANGE_NOT_EXPECTED"
                            : (this.expiryTimestamp == Long.MAX_VALUE ? "FENCES_SET_CHANGE_NOT_EVALUATED"
                            : (this.expiryTimestamp > 0 ? sdf.format(calendar.getTime()) : ""))), this.context, false, false);
        } else {
            SdkLogger.log("TT evaluateFencesChangeSetTimestamp(): no ruleSet to evaluate against", this.context, false, false);
        }
    }
}
