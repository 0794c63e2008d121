/*
 * For each enabled workflow, builds a ConsumerBinding for every input binding and a
 * ProducerBinding for every output binding, and hands both lists and the workflow to every
 * registered ConfigurationValidation. Each binding's binder name and type come from
 * WorkflowContext, its destination from BindingServiceProperties, and its properties from
 * BindingPropertiesUtils merged with any extended properties of the matching binder. Any throwable
 * from a validator is rethrown as an IllegalArgumentException carrying the workflow id. That
 * exception stops the stream, so later workflows are not validated. Nothing is done when no
 * validators are registered.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.support.BindingPropertiesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;

public final class ConfigurationValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationValidationService.class);

    private final BindingServiceProperties bindingServiceProperties;
    private final WorkflowContext workflowContext;
    private final ConnectorProperties connectorProperties;
    /**
     * Null and empty are treated alike: validation is skipped entirely.
     */
    private final @Nullable List<ConfigurationValidation> configurationValidations;
    /**
     * Used only in trace messages.
     */
    private final String validatorClassName = ConfigurationValidation.class.getName();

    public ConfigurationValidationService(final BindingServiceProperties bindingServiceProperties,
                                          final WorkflowContext workflowContext,
                                          final ConnectorProperties connectorProperties,
                                          final @Nullable List<ConfigurationValidation> configurationValidations) {
        this.bindingServiceProperties = bindingServiceProperties;
        this.workflowContext = workflowContext;
        this.connectorProperties = connectorProperties;
        this.configurationValidations = configurationValidations;
    }

    /**
     * The binders map is looked up by the binder name WorkflowContext resolves, and every binding
     * of an enabled workflow must be known to WorkflowContext, otherwise its getters throw
     * IllegalArgumentException before any validator runs.
     */
    public void validateConfiguration(final Map<String, Binder<?, ?, ?>> binders) {
        if (configurationValidations == null || configurationValidations.isEmpty()) {
            LOGGER.trace("No E2E configuration validation; Found 0 {}", validatorClassName);
            return;
        }

        LOGGER.trace("Validating E2E configuration for each enabled workflow. Found {} {}}",
            configurationValidations.size(), validatorClassName);

        // Disabled workflows are never validated; enabled ones are visited in the map's iteration
        // order.
        connectorProperties.getWorkflows().entrySet().stream()
            .filter(entry -> entry.getValue().isEnabled())
            .forEach(entry -> {
                final var workflowId = entry.getKey();
                final var workflow = entry.getValue();
                final var inBindings = workflow.getInputBindings();
                final var outBindings = workflow.getOutputBindings();

                // Lists are presized to the binding counts and keep the declaration order of the
                // bindings.
                final List<ConsumerBinding> consumerBindings = new ArrayList<>(inBindings.size());
                final List<ProducerBinding> producerBindings = new ArrayList<>(outBindings.size());

                inBindings.forEach(binding -> {
                    // A name missing from binders yields null here, and since instanceof is false
                    // for null, only the common binding properties are used.
                    final var consumerProperties = createConsumerProperties(binding,
                        binders.get(workflowContext.getBinderNameForBinding(binding)));
                    final var inputDestination = bindingServiceProperties
                        .getBindingProperties(binding).getDestination();
                    // Passes the type rather than the binder name; the type falls back to the
                    // binder name when the binder declares none.
                    final var binderType = workflowContext.getBinderTypeForBinding(binding);
                    consumerBindings.add(new ConsumerBinding(binderType, inputDestination, consumerProperties));
                });

                outBindings.forEach(binding -> {
                    final var producerProperties = createProducerProperties(binding,
                        binders.get(workflowContext.getBinderNameForBinding(binding)));
                    final var outputDestination = bindingServiceProperties
                        .getBindingProperties(binding).getDestination();
                    final var binderType = workflowContext.getBinderTypeForBinding(binding);
                    producerBindings.add(new ProducerBinding(binderType, outputDestination, producerProperties));
                });

                // Every validator sees the same two lists and workflow, in list order.
                try {
                    configurationValidations
                        .forEach(validator -> validator.validateConfiguration(consumerBindings,
                                workflow, producerBindings));
                } catch (final Throwable e) {
                    throw new IllegalArgumentException(
                        String.format("Detected invalid configuration for workflow [ %s ]", workflowId),
                        e);
                }
            });

        LOGGER.trace("Successfully validated E2E configurations");
    }

    /**
     * The raw cast is needed because the binder's generic parameters are wildcards; binders
     * without extended-properties support contribute null, leaving the merge to
     * BindingPropertiesUtils.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ConsumerProperties createConsumerProperties(final String bindingName,
                                                        final Binder<?, ?, ?> binder) {
        final var extendedConsumerProperties = (binder instanceof ExtendedPropertiesBinder)
            ? ((ExtendedPropertiesBinder) binder).getExtendedConsumerProperties(bindingName)
            : null;
        return BindingPropertiesUtils.createConsumerProperties(bindingName, extendedConsumerProperties,
            bindingServiceProperties);
    }

    /**
     * Producer-side counterpart of createConsumerProperties, resolved in the same way.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ProducerProperties createProducerProperties(final String bindingName,
                                                        final Binder<?, ?, ?> binder) {
        final var extendedProducerProperties = (binder instanceof ExtendedPropertiesBinder)
            ? ((ExtendedPropertiesBinder) binder).getExtendedProducerProperties(bindingName)
            : null;
        return BindingPropertiesUtils.createProducerProperties(bindingName, extendedProducerProperties,
            bindingServiceProperties);
    }
}
