/*
 * Picks the accessor that computes one binding's health and runs it against that binding's binder
 * contributor. The binder type recorded for the binding in the topology is the key into the
 * accessor map. A type with no entry falls back to a default accessor, which is built here from
 * the status aggregator and aggregates the binder contributor as a whole.
 */
package com.jalverex.connector.core.health;

import com.jalverex.connector.core.io.health.BindingHealthAccessor;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.Map;
import java.util.Objects;

import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.Health;

final class BindingHealthAccessorRegistry {
    private final CompositeHealthContributor bindersHealthContributor;
    private final MicroIntegrationTopology topology;
    /**
     * Keyed by the value each accessor returns from getBinderType, which must match the binder
     * type stored in the topology.
     */
    private final Map<String, BindingHealthAccessor> bindingHealthAccessors;
    private final BindingHealthAccessor defaultBindingHealthAccessor;

    BindingHealthAccessorRegistry(CompositeHealthContributor bindersHealthContributor,
                                  MicroIntegrationTopology topology,
                                  StatusAggregator statusAggregator,
                                  Map<String, BindingHealthAccessor> bindingHealthAccessors) {
        this.bindersHealthContributor = bindersHealthContributor;
        this.topology = topology;
        this.bindingHealthAccessors = bindingHealthAccessors;
        this.defaultBindingHealthAccessor = new DefaultBindingHealthAccessor(statusAggregator);
    }

    Health getHealth(String provider, String bindingName) {
        // The provider name picks the binder's contributor out of the composite; requireNonNull
        // throws NullPointerException when none is registered under that name, so the accessor
        // never receives null.
        return bindingHealthAccessors.getOrDefault(topology.binding(bindingName).binder().type(), defaultBindingHealthAccessor)
                .getBindingHealth(bindingName, Objects.requireNonNull(bindersHealthContributor.getContributor(provider)));
    }
}
