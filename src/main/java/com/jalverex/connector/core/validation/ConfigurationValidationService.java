/*
 * Runs the registered configuration rules against each enabled workflow. For each workflow in the
 * topology it rebuilds the consumer and producer properties of its input and output bindings,
 * pairing each with its destination and binder type, and hands both lists plus the workflow
 * properties to every rule. The topology supplies which binder each binding uses, and the live
 * Binder instances passed in supply any binder-specific extension properties. The first rule to
 * throw aborts validation with an IllegalArgumentException naming the workflow.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.support.BindingPropertiesUtils;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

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

/**
 * For starting a set of configurations to be validated with a set of validation rules
 */
public final class ConfigurationValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationValidationService.class);

    private final BindingServiceProperties bindingServiceProperties;

    /**
     * Maps each binding name to its binder node, whose name selects the Binder instance and whose
     * type is handed to the rules.
     */
    private final MicroIntegrationTopology topology;

    private final ConnectorProperties connectorProperties;

    /**
     * A null or empty list turns validateConfiguration into a no-op.
     */
    private final @Nullable List<ConfigurationValidation> configurationValidations;

    /**
     * Used only in trace log messages.
     */
    private final String validatorClassName = ConfigurationValidation.class.getName();

    ConfigurationValidationService(BindingServiceProperties bindingServiceProperties,
                                          MicroIntegrationTopology topology,
                                          ConnectorProperties connectorProperties,
                                          @Nullable List<ConfigurationValidation> configurationValidations) {
        this.bindingServiceProperties = bindingServiceProperties;
        this.topology = topology;
        this.connectorProperties = connectorProperties;
        this.configurationValidations = configurationValidations;
    }

    /**
     * Runs every configured {@link ConfigurationValidation} against the consumer and producer
     * bindings of each enabled workflow.
     *
     * @param binders all {@link Binder} instances, keyed by binder name
     * @throws IllegalArgumentException if a workflow's configuration is invalid
     */
    public void validateConfiguration(Map<String, Binder<?, ?, ?>> binders) {
        if (configurationValidations == null || configurationValidations.isEmpty()) {
            LOGGER.trace("No E2E configuration validation; Found 0 {}", validatorClassName);
            return;
        }
        LOGGER.trace("Validating E2E configuration for each enabled workflow. Found {} {}}",
                configurationValidations.size(), validatorClassName);

        // Only enabled workflows are in the topology, so disabled workflows are never validated;
        // the dead message queue binding is added to neither list, so rules read it from the
        // workflow properties.
        topology.workflows().forEach(workflowNode -> {
            String workflowId = workflowNode.id();
            WorkflowProperties workflow = connectorProperties.getWorkflows().get(workflowId);
            List<String> inBindings = workflow.getInputBindings();
            List<String> outBindings = workflow.getOutputBindings();

            List<ConsumerBinding> consumerBindings = new ArrayList<>(inBindings.size());
            List<ProducerBinding> producerBindings = new ArrayList<>(outBindings.size());

            inBindings.forEach(binding -> {
                ConsumerProperties consumerProperties =
                        createConsumerProperties(binding, binders.get(topology.binding(binding).binder().name()));
                String inputDestination = bindingServiceProperties.getBindingProperties(binding).getDestination();
                String binderType = topology.binding(binding).binder().type();
                consumerBindings.add(new ConsumerBinding(binderType, inputDestination, consumerProperties));
            });

            outBindings.forEach(binding -> {
                ProducerProperties producerProperties =
                        createProducerProperties(binding, binders.get(topology.binding(binding).binder().name()));
                String outputDestination = bindingServiceProperties.getBindingProperties(binding).getDestination();
                String binderType = topology.binding(binding).binder().type();
                producerBindings.add(new ProducerBinding(binderType, outputDestination, producerProperties));
            });

            // Every rule sees the same lists. Any Throwable, including an index or cast failure
            // inside a rule, is rewrapped so the message names the workflow, and the remaining
            // workflows are not validated.
            try {
                configurationValidations.forEach(validator ->
                        validator.validateConfiguration(consumerBindings, workflow, producerBindings));
            } catch (Throwable e) {
                throw new IllegalArgumentException(
                        String.format("Detected invalid configuration for workflow [ %s ]", workflowId), e);
            }
        });
        LOGGER.trace("Successfully validated E2E configurations");
    }

    private ConsumerProperties createConsumerProperties(String bindingName, Binder<?, ?, ?> binder) {
        // A binder name absent from the map gives null; null and a Binder that is not an
        // ExtendedPropertiesBinder both fall through to a null extension.
        Object extension = binder instanceof ExtendedPropertiesBinder<?, ?, ?> extendedBinder
                ? extendedBinder.getExtendedConsumerProperties(bindingName)
                : null;
        return BindingPropertiesUtils.createConsumerProperties(bindingName, extension, bindingServiceProperties);
    }

    private ProducerProperties createProducerProperties(String bindingName, Binder<?, ?, ?> binder) {
        // Same extension lookup as for consumers, using the producer-side extended properties.
        Object extension = binder instanceof ExtendedPropertiesBinder<?, ?, ?> extendedBinder
                ? extendedBinder.getExtendedProducerProperties(bindingName)
                : null;
        return BindingPropertiesUtils.createProducerProperties(bindingName, extension, bindingServiceProperties);
    }
}
