/*
 * Registers two event listener beans and wires in their dependencies. The startup listener
 * receives the ConfigurationValidationService built in ConfigurationValidationAutoConfiguration,
 * together with the binding and connector properties and the WorkflowContext. This means every
 * validation bean must be creatable before the listener exists. The propagator needs only the
 * ApplicationEventPublisher.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.event.listener.BinderEventPropagator;
import com.jalverex.connector.core.event.listener.StartupEventListener;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.ConfigurationValidationService;
import com.jalverex.connector.core.service.WorkflowContext;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
final class EventListenerAutoConfiguration {
    @Bean
    StartupEventListener startupEventListener(ApplicationEventPublisher applicationEventPublisher,
                                              BindingServiceProperties bindingServiceProperties,
                                              ConnectorProperties connectorProperties,
                                              ConfigurationValidationService configurationValidationService,
                                              WorkflowContext workflowContext) {
        // The constructor arguments are positional, so this order must stay in step with
        // StartupEventListener's constructor whenever a dependency is added or removed.
        return new StartupEventListener(
                applicationEventPublisher,
                bindingServiceProperties,
                connectorProperties,
                configurationValidationService,
                workflowContext
        );
    }

    @Bean
    BinderEventPropagator binderEventPropagator(ApplicationEventPublisher applicationEventPublisher) {
        return new BinderEventPropagator(applicationEventPublisher);
    }
}
