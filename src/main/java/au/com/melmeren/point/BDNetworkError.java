/*
 * A point-service error whose fatal flag is fixed at construction; the flag is not written when
 * the error is parcelled.
 */
package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/**
 * An error of the network or of the location engine; fatal ones stop the service's work.
 */
public class BDNetworkError extends BDError {
    private final boolean fatal;

    public BDNetworkError(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
