/*
 * A point-service error for rule downloads that carries only its message.
 */
package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/**
 * A rule download that failed or was refused.
 */
public class RuleDownloadError extends BDError {

    public RuleDownloadError(String message) {
        super(message);
    }
}
