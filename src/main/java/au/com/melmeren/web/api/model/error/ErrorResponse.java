/*
 * Extends ApiResponse with a message, so it also carries the protocol version.
 */
package au.com.melmeren.web.api.model.error;

import au.com.melmeren.transport.http.response.ApiResponse;

/**
 * The rules server's refusal, with its reason.
 */
public class ErrorResponse extends ApiResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
