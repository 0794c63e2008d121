package com.jalverex.connector.core.io.health;

import java.util.stream.Collectors;

import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.boot.health.contributor.Status;

/**
 * A {@link BindingHealthAccessor} that folds health contributors into one status.
 */
public abstract class BindingHealthAggregateAccessor implements BindingHealthAccessor {
    private final StatusAggregator statusAggregator;

    protected BindingHealthAggregateAccessor(StatusAggregator statusAggregator) {
        this.statusAggregator = statusAggregator;
    }

    protected StatusAggregator getStatusAggregator() {
        return statusAggregator;
    }

    /**
     * @param healthContributor an indicator, or a composite whose members are aggregated
     * @return a health holding only the status: the indicator's, or the aggregate of the
     * composite's members (UNKNOWN when it has none)
     */
    protected Health collectAggregateHealthStatus(HealthContributor healthContributor) {
        return Health.status(aggregateStatus(healthContributor)).build();
    }

    private Status aggregateStatus(HealthContributor healthContributor) {
        if (healthContributor instanceof HealthIndicator healthIndicator) {
            Health health = healthIndicator.health(false);
            return health == null ? Status.UNKNOWN : health.getStatus();
        }
        // HealthContributor is sealed: what is not an indicator is a composite. Boot's aggregator
        // gives UNKNOWN for an empty set.
        return statusAggregator.getAggregateStatus(((CompositeHealthContributor) healthContributor).stream()
                .map(entry -> aggregateStatus(entry.contributor()))
                .collect(Collectors.toSet()));
    }
}
