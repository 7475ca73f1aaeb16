package au.com.melmeren.rules.model.action;

/**
 * Something a zone does on a check-in.
 */
public abstract class Action {
}
