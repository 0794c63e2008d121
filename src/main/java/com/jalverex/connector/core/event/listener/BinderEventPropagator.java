/*
 * Turns binder-factory callbacks into Spring application events. When a binder's child context
 * finishes initializing, it wraps the binder configuration name and that context in a
 * BinderContextInitializedEvent and publishes it, so that listeners such as StartupEventListener
 * can react through ordinary event handling.
 */
package com.jalverex.connector.core.event.listener;

import com.jalverex.connector.core.event.BinderContextInitializedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.DefaultBinderFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Publishes {@link BinderContextInitializedEvent} when a binder context is initialized.
 */
final class BinderEventPropagator implements DefaultBinderFactory.Listener {

    private final ApplicationEventPublisher applicationEventPublisher;
    private static final Logger LOGGER = LoggerFactory.getLogger(BinderEventPropagator.class);

    BinderEventPropagator(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void afterBinderContextInitialized(
            String binderConfigurationName,
            ConfigurableApplicationContext binderContext) {
        // The binder context becomes the event source, so listeners can fetch beans such as the
        // Binder from it.
        var event = new BinderContextInitializedEvent(binderConfigurationName, binderContext);
        LOGGER.debug("Publishing event {}", event);
        applicationEventPublisher.publishEvent(event);
    }

}
