/*
 * Coordinates startup by tracking three conditions: every expected binder has an initialized
 * context, every topology workflow has reported creation, and the application has started. Binder
 * events fill initializedBinders and trigger configuration validation once its keys match
 * expectedBinderIds. Workflow-created and application-started events set flags and both call
 * startWorkflowsIfReady, which publishes ReadyToStartWorkflowsEvent a single time once both flags
 * are true, whichever event arrives last. Handlers may run on different threads, hence the
 * concurrent maps and atomic flags.
 */
package com.jalverex.connector.core.event.listener;

import com.jalverex.connector.core.event.BinderContextInitializedEvent;
import com.jalverex.connector.core.event.ReadyToStartWorkflowsEvent;
import com.jalverex.connector.core.event.WorkflowCreatedEvent;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;
import com.jalverex.connector.core.validation.ConfigurationValidationService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * Listener for application startup events.
 */
final class StartupEventListener {

    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Maps each workflow id to whether its creation event has arrived. The keys are fixed at
     * construction; only the values flip from false to true.
     */
    private final Map<String, Boolean> workflowIdsCreatedStatuses;
    /**
     * Binder names used by bindings plus the default binder. For example, bindings on b1 and b2
     * with default b1 give {b1, b2}.
     */
    private final Set<String> expectedBinderIds;
    private final Map<String, Binder<?, ?, ?>> initializedBinders = new ConcurrentHashMap<>();
    private final ConfigurationValidationService configurationValidationService;
    private final AtomicBoolean allWorkflowsCreated = new AtomicBoolean();
    private final AtomicBoolean applicationReady = new AtomicBoolean();
    /**
     * Ensures the ready event is published at most once.
     */
    private final AtomicBoolean workflowsStarted = new AtomicBoolean();

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupEventListener.class);

    StartupEventListener(
            ApplicationEventPublisher applicationEventPublisher,
            BindingServiceProperties bindingServiceProperties,
            ConfigurationValidationService configurationValidationService,
            MicroIntegrationTopology topology) {
        this.applicationEventPublisher = applicationEventPublisher;
        // Every workflow starts as not created; Collectors.toConcurrentMap throws
        // IllegalStateException if two workflows share an id.
        this.workflowIdsCreatedStatuses = topology.workflows().stream()
                .map(WorkflowNode::id)
                .collect(Collectors.toConcurrentMap(Function.identity(), v -> false));
        this.configurationValidationService = configurationValidationService;
        Stream<String> binderNamesFromBindings = topology.bindings().stream().map(binding -> binding.binder().name());
        // The default binder may be null and toUnmodifiableSet rejects nulls, so the filter must
        // run before collecting.
        this.expectedBinderIds = Stream.concat(binderNamesFromBindings, Stream.of(bindingServiceProperties.getDefaultBinder()))
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
    }

    @EventListener
    void onBinderContextInitializedEvent(BinderContextInitializedEvent event) {
        var binderName = event.getBinderName();
        LOGGER.trace("Received binder context initialized event for binder: {}", binderName);
        // Binders outside the expected set are ignored, so they are neither validated nor counted
        // toward completeness.
        if (!expectedBinderIds.contains(binderName)) {
            LOGGER.warn("Received unexpected binder context initialized event for binder: {}", binderName);
            return;
        }

        // getBean fails if the binder context holds no Binder bean or more than one.
        Binder<?, ?, ?> binder = event.getSource().getBean(Binder.class);
        initializedBinders.put(binderName, binder);

        // Only expected names are ever added, so set equality holds exactly when every expected
        // binder is present.
        if (expectedBinderIds.equals(initializedBinders.keySet())) {
            LOGGER.trace(
                    "All {} binders have been initialized, triggering configuration validation for binders: {}",
                    expectedBinderIds.size(),
                    expectedBinderIds);
            configurationValidationService.validateConfiguration(initializedBinders);
        }
    }

    @EventListener
    void onApplicationStartedEvent(ApplicationStartedEvent event) {
        LOGGER.trace("Received application started event");
        applicationReady.set(true);
        startWorkflowsIfReady();
    }

    @EventListener
    void onWorkflowCreatedEvent(WorkflowCreatedEvent event) {
        var workflowId = event.getWorkflowId();
        LOGGER.trace("Received workflow created event for workflow: {}", workflowId);

        // computeIfPresent returns null only for an id that is not a key, because the remapping
        // never yields null. A known id is marked created in the same atomic step.
        if (workflowIdsCreatedStatuses.computeIfPresent(workflowId, (k, v) -> true) == null) {
            LOGGER.warn("Received workflow created event for unknown or disabled workflow: {}", workflowId);
            return;
        }
        // Example with workflows A and B: after A's event the values are true and false, so
        // nothing happens; after B's event both are true and the flag is set.
        if (workflowIdsCreatedStatuses.values().stream().allMatch(b -> b)) {
            LOGGER.trace(
                    "All {} workflows have been created: {}",
                    workflowIdsCreatedStatuses.size(),
                    workflowIdsCreatedStatuses.keySet());
            allWorkflowsCreated.set(true);
            startWorkflowsIfReady();
        }
    }

    /**
     * Serializes reading both flags and publishing, which happens once. The published set is the
     * map's key set, which never changes after construction.
     */
    private synchronized void startWorkflowsIfReady() {
        // compareAndSet succeeds for one caller only, so repeated calls with both flags true still
        // publish just once.
        if (applicationReady.get() && allWorkflowsCreated.get() && workflowsStarted.compareAndSet(false, true)) {
            LOGGER.trace(
                    "Ready to start workflows: applicationReady={}, allWorkflowsCreated={}",
                    applicationReady.get(),
                    allWorkflowsCreated.get());
            applicationEventPublisher.publishEvent(new ReadyToStartWorkflowsEvent(workflowIdsCreatedStatuses.keySet()));
            LOGGER.trace("Workflows have been started");
        } else {
            LOGGER.trace(
                    "Not ready to start workflows: applicationReady={}, allWorkflowsCreated={}",
                    applicationReady.get(),
                    allWorkflowsCreated.get());
        }
    }

}
