/*
 * Builds the ConfigurationValidationService and declares several ConfigurationValidation beans.
 * Spring injects every ConfigurationValidation bean in the context into that service, including
 * the five declared here. Each validation receives the consumer bindings, the workflow properties
 * and the producer bindings, and signals a bad setup by throwing IllegalArgumentException. Two
 * checks are written inline against Solace binder properties, and three delegate to dedicated
 * validation classes.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.ConfigurationValidationService;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.validation.IsRetryableConsumerConfigurationValidation;
import com.jalverex.connector.core.validation.LegacyAndNewGenTransformsConfigurationValidation;
import com.jalverex.connector.core.validation.LegacyTransformConfigurationValidation;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceProducerProperties;
import com.jalverex.spring.cloud.stream.binder.util.BatchWaitStrategy;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class ConfigurationValidationConfig {
    @Bean
    public ConfigurationValidationService getWorkflowConfigurationValidationService(BindingServiceProperties bindingServiceProperties,
                                                                                    WorkflowContext workflowContext,
                                                                                    ConnectorProperties connectorProperties,
                                                                                    List<ConfigurationValidation> connectorConfigurationValidators) {
        // The validator list is assembled by Spring from all ConfigurationValidation beans, so
        // adding a new check only needs a new bean.
        return new ConfigurationValidationService(bindingServiceProperties, workflowContext, connectorProperties, connectorConfigurationValidators);
    }

    @Bean
    public ConfigurationValidation detectInvalidConcurrencyWithTransactedSolaceProducer() {
        //only valid when only one consumer binding exists!
        return (consumerBindings, workflowProperties, producerBindings) -> {
            // Only the first producer binding and the first consumer binding are read. The check
            // therefore needs at least one of each, because List.get(0) on an empty list throws.
            ProducerBinding producerBinding = producerBindings.get(0);
            ConsumerBinding consumerBinding = consumerBindings.get(0);
            // The binder type must equal "solace" exactly, and bindings of any other binder pass
            // without checks.
            if (producerBinding.getBinderType().equals("solace")) {
                final ProducerProperties producerProperties = producerBinding.getProperties();
                // Producer properties that are not ExtendedProducerProperties are skipped, because
                // only those carry a binder extension.
                if (producerProperties instanceof ExtendedProducerProperties<?> producerProps) {
                    // The cast assumes that a solace binding's extension is
                    // SolaceProducerProperties, and any other type throws ClassCastException here.
                    final var solaceProducerProps = (SolaceProducerProperties)producerProps.getExtension();
                    // For example, a transacted producer combined with consumer concurrency 2
                    // fails startup, while concurrency 1, or a non-transacted producer, passes.
                    if (solaceProducerProps.isTransacted()
                            && consumerBinding.getProperties().getConcurrency() > 1) {
                        throw new IllegalArgumentException("Consumer 'concurrency' cannot exceed 1 when Solace producer is transacted");
                    }
                }
            }
        };
    }

    @Bean
    public ConfigurationValidation detectInvalidBatchWaitStrategyWithSolaceConsumer() {
        return (consumerBindings, workflowProperties, producerBindings) -> {
           // Unlike the transacted check, this one walks every consumer binding, and the first
           // offending binding throws and ends the loop.
           for (final var consumerBinding : consumerBindings) {
               if (consumerBinding.getBinderType().equals("solace")) {
                   final var consumerProperties = consumerBinding.getProperties();
                   // Only extended consumer properties that are in batch mode are inspected, and
                   // non-batch consumers may use any wait strategy.
                   if (consumerProperties instanceof ExtendedConsumerProperties<?> consumerProps && consumerProps.isBatchMode()) {
                       final var extension = consumerProps.getExtension();
                       // The extension type is tested with a pattern rather than cast, so an
                       // unexpected extension type is skipped instead of failing.
                       if (extension instanceof SolaceConsumerProperties solaceConsumerProps &&
                               !solaceConsumerProps.getBatchWaitStrategy().equals(BatchWaitStrategy.IMMEDIATE)) {
                           // The error message names the binding and the single strategy it must
                           // use, BatchWaitStrategy.IMMEDIATE.
                           throw new IllegalArgumentException(String.format("'batchWaitStrategy' of consumer binding '%s' must set to '%s'", consumerBinding.getProperties().getBindingName(), BatchWaitStrategy.IMMEDIATE));
                       }
                   }
               }
           }
        };
    }

    /**
     * This bean and the next two delegate their rules to their own classes and take no constructor
     * arguments.
     */
    @Bean
    public ConfigurationValidation isRetryableConsumer() {
        return new IsRetryableConsumerConfigurationValidation();
    }

    @Bean
    public ConfigurationValidation areLegacyAndNewGenTransformsEnabled() {
        return new LegacyAndNewGenTransformsConfigurationValidation();
    }

    @Bean
    public ConfigurationValidation isLegacyTransformsConfigured() {
        return new LegacyTransformConfigurationValidation();
    }
}
