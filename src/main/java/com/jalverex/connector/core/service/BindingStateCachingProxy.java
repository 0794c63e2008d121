/*
 * Keeps every binding announced by a BindingCreatedEvent, grouped by binding name, so callers can
 * look bindings up by name later through queryState. The listener runs at highest precedence,
 * ahead of other listeners for the same event.
 */
package com.jalverex.connector.core.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.BindingCreatedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

public final class BindingStateCachingProxy {
    private final Map<String, List<Binding<?>>> bindingsCache = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(BindingStateCachingProxy.class);

    BindingStateCachingProxy() {}

    public List<Binding<?>> queryState(String bindingName) {
        // An unknown name yields an empty immutable list rather than null.
        return bindingsCache.getOrDefault(bindingName, List.of());
    }

    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onBindingCreated(BindingCreatedEvent bindingCreatedEvent) {
        Binding<?> binding = (Binding<?>) bindingCreatedEvent.getSource();
        LOGGER.debug("Caching created binding: {}", binding.getBindingName());
        // compute replaces the list for a key atomically with a new immutable list, so two
        // bindings with the same name both stay; a second binding named out-0 gives a list of two.
        bindingsCache.compute(binding.getBindingName(), (k, v) -> {
            if (v == null) {
                return List.of(binding);
            }

            return Stream.concat(v.stream(), Stream.of(binding)).toList();
        });
    }
}
