package com.jalverex.connector.core.health;

import com.jalverex.connector.core.io.health.BindingHealthAggregateAccessor;

import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;

/**
 * Fallback for binder types without a dedicated accessor. It ignores the binding name and reports
 * the aggregate health of the whole binder.
 */
final class DefaultBindingHealthAccessor extends BindingHealthAggregateAccessor {

    /**
     * Creates an instance.
     *
     * @param statusAggregator The health status aggregator to use
     */
    DefaultBindingHealthAccessor(StatusAggregator statusAggregator) {
        super(statusAggregator);
    }

    @Override
    public Health getBindingHealth(String bindingName, HealthContributor binderHealthContributor) {
        return collectAggregateHealthStatus(binderHealthContributor);
    }

    /**
     * This instance is never placed in the type-keyed accessor map, so a call here can only come
     * from misuse.
     */
    @Override
    public String getBinderType() {
        // Note: the service using this kind of instance is configured as pseudo default (NOT registered as health provider)
        throw new UnsupportedOperationException("method was unexpectedly called");
    }
}
