/*
 * Combines its conditions with logical AND.
 */
package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.rules.model.condition.Condition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds when all of its conditions hold.
 */
public class CompositeCondition extends Condition {
    private List<Condition> conditions = new ArrayList<>();

    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean isSatisfied(Calendar time) {
        for (Condition condition : conditions) {
            // Stops at the first false; an empty list holds at any moment, and nested
            // CompositeConditions are evaluated the same way.
            if (!condition.isSatisfied(time)) return false;
        }
        return true;
    }
}
