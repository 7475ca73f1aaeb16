/*
 * Success carries the downloaded result; failure carries only a text reason, such as
 * RefreshRunnable's timeout message.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.network.api.model.response.RuleDownloadResult;

/**
 * Told of the result of a rule download.
 */
interface RuleUpdateListener {
    void onRuleUpdatedSuccess(RuleDownloadResult result);

    void onRuleUpdatedFailure(String reason);
}
