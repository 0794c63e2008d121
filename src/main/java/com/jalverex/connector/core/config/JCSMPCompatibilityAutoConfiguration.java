/*
 * Registers the Spring beans that connect the connector's binding capabilities, acknowledgments,
 * transform accessors, Jackson module and payload interceptors to Solace JCSMP messages. Most
 * beans are built with no arguments. The two legacy payload interceptor factories receive the
 * workflow context, connector properties and binding service properties from the container, and
 * the producer message handler customizer receives the connector properties. None of these factory
 * methods takes a bean defined in this class, so the container is free to create them in any
 * order.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.interceptor.LegacySolacePayloadConsumerInterceptorFactory;
import com.jalverex.connector.core.interceptor.LegacySolacePayloadProducerInterceptorFactory;
import com.jalverex.connector.core.jcsmp.JCSMPDestinationPropertyAccessorProvider;
import com.jalverex.connector.core.jcsmp.JCSMPTargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.jcsmp.SDTMapIndexAccessor;
import com.jalverex.connector.core.jcsmp.SDTMapMessageType;
import com.jalverex.connector.core.jcsmp.SolaceAsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.jcsmp.SolaceConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.jcsmp.SolaceProducerBindingCapabilitiesFactory;
import com.jalverex.connector.core.jcsmp.SolaceProducerMessageHandlerCustomizer;
import com.jalverex.connector.core.jcsmp.SolacePublishAcknowledgmentProvider;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformIndexAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

/**
 * Spring Boot applies this class as an auto-configuration. Because it is final and
 * package-private, code outside this package cannot subclass it or refer to it.
 */
@AutoConfiguration
final class JCSMPCompatibilityAutoConfiguration {

    @Bean
    SolaceConsumerBindingCapabilitiesFactory solaceConsumerBindingCapabilitiesFactory() {
        return new SolaceConsumerBindingCapabilitiesFactory();
    }

    @Bean
    SolaceProducerBindingCapabilitiesFactory solaceProducerBindingCapabilitiesFactory() {
        return new SolaceProducerBindingCapabilitiesFactory();
    }

    /**
     * The bean is registered under the method name solacePublishAcknowledgmentInjector, not a name
     * derived from its type, so any lookup by name must use that string.
     */
    @Bean
    SolacePublishAcknowledgmentProvider solacePublishAcknowledgmentInjector() {
        return new SolacePublishAcknowledgmentProvider();
    }

    /**
     * The bean name solaceConsumerAcknowledgmentCustomizer drops the word Async that appears in
     * the type name, so a lookup by name must use the method name exactly.
     */
    @Bean
    SolaceAsyncConsumerAcknowledgmentCustomizer solaceConsumerAcknowledgmentCustomizer() {
        return new SolaceAsyncConsumerAcknowledgmentCustomizer();
    }

    /**
     * The constructor reference makes SDTMapIndexAccessor the implementation of the provider's
     * single abstract method. Each call passes its arguments to that constructor and returns a new
     * accessor, so no accessor instance is shared between callers.
     */
    @Bean
    ConnectorTransformIndexAccessorProvider sdtMapIndexAccessor() {
        return SDTMapIndexAccessor::new;
    }

    /**
     * The return type is the generic provider interface, so injection points that ask for a
     * ConnectorTransformPropertyAccessorProvider receive this JCSMP destination implementation.
     */
    @Bean
    ConnectorTransformPropertyAccessorProvider destinationPropertyAccessor() {
        return new JCSMPDestinationPropertyAccessorProvider();
    }

    @Bean
    JCSMPTargetMessageJacksonModuleProvider jcsmpTargetMessageJacksonModuleProvider() {
        return new JCSMPTargetMessageJacksonModuleProvider();
    }

    @Bean
    SDTMapMessageType sdtMapMessageType() {
        return new SDTMapMessageType();
    }

    /**
     * The consumer factory and the producer factory below take the same three dependencies in the
     * same argument order.
     */
    @Bean
    LegacySolacePayloadConsumerInterceptorFactory legacySolacePayloadConsumerInterceptorFactory(
            WorkflowContext workflowContext, ConnectorProperties connectorProperties,
            BindingServiceProperties bindingServiceProperties) {
        return new LegacySolacePayloadConsumerInterceptorFactory(workflowContext,
                connectorProperties, bindingServiceProperties);
    }

    @Bean
    LegacySolacePayloadProducerInterceptorFactory legacySolacePayloadProducerInterceptorFactory(
            WorkflowContext workflowContext, ConnectorProperties connectorProperties,
            BindingServiceProperties bindingServiceProperties) {
        return new LegacySolacePayloadProducerInterceptorFactory(workflowContext,
                connectorProperties, bindingServiceProperties);
    }

    /**
     * Only the connector properties are passed in, so this customizer's behaviour depends on
     * configuration alone and on no other bean in this class.
     */
    @Bean
    SolaceProducerMessageHandlerCustomizer solaceProducerMessageHandlerCustomizer(
            ConnectorProperties connectorProperties) {
        return new SolaceProducerMessageHandlerCustomizer(connectorProperties);
    }
}
