/*
 * Base of the server's answers, carrying the Version that getVersion returns.
 */
package au.com.melmeren.transport.http.response;

import au.com.melmeren.util.Version;

/**
 * An answer of the rules server, with its protocol version.
 */
public class ApiResponse {
    private Version version;

    public Version getVersion() {
        return version;
    }
}
