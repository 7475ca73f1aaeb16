/*
 * Callbacks for the point service starting, stopping and failing, and for each new set of rules,
 * delivered as a list of zone infos.
 */
package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.List;

/**
 * Told of the point service's status and of each rule update.
 */
public interface ServiceStatusListener {
    void onBlueDotPointServiceStartedSuccess();

    void onBlueDotPointServiceStop();

    void onBlueDotPointServiceError(BDError error);

    void onRuleUpdate(List<ZoneInfo> zoneInfos);
}
