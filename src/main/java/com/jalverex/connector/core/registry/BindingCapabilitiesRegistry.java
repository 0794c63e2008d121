/*
 * Records a capabilities object for each created Spring Cloud Stream binding, which other code
 * later looks up by binding name. On a binding-created event, the listener rebuilds the binding's
 * consumer or producer properties. It then picks the first injected factory whose binder type
 * equals the binding's, falls back to a default factory when none matches, and stores the result
 * under the binding name. A lookup fails unless the event for that binding has already been
 * handled.
 */
package com.jalverex.connector.core.registry;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.jalverex.connector.core.support.BindingPropertiesUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.BindingCreatedEvent;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.Assert;

public final class BindingCapabilitiesRegistry {
    private final BindingServiceProperties bindingServiceProperties;
    private final List<ConsumerBindingCapabilitiesFactory> consumerBindingCapabilitiesFactories;
    private final List<ProducerBindingCapabilitiesFactory> producerBindingCapabilitiesFactories;
    /**
     * Filled during event handling and read by lookups that may run on other threads; a later
     * event for the same name replaces the earlier entry.
     */
    private final Map<String, ConsumerBindingCapabilities> consumerBindingCapabilitiesMap = new ConcurrentHashMap<>();
    private final Map<String, ProducerBindingCapabilities> producerBindingCapabilitiesMap = new ConcurrentHashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(BindingCapabilitiesRegistry.class);

    /**
     * Shared fallbacks, used only when no injected factory matches the binder type.
     */
    private static final DefaultConsumerBindingCapabilitiesFactory DEFAULT_CONSUMER_BINDING_CAPABILITIES_FACTORY = new DefaultConsumerBindingCapabilitiesFactory();
    private static final DefaultProducerBindingCapabilitiesFactory DEFAULT_PRODUCER_BINDING_CAPABILITIES_FACTORY = new DefaultProducerBindingCapabilitiesFactory();

    BindingCapabilitiesRegistry(
            BindingServiceProperties bindingServiceProperties,
            List<ConsumerBindingCapabilitiesFactory> consumerBindingCapabilitiesFactories,
            List<ProducerBindingCapabilitiesFactory> producerBindingCapabilitiesFactories) {
        this.bindingServiceProperties = bindingServiceProperties;
        this.consumerBindingCapabilitiesFactories = consumerBindingCapabilitiesFactories;
        this.producerBindingCapabilitiesFactories = producerBindingCapabilitiesFactories;
    }

    /**
     * Processes binding creation events to discover and register binding capabilities.
     *
     * @param event binding creation event
     */
    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    void onBindingCreatedEvent(BindingCreatedEvent event) {
        // Highest precedence runs this ahead of other ordered listeners of the same event, so they
        // can already look up this binding. A source that is not a Binding fails with
        // ClassCastException.
        Binding<?> binding = (Binding<?>) event.getSource();

        LOGGER.trace("received binding created event for {}", binding.getBindingName());

        // Input bindings are consumers; every other binding is treated as a producer.
        if (binding.isInput()) {
            // Built from the binding name, its extension properties and the global binding service
            // settings.
            ConsumerProperties consumerProperties = BindingPropertiesUtils.createConsumerProperties(
                    binding.getBindingName(),
                    binding.getExtension(),
                    bindingServiceProperties);

            // List order decides ties: if two factories share a binder type, only the first is
            // used. The default factory enters only through orElse, after filtering, so its
            // throwing getBinderType is never called.
            ConsumerBindingCapabilities bindingCapabilities = consumerBindingCapabilitiesFactories.stream()
                    .filter(f -> f.getBinderType().equals(binding.getBinderType()))
                    .findFirst()
                    .orElse(DEFAULT_CONSUMER_BINDING_CAPABILITIES_FACTORY)
                    .create(consumerProperties);

            consumerBindingCapabilitiesMap.put(binding.getBindingName(), bindingCapabilities);
        } else {
            ProducerProperties producerProperties = BindingPropertiesUtils.createProducerProperties(
                    binding.getBindingName(),
                    binding.getExtension(),
                    bindingServiceProperties);

            ProducerBindingCapabilities bindingCapabilities = producerBindingCapabilitiesFactories.stream()
                    .filter(f -> f.getBinderType().equals(binding.getBinderType()))
                    .findFirst()
                    .orElse(DEFAULT_PRODUCER_BINDING_CAPABILITIES_FACTORY)
                    .create(producerProperties);

            producerBindingCapabilitiesMap.put(binding.getBindingName(), bindingCapabilities);
        }
    }

    /**
     * Assert throws IllegalArgumentException when the name has no entry, for example before its
     * created event or for an output binding, since consumer and producer entries live in separate
     * maps. The message is built only on failure.
     */
    public ConsumerBindingCapabilities getConsumerCapabilities(String bindingName) {
        ConsumerBindingCapabilities capabilities = consumerBindingCapabilitiesMap.get(bindingName);
        Assert.notNull(capabilities, () -> "No consumer binding capabilities found for binding " + bindingName);
        return capabilities;
    }

    public ProducerBindingCapabilities getProducerCapabilities(String bindingName) {
        ProducerBindingCapabilities capabilities = producerBindingCapabilitiesMap.get(bindingName);
        Assert.notNull(capabilities, () -> "No producer binding capabilities found for binding " + bindingName);
        return capabilities;
    }

    private static final class DefaultConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
        @Override
        public String getBinderType() {
            // Never reached, since the registry uses this factory only after filtering.
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public ConsumerBindingCapabilities create(ConsumerProperties properties) {
            // The method reference implements the capabilities interface by returning the binding
            // name from the given properties.
            return properties::getBindingName;
        }
    }

    private static final class DefaultProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {
        @Override
        public String getBinderType() {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public ProducerBindingCapabilities create(ProducerProperties properties) {
            return properties::getBindingName;
        }
    }
}
