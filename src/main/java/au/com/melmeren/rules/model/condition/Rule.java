/*
 * Holds a rule's actions in a list that starts empty and is handed out itself, not as a copy.
 */
package au.com.melmeren.rules.model.condition;

import au.com.melmeren.rules.model.action.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * What a zone does on a check-in: its actions.
 */
public class Rule {
    private List<Action> actions = new ArrayList<>();

    public List<Action> getActions() {
        return actions;
    }
}
