/*
 * Registers the consumer and producer payload interceptor factories as beans, giving each the same
 * topology, connector properties and binding service properties. From these each factory resolves
 * a binding's workflow, skips non-`solace` binders and transform-enabled workflows, and picks a
 * batch or single-message interceptor.
 */
package com.jalverex.connector.core.interceptor;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

/// Autoconfiguration for interceptors which are enabled by default.
@AutoConfiguration
final class DefaultInterceptorAutoConfiguration {
    /// Provides an instance of
    /// [LegacySolacePayloadConsumerInterceptorFactory].
    @Bean
    LegacySolacePayloadConsumerInterceptorFactory legacySolacePayloadConsumerInterceptorFactory(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties, BindingServiceProperties bindingServiceProperties) {
        // Batch mode is read from this binding's own consumer settings, so the binding must be
        // present in the binding service properties.
        return new LegacySolacePayloadConsumerInterceptorFactory(topology, connectorProperties,
                bindingServiceProperties);
    }

    /// Provides an instance of
    /// [LegacySolacePayloadProducerInterceptorFactory].
    @Bean
    LegacySolacePayloadProducerInterceptorFactory legacySolacePayloadProducerInterceptorFactory(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties, BindingServiceProperties bindingServiceProperties) {
        // Batch handling is chosen when any input binding of the producer's workflow is in
        // consumer batch mode.
        return new LegacySolacePayloadProducerInterceptorFactory(topology, connectorProperties,
                bindingServiceProperties);
    }
}
