/*
 * Wraps one Condition, exposed through a getter and never set here.
 */
package au.com.melmeren.rules.model.zone;

import au.com.melmeren.rules.model.condition.Condition;

/**
 * When a zone may be checked into: its condition.
 */
public class Trigger {
    private Condition condition;

    public Condition getCondition() {
        return condition;
    }
}
