/*
 * An inner tree node whose live child list may mix further groups and beacon leaves; the list
 * starts empty.
 */
package au.com.melmeren.domain.model.node.types;

import au.com.melmeren.domain.model.node.BeaconNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds other nodes.
 */
public class BeaconGroup implements BeaconNode {
    private List<BeaconNode> children = new ArrayList<>();

    public List<BeaconNode> getChildren() {
        return children;
    }
}
