/*
 * Creates two event listener beans that share the application event publisher. The startup
 * listener also receives the binding service properties, the configuration validation service and
 * the workflow context.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.event.listener.BinderEventPropagator;
import com.jalverex.connector.core.event.listener.StartupEventListener;
import com.jalverex.connector.core.service.ConfigurationValidationService;
import com.jalverex.connector.core.service.WorkflowContext;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class EventListenerConfig {
    /**
     * This listener holds the ConfigurationValidationService, which ties the configuration checks
     * to this startup listener.
     */
    @Bean
    public StartupEventListener startupEventListener(ApplicationEventPublisher applicationEventPublisher,
                                                     BindingServiceProperties bindingServiceProperties,
                                                     ConfigurationValidationService configurationValidationService,
                                                     WorkflowContext workflowContext) {
        return new StartupEventListener(applicationEventPublisher,
                bindingServiceProperties, configurationValidationService, workflowContext);
    }

    /**
     * This listener is given only the event publisher, which it uses to publish application
     * events.
     */
    @Bean
    public BinderEventPropagator binderEventPropagator(ApplicationEventPublisher applicationEventPublisher) {
        return new BinderEventPropagator(applicationEventPublisher);
    }
}
