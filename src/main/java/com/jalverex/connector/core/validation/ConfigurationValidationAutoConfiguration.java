/*
 * Declares the configuration validation service and the built-in ConfigurationValidation rules as
 * Spring beans. The service receives, as a list, every bean of type ConfigurationValidation in the
 * context, including the ones declared here with a concrete class as return type, and runs each of
 * them for every enabled workflow. A rule rejects a workflow by throwing IllegalArgumentException.
 * Some rules are registered only under the solaceCloud profile or only when no legacy-transform
 * bean is present.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.capability.EnableLegacyMessageTransform;
import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceProducerProperties;
import com.jalverex.spring.cloud.stream.binder.util.BatchWaitStrategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;

@AutoConfiguration
final class ConfigurationValidationAutoConfiguration {

    @Bean
    ConfigurationValidationService getWorkflowConfigurationValidationService(
            BindingServiceProperties bindingServiceProperties,
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties,
            List<ConfigurationValidation> connectorConfigurationValidators) {
        // The validators list carries every ConfigurationValidation bean in the context, so rules
        // contributed by other configurations run alongside the ones declared here.
        return new ConfigurationValidationService(bindingServiceProperties, topology,
                connectorProperties, connectorConfigurationValidators);
    }

    @Bean
    ConfigurationValidation detectInvalidConcurrencyWithTransactedSolaceProducer() {
        // Rejects a transacted Solace producer combined with a consumer concurrency above 1. Only
        // the first producer and the first consumer binding are inspected, and an empty list makes
        // get(0) throw, which the service rewraps as an invalid-workflow error.
        return (consumerBindings, workflowProperties, producerBindings) -> {
            // Assuming only one producer per workflow
            ProducerBinding producerBinding =  producerBindings.get(0);
            ConsumerBinding consumerBinding = consumerBindings.get(0);

            // The binder type comes from the topology: the binder's configured type, or its name
            // when no type is set; producers of any other type are not checked.
            if (producerBinding.getBinderType().equals("solace")) {
                ProducerProperties properties = producerBinding.getProperties();
                // Plain ProducerProperties carry no Solace extension, so only extended properties
                // are checked; e.g. transacted=true with concurrency 2 throws, while concurrency 1
                // passes.
                if (properties instanceof ExtendedProducerProperties<?> producerProps) {
                    SolaceProducerProperties solaceProducerProps = (SolaceProducerProperties) producerProps.getExtension();
                    if (solaceProducerProps.isTransacted() && consumerBinding.getProperties().getConcurrency() > 1) {
                        throw new IllegalArgumentException("Consumer 'concurrency' cannot exceed 1 when Solace producer is transacted");
                    }
                }
            }
        };
    }

    @Bean
    ConfigurationValidation detectInvalidBatchWaitStrategyWithSolaceConsumer() {
        // Every Solace consumer in batch mode must use the IMMEDIATE batch wait strategy;
        // consumers not in batch mode, or whose extension is not SolaceConsumerProperties, pass
        // unchecked.
        return (consumerBindings, workflowProperties, producerBindings) -> {
            for (ConsumerBinding consumerBinding : consumerBindings) {
                if (consumerBinding.getBinderType().equals("solace")) {
                    ConsumerProperties properties = consumerBinding.getProperties();
                    if (properties instanceof ExtendedConsumerProperties<?> consumerProps && consumerProps.isBatchMode()) {
                        Object extension = consumerProps.getExtension();
                        if (extension instanceof SolaceConsumerProperties solaceConsumerProps &&
                                !solaceConsumerProps.getBatchWaitStrategy().equals(BatchWaitStrategy.IMMEDIATE)) {
                            throw new IllegalArgumentException(
                                    String.format("'batchWaitStrategy' of consumer binding '%s' must set to '%s'",
                                    consumerBinding.getProperties().getBindingName(), BatchWaitStrategy.IMMEDIATE));
                        }
                    }
                }
            }
        };
    }

    @Bean
    ConfigurationValidation isRetryableConsumer() {
        return new IsRetryableConsumerConfigurationValidation();
    }

    @Bean
    ConfigurationValidation areLegacyAndNewGenTransformsEnabled() {
        return new LegacyAndNewGenTransformsConfigurationValidation();
    }

    @Bean
    ConfigurationValidation isLegacyTransformsConfigured() {
        return new LegacyTransformConfigurationValidation();
    }

    @Bean
    FrameworkErrorHandlingValidation frameworkErrorHandlingValidation() {
        return new FrameworkErrorHandlingValidation();
    }

    /**
     * Takes the topology so the rule can look up which binder the workflow's dead message queue
     * binding uses.
     */
    @Bean
    DMQProducerBindingIsSolaceValidation dmqProducerBindingIsSolaceValidation(
            MicroIntegrationTopology topology) {
        return new DMQProducerBindingIsSolaceValidation(topology);
    }

    /**
     * Registered only when no bean carries the EnableLegacyMessageTransform annotation.
     */
    @Bean
    @ConditionalOnMissingBean(annotation = EnableLegacyMessageTransform.class)
    ConfigurationValidation requiresTransformEnabledValidation(){
        return new RequiresTransformEnabledConfigurationValidation();
    }

    /**
     * Under the solaceCloud profile the same rule is registered regardless of that annotation, so
     * it also applies when legacy transforms are enabled; without the annotation both instances
     * run.
     */
    @Profile("solaceCloud")
    @Bean
    ConfigurationValidation solaceCloudRequiresTransformEnabledValidation(){
        return new RequiresTransformEnabledConfigurationValidation();
    }

    @Profile("solaceCloud")
    @Bean
    ConfigurationValidation noCommaWithinDestinationValidation() {
        // Rejects any consumer or producer destination that contains a comma; a null destination
        // passes.
        return new ConfigurationValidation() {
            @Override
            public void validateConfiguration(List<ConsumerBinding> consumerBindings, WorkflowProperties workflowProperties,
                    List<ProducerBinding> producerBindings) throws IllegalArgumentException {
                consumerBindings.forEach(binding -> validateDestination(binding.getDestination()));
                producerBindings.forEach(binding -> validateDestination(binding.getDestination()));
            }

            private void validateDestination(@Nullable String destination) {
                if (destination != null && destination.contains(",")) {
                    throw new IllegalArgumentException("Destination cannot contain ','");
                }
            }
        };
    }
}
