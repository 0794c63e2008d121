/*
 * Registers three Micrometer meter filters as beans, but only when Micrometer's MeterRegistry
 * class is on the classpath. One filter turns binding send meters into process meters, one turns
 * error-channel send meters into error meters or suppresses them, and one renames message-size
 * meters. All three take the same topology and connector properties; the others are passed only to
 * the filters that check binding readiness or resolve error channel names.
 */
package com.jalverex.connector.core.meter.filter;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.service.BindingStateCachingProxy;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@ConditionalOnClass(MeterRegistry.class)
final class MeterFilterAutoConfiguration {

    /**
     * Takes the binding-state proxy so the filter renames only send meters whose name tag resolves
     * to a ready binding.
     */
    @Bean
    MeterFilter solaceConnectorProcessMeterFilter(
            BindingStateCachingProxy bindingStateCachingProxy,
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties) {
        return new SolaceConnectorProcessMeterFilter(bindingStateCachingProxy,
                topology, connectorProperties);
    }

    /**
     * Takes the binder factory and binding properties because each binding's error channel name is
     * derived from its destination, group and binder.
     */
    @Bean
    MeterFilter solaceConnectorErrorProcessMeterFilter(
            BindingStateCachingProxy bindingStateCachingProxy,
            BindingServiceProperties bindingServiceProperties,
            BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties,
            BinderFactory binderFactory) {
        return new SolaceConnectorErrorProcessMeterFilter(topology,
                connectorProperties, bindingCapabilitiesRegistry,
                bindingStateCachingProxy, bindingServiceProperties,
                binderFactory);
    }

    /**
     * Needs no binding state, since size meters are renamed by meter name alone.
     */
    @Bean
    MeterFilter solaceConnectorMessageSizeMeterFilter(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties) {
        return new SolaceConnectorMessageSizeMeterFilter(topology, connectorProperties);
    }
}
