/*
 * Pairs a download's rule data with the configuration sent alongside it.
 */
package au.com.melmeren.network.api.model.response;

import au.com.melmeren.data.api.rules.RuleData;

/**
 * The result of a rule download.
 */
public interface RuleDownloadResult {
    RuleData getRuleData();

    Configuration getConfiguration();
}
