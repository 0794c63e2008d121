/*
 * Builds, once at construction, three lookup tables from binding name to workflow id, binder name
 * and binder type. They cover the input, output and dead-message-queue bindings of every
 * configured workflow, enabled or not. After construction the maps are only read. Unknown bindings
 * return null for the workflow id, while the binder name and type getters throw
 * IllegalArgumentException through Spring's Assert.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowDMQProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.config.BinderProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.util.Assert;

public final class WorkflowContext {

    private final Map<String, String> bindingsToBinderNameMap = new HashMap<>();
    private final Map<String, String> bindingsToBinderTypeMap = new HashMap<>();
    private final Map<String, String> bindingsToWorkflowId = new HashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowContext.class);

    public WorkflowContext(final ConnectorProperties connectorProperties,
                           final BindingServiceProperties bindingServiceProperties) {
        for (final var workflow : connectorProperties.getWorkflows().entrySet()) {
            // The dead-message-queue part adds one binding when its binding is set and none when
            // it maps to null, so the list holds inputs, outputs, then that optional binding.
            final var bindings = Stream.of(workflow.getValue().getInputBindings(),
                workflow.getValue().getOutputBindings(),
                Optional.of(workflow.getValue().getDeadMessageQueue())
                    .map(WorkflowDMQProperties::getBinding)
                    .map(Collections::singletonList)
                    .orElseGet(Collections::emptyList))
                .flatMap(Collection::stream)
                .toList();
            for (final String binding : bindings){
                // A binding with no binder of its own falls back to the default binder.
                final String binderName = Optional.ofNullable(bindingServiceProperties.getBinder(binding))
                    .orElseGet(bindingServiceProperties::getDefaultBinder);
                // For example, binder name kafka1 declared with type kafka gives type kafka, while
                // an undeclared binder name rabbit gives type rabbit.
                final String binderType = Optional.ofNullable(
                        bindingServiceProperties.getBinders().get(binderName))
                    .map(BinderProperties::getType)
                    .orElse(binderName); // then follow assumption that binderName is also its type

                LOGGER.trace("Detected binding {} on workflow {} with binder {} (type: {})",
                    binding, workflow.getKey(), binderName, binderType);

                // If a binding name appears in several workflows, the workflow iterated last
                // overwrites the earlier entries.
                bindingsToWorkflowId.put(binding, workflow.getKey());
                bindingsToBinderNameMap.put(binding, binderName);
                bindingsToBinderTypeMap.put(binding, binderType);
            }
        }
    }

    /**
     * Returns null for a binding that was not collected at construction.
     */
    public @Nullable String getWorkflowIdForBinding(final String binding) {
        return bindingsToWorkflowId.get(binding);
    }

    /**
     * Fails fast with IllegalArgumentException rather than returning null.
     */
    public String getBinderNameForBinding(final String binding) {
        final var binder = bindingsToBinderNameMap.get(binding);
        Assert.notNull(binder, () -> "No binder found for binding " + binding);
        return binder;
    }

    public String getBinderTypeForBinding(final String binding) {
        final var binderType = bindingsToBinderTypeMap.get(binding);
        Assert.notNull(binderType, () -> "No binder type found for binding " + binding);
        return binderType;
    }
}
