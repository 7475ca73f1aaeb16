/*
 * Converts a BeaconModel into a BeaconInfo, collects the leaf beacons of a BeaconSource's node
 * tree, and reads values from the first RuleSet or LocationAttribute in the source's attribute
 * list. The tree walks recurse through BeaconGroup children depth-first and add the leaves to a
 * HashSet, so leaves that are equal are kept once. Every lookup takes the first matching attribute
 * in iteration order and stops there. A null source gives an empty set, null, false, an empty
 * string or 0, depending on the method.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.attribute.LocationAttribute;
import au.com.melmeren.application.model.attribute.RuleSet;
import au.com.melmeren.application.model.beacon.BeaconModel;
import au.com.melmeren.application.model.node.types.ModelBeaconItem;
import au.com.melmeren.application.model.node.types.ModelBeaconSimple;
import au.com.melmeren.domain.model.attribute.BeaconAttribute;
import au.com.melmeren.domain.model.node.Beacon;
import au.com.melmeren.domain.model.node.BeaconNode;
import au.com.melmeren.domain.model.node.types.BeaconGroup;
import au.com.melmeren.domain.model.node.types.BeaconItem;
import au.com.melmeren.domain.model.node.types.BeaconSimple;
import au.com.melmeren.domain.model.source.BeaconSource;

import java.util.HashSet;
import java.util.Set;

class BeaconInfoMapper
{
  /**
   * Copies the model's fields one by one into a new BeaconInfo. Both beaconModel and the result of
   * getLocation() are dereferenced, so neither may be null.
   */
  static BeaconInfo toBeaconInfo(BeaconModel beaconModel)
  {
    BeaconInfo beaconInfo = new BeaconInfo();

    beaconInfo.setDescription(beaconModel.getDescription());
    beaconInfo.setLocation(beaconModel.getLocation().getPoint());
    beaconInfo.setId(beaconModel.getID());
    beaconInfo.setMacAddress(beaconModel.getMacAddress());
    beaconInfo.setName(beaconModel.getName());
    beaconInfo.setRange(beaconModel.getRange());
    beaconInfo.setTxPower(beaconModel.getTxPower());

    return beaconInfo;
  }

  /**
   * Collects only ModelBeaconItem and ModelBeaconSimple leaves, as the domain Beacon type. Other
   * leaf types are skipped without notice, so the result can be smaller than the result of
   * extractBeaconSet for the same source.
   */
  static Set<Beacon> extractBeacons(BeaconSource beaconSource)
  {
    Set<Beacon> result = new HashSet<>();
    if (beaconSource != null)
    {
      BeaconNode node = beaconSource.getRootNode();
      addBeaconsTo(node, result);
    }
    return result;
  }

  /**
   * Unlike extractBeacons, this keeps any BeaconItem or BeaconSimple leaf, whatever its concrete
   * class, and returns them as BeaconNode.
   */
  public static Set<BeaconNode> extractBeaconSet(BeaconSource beaconSource)
  {
    Set<BeaconNode> result = new HashSet<>();
    if (beaconSource != null)
    {
      BeaconNode node = beaconSource.getRootNode();
      collectBeaconsInto(node, result);
    }
    return result;
  }

  /**
   * Null children are skipped. A node that is neither a group nor one of the two leaf types adds
   * nothing.
   */
  private static void collectBeaconsInto(BeaconNode node, Set<BeaconNode> sink)
  {
    if (node != null)
    {
      if (node instanceof BeaconGroup)
      {
        BeaconGroup group = (BeaconGroup) node;
        for (BeaconNode child : group.getChildren())
        {
          collectBeaconsInto(child, sink);
        }
      }
      else if (node instanceof BeaconItem)
      {
        BeaconItem beacon = (BeaconItem) node;
        sink.add(beacon);
      }
      else if (node instanceof BeaconSimple)
      {
        BeaconSimple beacon = (BeaconSimple) node;
        sink.add(beacon);
      }
    }
  }

  /**
   * The nodes are tested against the model subclasses, so a domain-only BeaconItem found under a
   * group is ignored.
   */
  private static void addBeaconsTo(final BeaconNode node, final Set<Beacon> sink)
  {
    if (node != null)
    {
      if (node instanceof BeaconGroup)
      {
        BeaconGroup group = (BeaconGroup) node;
        for (BeaconNode child : group.getChildren())
        {
          addBeaconsTo(child, sink);
        }
      }
      else if (node instanceof ModelBeaconItem)
      {
        ModelBeaconItem beacon = (ModelBeaconItem) node;
        sink.add(beacon);
      }
      else if (node instanceof ModelBeaconSimple)
      {
        ModelBeaconSimple beacon = (ModelBeaconSimple) node;
        sink.add(beacon);
      }
    }
  }

  /**
   * Returns the first RuleSet attribute, or null when the source is null or holds none.
   */
  static RuleSet findRuleSet(BeaconSource beaconSource)
  {
    RuleSet ruleSet = null;

    if (beaconSource != null)
    {
      for (BeaconAttribute beaconAttribute : beaconSource.getAttributes())
      {
        if (beaconAttribute instanceof RuleSet)
        {
          ruleSet = (RuleSet) beaconAttribute;
          break;
        }
      }
    }

    return ruleSet;
  }

  static LocationAttribute findLocationAttribute(BeaconSource beaconSource)
  {
    LocationAttribute locationAttribute = null;

    if (beaconSource != null)
    {
      for (BeaconAttribute beaconAttribute : beaconSource.getAttributes())
      {
        if (beaconAttribute instanceof LocationAttribute)
        {
          locationAttribute = (LocationAttribute) beaconAttribute;
          break;
        }
      }
    }

    return locationAttribute;
  }

  /**
   * Reads the flag of the first LocationAttribute only. The result is false when there is no
   * source or no such attribute.
   */
  static boolean getFirstFlag(BeaconSource beaconSource)
  {
    boolean flag = false;

    if (beaconSource != null)
    {
      for (BeaconAttribute beaconAttribute : beaconSource.getAttributes())
      {
        if (beaconAttribute instanceof LocationAttribute)
        {
          flag = ((LocationAttribute) beaconAttribute).getFlag();
          break;
        }
      }
    }

    return flag;
  }

  /**
   * Defaults to "" rather than null, so the caller cannot tell a missing attribute from an empty
   * value.
   */
  static String getSecondaryValue(BeaconSource beaconSource)
  {
    String value = "";

    if (beaconSource != null)
    {
      for (BeaconAttribute beaconAttribute : beaconSource.getAttributes())
      {
        if (beaconAttribute instanceof LocationAttribute)
        {
          value = ((LocationAttribute) beaconAttribute).getSecondaryValue();
          break;
        }
      }
    }

    return value;
  }

  static String getPrimaryValue(BeaconSource beaconSource)
  {
    String value = "";

    if (beaconSource != null)
    {
      for (BeaconAttribute beaconAttribute : beaconSource.getAttributes())
      {
        if (beaconAttribute instanceof LocationAttribute)
        {
          value = ((LocationAttribute) beaconAttribute).getPrimaryValue();
          break;
        }
      }
    }

    return value;

  }

  /**
   * Defaults to 0 when there is no LocationAttribute, which is the same result as an attribute
   * whose range is 0.
   */
  static double getRangeValue(BeaconSource beaconSource)
  {
    double value = 0;
    if (beaconSource != null)
    {
      for (BeaconAttribute beaconAttribute : beaconSource.getAttributes())
      {
        if (beaconAttribute instanceof LocationAttribute)
        {
          value = ((LocationAttribute) beaconAttribute).getRange();
          break;
        }
      }
    }

    return value;
  }
}
