/*
 * Base of the trigger conditions; each subclass tests one Calendar moment.
 */
package au.com.melmeren.rules.model.condition;

import java.util.Calendar;

/**
 * A condition of a zone's trigger, evaluated at a moment.
 */
public abstract class Condition {

    public abstract boolean isSatisfied(Calendar time);
}
