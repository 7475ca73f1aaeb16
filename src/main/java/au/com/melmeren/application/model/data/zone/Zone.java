/*
 * Holds one zone's settings and the collections it owns; the getters return the live lists and
 * map, so a caller that adds or removes entries changes the zone itself.
 */
package au.com.melmeren.application.model.data.zone;

import au.com.melmeren.rules.model.condition.Rule;
import au.com.melmeren.rules.model.zone.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A zone of the rules data: its fences, its triggers and rules, its custom data, whether leaving
 * it is reported (checkout), and for how long a check-in disables it (disableMinutes, 0 for not).
 */
public class Zone {
    private String id;
    private String name;
    private String description;
    private boolean checkout;
    /**
     * For example, 15 keeps the zone disabled for fifteen minutes after a check-in.
     */
    private int disableMinutes;
    /**
     * The collections start empty rather than null, so callers can iterate them without a null
     * check when the data gave none.
     */
    private Map<String, String> customData = new HashMap<>();
    private List<Fence> fences = new ArrayList<>();
    private List<Trigger> triggers = new ArrayList<>();
    private List<Rule> rules = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCheckout() {
        return checkout;
    }

    public int getDisableMinutes() {
        return disableMinutes;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public List<Fence> getFences() {
        return fences;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
