/*
 * Groups a zone with the rules, triggers and spatial objects that belong to it, each kept in a set
 * that is created on first add. hasAllSets reports whether all three are present and non-empty,
 * and clear sets them back to null while leaving the zone and the enabled flag as they were.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.data.zone.Zone;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.rules.model.condition.Rule;
import au.com.melmeren.rules.model.zone.Trigger;

import java.util.HashSet;
import java.util.Set;

class ZoneRules {
    private boolean enabled = false;
    private Zone zone;
    private Set<Rule> rules;
    private Set<Trigger> triggers;
    private Set<ISpatialObject> spatialObjects;

    /**
     * Null until the first spatial object is added and again after clear; getRules and getTriggers
     * behave the same way.
     */
    Set<ISpatialObject> getSpatialObjects() {
        return spatialObjects;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    void addRule(Rule rule) {
        if (this.rules == null) this.rules = new HashSet<Rule>();
        this.rules.add(rule);
    }

    void addTrigger(Trigger trigger) {
        if (this.triggers == null) this.triggers = new HashSet<Trigger>();
        this.triggers.add(trigger);
    }

    void addSpatialObject(ISpatialObject spatialObject) {
        if (this.spatialObjects == null) this.spatialObjects = new HashSet<ISpatialObject>();
        this.spatialObjects.add(spatialObject);
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    Set<Rule> getRules() {
        return this.rules;
    }

    Set<Trigger> getTriggers() {
        return this.triggers;
    }

    public Zone getZone() {
        return this.zone;
    }

    public void clear() {
        this.spatialObjects = null;
        this.rules = null;
        this.triggers = null;
    }

    /**
     * True only if each of the three sets exists and has at least one entry; a single missing or
     * empty set makes it false.
     */
    public boolean hasAllSets() {
        boolean hasAllSets = true;
        hasAllSets &= this.spatialObjects != null && this.spatialObjects.size() > 0;
        hasAllSets &= this.rules != null && this.rules.size() > 0;
        hasAllSets &= this.triggers != null && this.triggers.size() > 0;
        return hasAllSets;
    }
}
