/*
 * The root of a beacon tree plus its attributes, such as a RuleSet or LocationAttribute; the
 * attribute list starts empty and its getter returns it live.
 */
package au.com.melmeren.domain.model.source;

import au.com.melmeren.domain.model.attribute.BeaconAttribute;
import au.com.melmeren.domain.model.node.BeaconNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of beacons with its attributes.
 */
public class BeaconSource {
    private BeaconNode rootNode;
    private List<BeaconAttribute> attributes = new ArrayList<>();

    public BeaconNode getRootNode() {
        return rootNode;
    }

    public List<BeaconAttribute> getAttributes() {
        return attributes;
    }
}
