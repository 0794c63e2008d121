/*
 * Builds request matchers that accept a request to an actuator endpoint only when it also uses one
 * given HTTP method.
 */
package com.jalverex.connector.core.security;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.boot.security.autoconfigure.actuate.web.servlet.EndpointRequest;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.util.matcher.RequestMatcher;

final class MethodAwareEndpointRequest {
    private MethodAwareEndpointRequest() {}

    static RequestMatcher to(HttpMethod httpMethod, String... endpoints) {
        // With no endpoint names given, any actuator endpoint matches; otherwise only the named
        // ones.
        EndpointRequest.EndpointRequestMatcher matcher = ArrayUtils.isEmpty(endpoints)
                ? EndpointRequest.toAnyEndpoint()
                : EndpointRequest.to(endpoints);
        return request -> {
            // The method names are compared exactly, so a request whose method is in another case
            // does not match.
            if (!httpMethod.toString().equals(request.getMethod())) {
                return false;
            }
            return matcher.matches(request);
        };
    }
}
