/*
 * Composite health contributor exposing one workflow indicator under each workflow id.
 */
package com.jalverex.connector.core.health;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributors;

public final class WorkflowsHealthContributor implements CompositeHealthContributor {
    private final Map<String, WorkflowHealthIndicator> contributors;

    WorkflowsHealthContributor(List<WorkflowHealthIndicator> contributors) {
        // An empty list throws IllegalArgumentException, and two indicators with the same workflow
        // id make the collector throw IllegalStateException.
        this.contributors = Validate.notEmpty(contributors).stream()
                .collect(Collectors.toUnmodifiableMap(WorkflowHealthIndicator::getWorkflowId, c -> c));
    }

    @Override
    public @Nullable WorkflowHealthIndicator getContributor(String name) {
        // An unknown workflow id gives null.
        return contributors.get(name);
    }

    Map<String, WorkflowHealthIndicator> getContributors() {
        return contributors;
    }

    @Override
    public Stream<HealthContributors.Entry> stream() {
        return contributors.entrySet().stream()
                .map(entry -> new HealthContributors.Entry(entry.getKey(), entry.getValue()));
    }

}
