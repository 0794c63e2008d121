package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformIndexAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

/// Spring Boot autoconfiguration for additional integration-layer features of
/// the JCSMP streams implementation.
@AutoConfiguration
final class JCSMPCompatibilityAutoConfiguration {
    /// Provides an instance of the consumer binding capabilities factory.
    ///
    /// @return An instance of [SolaceConsumerBindingCapabilitiesFactory].
    @Bean
    SolaceConsumerBindingCapabilitiesFactory solaceConsumerBindingCapabilitiesFactory() {
        // The capability factories take no dependencies and are created as plain instances.
        return new SolaceConsumerBindingCapabilitiesFactory();
    }

    /// Provides an instance of the producer binding capabilities factory.
    ///
    /// @return An instance of [SolaceProducerBindingCapabilitiesFactory].
    @Bean
    SolaceProducerBindingCapabilitiesFactory solaceProducerBindingCapabilitiesFactory() {
        return new SolaceProducerBindingCapabilitiesFactory();
    }

    /// Provides the batch message format of the `solace` binder.
    ///
    /// @return An instance of [SolaceBatchMessageFormat].
    @Bean
    SolaceBatchMessageFormat solaceBatchMessageFormat() {
        return new SolaceBatchMessageFormat();
    }

    /// Provides an instance of the SDT pseudoelement property accessor
    /// provider.
    ///
    /// @return An instance of a customizer accessor provider for SDT index
    ///   pseudoelement access.
    @Bean
    ConnectorTransformIndexAccessorProvider sdtMapIndexAccessor() {
        // The provider is satisfied by the constructor reference, so a new SDTMapIndexAccessor is
        // built each time the provider is asked for one.
        return SDTMapIndexAccessor::new;
    }


    /// Provides an instance of the JCSMP [Destination] property accessor
    /// provider.
    ///
    /// @return An instance of a customizer accessor provider for accessing the
    ///   name property of [Destination].
    @Bean
    ConnectorTransformPropertyAccessorProvider destinationPropertyAccessor() {
        // Gives SpEL expressions read access to a Destination's name.
        return new JCSMPDestinationPropertyAccessorProvider();
    }

    /// Provides an instance of the JCSMP [Jackson][tools.jackson.databind.json.JsonMapper]
    /// module provider.
    ///
    /// @return An instance of [JCSMPTargetMessageJacksonModuleProvider].
    @Bean
    JCSMPTargetMessageJacksonModuleProvider jcsmpTargetMessageJacksonModuleProvider() {
        return new JCSMPTargetMessageJacksonModuleProvider();
    }

    /// Provides an instance of the customizer to provide JCSMP
    /// extensions to the message handler.
    ///
    /// @param connectorProperties The top-level configuration settings.
    /// @return An instance of a customizer.
    @Bean
    SolaceProducerMessageHandlerCustomizer solaceProducerMessageHandlerCustomizer(ConnectorProperties connectorProperties) {
        // Unlike the other beans here, this customizer needs the top-level connector
        // configuration.
        return new SolaceProducerMessageHandlerCustomizer(connectorProperties);
    }
}
