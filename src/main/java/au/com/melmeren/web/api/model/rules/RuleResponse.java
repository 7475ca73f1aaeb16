/*
 * Carries rule data and configuration from the rules server's answer, on top of what ApiResponse
 * holds. Neither field has a setter, so both are filled only by reflection, and each getter
 * returns null when the answer lacked that field.
 */
package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.data.api.rules.RuleData;
import au.com.melmeren.network.api.model.response.Configuration;
import au.com.melmeren.network.api.model.response.RuleDownloadResult;
import au.com.melmeren.transport.http.response.ApiResponse;

/**
 * The rules server's answer to a RuleRequest.
 */
public class RuleResponse extends ApiResponse implements RuleDownloadResult {
    private RuleData ruleData;
    private Configuration configuration;

    @Override
    public RuleData getRuleData() {
        return ruleData;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }
}
