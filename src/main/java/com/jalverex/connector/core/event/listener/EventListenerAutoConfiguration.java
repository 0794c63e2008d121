/*
 * Spring Boot auto-configuration that creates the startup coordination listener and the binder
 * event bridge as beans. Both receive the application's event publisher, so the events they emit
 * reach the other beans that observe them.
 */
package com.jalverex.connector.core.event.listener;

import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.validation.ConfigurationValidationService;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

/**
 * Registers the {@link StartupEventListener} and the {@link BinderEventPropagator}.
 */
@AutoConfiguration
final class EventListenerAutoConfiguration {

    @Bean
    StartupEventListener startupEventListener(
            ApplicationEventPublisher applicationEventPublisher,
            BindingServiceProperties bindingServiceProperties,
            ConfigurationValidationService configurationValidationService,
            MicroIntegrationTopology topology) {
        // The binding properties and the topology are read only once, in the listener's
        // constructor, to fix the expected binders and workflows.
        return new StartupEventListener(
                applicationEventPublisher,
                bindingServiceProperties,
                configurationValidationService,
                topology);
    }

    @Bean
    BinderEventPropagator binderEventPropagator(ApplicationEventPublisher applicationEventPublisher) {
        return new BinderEventPropagator(applicationEventPublisher);
    }

}
