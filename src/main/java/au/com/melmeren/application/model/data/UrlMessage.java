/*
 * An action carrying a single URL, null until filled.
 */
package au.com.melmeren.application.model.data;

import au.com.melmeren.rules.model.action.Action;

/**
 * An action that opens a URL.
 */
public class UrlMessage extends Action {
    private String url;

    public String getUrl() {
        return url;
    }
}
