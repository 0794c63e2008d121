// Stand-in for outside code (binder and its Boot auto-configuration), written from its callers in this repository.
package com.jalverex.spring.cloud.stream.binder.health.contributors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.HealthIndicator;

/** Health of the binder: its session ({@code connection}) and its bindings ({@code bindings}). */
public final class SolaceBinderHealthContributor implements CompositeHealthContributor {
    private final HealthIndicator sessionHealthIndicator;
    private final BindingsHealthContributor bindingsHealthContributor = new BindingsHealthContributor();

    public SolaceBinderHealthContributor(HealthIndicator sessionHealthIndicator) {
        this.sessionHealthIndicator = sessionHealthIndicator;
    }

    public HealthIndicator getSolaceSessionHealthIndicator() {
        return sessionHealthIndicator;
    }

    public BindingsHealthContributor getSolaceBindingsHealthContributor() {
        return bindingsHealthContributor;
    }

    @Override
    public @Nullable HealthContributor getContributor(String name) {
        return switch (name) {
            case "connection" -> sessionHealthIndicator;
            case "bindings" -> bindingsHealthContributor;
            default -> null;
        };
    }

    @Override
    public Stream<Entry> stream() {
        return Stream.of(new Entry("connection", sessionHealthIndicator), new Entry("bindings", bindingsHealthContributor));
    }

    /** One contributor per binding, by binding name. */
    public static final class BindingsHealthContributor implements CompositeHealthContributor {
        private final Map<String, BindingHealthContributor> contributors = new ConcurrentHashMap<>();

        public void add(String bindingName) {
            contributors.put(bindingName, new BindingHealthContributor());
        }

        public void remove(String bindingName) {
            contributors.remove(bindingName);
        }

        @Override
        public @Nullable BindingHealthContributor getContributor(String bindingName) {
            return contributors.get(bindingName);
        }

        @Override
        public Stream<Entry> stream() {
            return contributors.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue()));
        }
    }
}
