/*
 * Pairs a request body with a type code, which picks both the server path and the response class
 * to parse.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.transport.http.response.ApiResponse;
import au.com.melmeren.web.api.model.rules.RuleResponse;

/**
 * A request to the rules server and its type, which names the path and the answer expected
 * (2: rules).
 */
final class ApiRequest {
    static final int TYPE_RULES = 2;

    private final Object body;
    private final int type;

    ApiRequest(Object body, int type) {
        this.body = body;
        this.type = type;
    }

    Object getBody() {
        return body;
    }

    String getPath() {
        // For example, type 2 gives "rules" and type 5 gives "request/5"; any type other than
        // rules expects a plain ApiResponse.
        return type == TYPE_RULES ? "rules" : "request/" + type;
    }

    Class<? extends ApiResponse> getResponseType() {
        return type == TYPE_RULES ? RuleResponse.class : ApiResponse.class;
    }
}
