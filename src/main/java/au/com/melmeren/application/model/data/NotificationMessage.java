/*
 * An action carrying a notification's title, body and custom data string, all read-only and null
 * until filled.
 */
package au.com.melmeren.application.model.data;

import au.com.melmeren.rules.model.action.Action;

/**
 * An action that posts a notification.
 */
public class NotificationMessage extends Action {
    private String title;
    private String body;
    private String customData;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCustomData() {
        return customData;
    }
}
