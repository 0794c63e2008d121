package com.jalverex.connector.core.endpoint;

import org.springframework.boot.actuate.endpoint.SanitizableData;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;

/**
 * Masks the values of likely sensitive keys (passwords, secrets, keys, tokens, credentials, URIs
 * with user info) in endpoint output.
 */
final class EndpointSanitizingFunction implements SanitizingFunction {
    private static final SanitizingFunction LIKELY_SENSITIVE = SanitizingFunction.sanitizeValue().ifLikelySensitive();

    @Override
    public SanitizableData apply(SanitizableData data) {
        return LIKELY_SENSITIVE.applyUnlessFiltered(data);
    }
}
