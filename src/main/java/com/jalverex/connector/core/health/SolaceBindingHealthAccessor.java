/*
 * Computes binding health for binders of type "solace". For a Solace binder contributor, the
 * aggregate status of the session indicator is merged with the named binding's own aggregate
 * status through the status aggregator. A binding without its own contributor yields the session
 * health alone. Any other contributor is aggregated whole, as in the default accessor.
 */
package com.jalverex.connector.core.health;

import com.jalverex.connector.core.io.health.BindingHealthAggregateAccessor;
import com.jalverex.spring.cloud.stream.binder.health.contributors.BindingHealthContributor;
import com.jalverex.spring.cloud.stream.binder.health.contributors.SolaceBinderHealthContributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.Status;

final class SolaceBindingHealthAccessor extends BindingHealthAggregateAccessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceBindingHealthAccessor.class);

    /**
     * Creates an instance.
     *
     * @param statusAggregator The health status aggregator to use
     */
    SolaceBindingHealthAccessor(StatusAggregator statusAggregator) {
        super(statusAggregator);
    }

    @Override
    public Health getBindingHealth(String bindingName, HealthContributor binderHealthContributor) {
        // The pattern match both checks the type and gives typed access to the separate session
        // and bindings contributors.
        if (binderHealthContributor instanceof SolaceBinderHealthContributor solaceBinderHealthContributor) {
            final Health sessionHealth = collectAggregateHealthStatus(solaceBinderHealthContributor.getSolaceSessionHealthIndicator());
            LOGGER.trace("computed solace binder session health for binding {}: {}", bindingName, sessionHealth);

            // If the binding health contributor exists test the status of the binding, if not, ignore it from the aggregate.

            final BindingHealthContributor solaceBindingHealthContributor = solaceBinderHealthContributor
                    .getSolaceBindingsHealthContributor().getContributor(bindingName);

            // With no binding contributor, the session health is returned unchanged, so only the
            // session can make the binding unhealthy.
            if (solaceBindingHealthContributor == null) {
                LOGGER.trace("No solace binder binding health found for binding {}, ignoring it in health aggregation", bindingName);
                LOGGER.trace("aggregate status for binding {} is {}", bindingName, sessionHealth);
                return sessionHealth;
            }

            // Only the two statuses are merged, and the result carries no details; with Spring
            // Boot's default ordering, a session that is UP and a binding that is DOWN give DOWN.
            final Health bindingHealth = collectAggregateHealthStatus(solaceBindingHealthContributor);
            LOGGER.trace("computed solace binder binding health for binding {}: {}", bindingName, bindingHealth);

            // Consolidate session and binding health
            final Health aggregateHealth = Health
                    .status(getStatusAggregator().getAggregateStatus(new Status[]{sessionHealth.getStatus(), bindingHealth.getStatus()}))
                    .build();
            LOGGER.trace("overall aggregate status for binding {} is {}", bindingName, aggregateHealth);
            return aggregateHealth;
        }

        // A contributor of another class is treated like any binder, which also covers a mismatch
        // between the topology type and the actual contributor.
        return collectAggregateHealthStatus(binderHealthContributor);
    }

    @Override
    public String getBinderType() {
        // Becomes the registry's map key, so bindings whose topology binder type is exactly
        // "solace" are routed here.
        return "solace";
    }
}
