/*
 * Registers the connector's configuration checks as Spring beans and builds a
 * ConfigurationValidationService from them. Spring collects every bean of type
 * ConfigurationValidation in the context, including any declared outside this class, into the list
 * passed to the service's factory method. Two checks are inline lambdas. They inspect the consumer
 * and producer bindings and throw IllegalArgumentException on a bad combination. The remaining
 * checks are instances of separate validation classes, and one of them is registered only when the
 * legacy transform handler factories are absent.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.ConfigurationValidationService;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.validation.DMQProducerBindingIsSolaceValidation;
import com.jalverex.connector.core.validation.FrameworkErrorHandlingValidation;
import com.jalverex.connector.core.validation.IsRetryableConsumerConfigurationValidation;
import com.jalverex.connector.core.validation.LegacyAndNewGenTransformsConfigurationValidation;
import com.jalverex.connector.core.validation.LegacyTransformConfigurationValidation;
import com.jalverex.connector.core.validation.RequiresTransformEnabledConfigurationValidation;
import com.jalverex.connector.core.workflow.LegacyHeadersTransformMessageHandler;
import com.jalverex.connector.core.workflow.LegacyPayloadTransformMessageHandler;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.properties.SolaceProducerProperties;
import com.jalverex.spring.cloud.stream.binder.util.BatchWaitStrategy;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
final class ConfigurationValidationAutoConfiguration {
    @Bean
    ConfigurationValidationService getWorkflowConfigurationValidationService(BindingServiceProperties bindingServiceProperties,
                                                                             WorkflowContext workflowContext,
                                                                             ConnectorProperties connectorProperties,
                                                                             List<ConfigurationValidation> connectorConfigurationValidators) {
        // Spring fills connectorConfigurationValidators with every ConfigurationValidation bean,
        // so adding a check means declaring another such bean rather than editing this method.
        return new ConfigurationValidationService(
                bindingServiceProperties,
                workflowContext,
                connectorProperties,
                connectorConfigurationValidators
        );
    }

    @Bean
    ConfigurationValidation detectInvalidConcurrencyWithTransactedSolaceProducer() {
        // The lambda receives the consumer bindings, the workflow properties and the producer
        // bindings; this check ignores the workflow properties.
        return (consumerBindings, workflowProperties, producerBindings) -> {
            // Only the first consumer and producer bindings are checked
            var producerBinding = producerBindings.get(0);
            // Both lists need at least one entry, because get(0) on an empty list throws before
            // any check runs.
            var consumerBinding = consumerBindings.get(0);
            if (producerBinding.getBinderType().equals("solace")) {
                ProducerProperties producerBindingProperties = producerBinding.getProperties();
                if (producerBindingProperties instanceof ExtendedProducerProperties<?> producerProps) {
                    var solaceProducerProps = (SolaceProducerProperties) producerProps.getExtension();
                    // Example: a transacted Solace producer with consumer concurrency 2 throws
                    // here, and concurrency 1 passes. A non-transacted producer passes at any
                    // concurrency.
                    if (solaceProducerProps.isTransacted() && consumerBinding.getProperties().getConcurrency() > 1) {
                        throw new IllegalArgumentException("Consumer 'concurrency' cannot exceed 1 when Solace producer is transacted");
                    }
                }
            }
        };
    }

    @Bean
    ConfigurationValidation detectInvalidBatchWaitStrategyWithSolaceConsumer() {
        return (consumerBindings, workflowProperties, producerBindings) -> {
            // Unlike the check above, this one inspects every consumer binding, not only the
            // first.
            for (ConsumerBinding consumerBinding : consumerBindings) {
                if (consumerBinding.getBinderType().equals("solace")) {
                    ConsumerProperties consumerBindingProperties = consumerBinding.getProperties();
                    // Bindings that are not in batch mode, or whose properties are not extended,
                    // are skipped without error.
                    if (consumerBindingProperties instanceof ExtendedConsumerProperties<?> consumerProps && consumerProps.isBatchMode()) {
                        var extension = consumerProps.getExtension();
                        // Only an extension that is SolaceConsumerProperties is checked. Example:
                        // a batch-mode Solace consumer bound as 'input' with any strategy other
                        // than IMMEDIATE throws, and the message names 'input'.
                        if (extension instanceof SolaceConsumerProperties solaceConsumerProps
                                && !solaceConsumerProps.getBatchWaitStrategy().equals(BatchWaitStrategy.IMMEDIATE)) {
                            throw new IllegalArgumentException(String.format("'batchWaitStrategy' of consumer binding '%s' must set to '%s'", consumerBinding.getProperties().getBindingName(), BatchWaitStrategy.IMMEDIATE));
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
     * Unlike the other validations here, this one is constructed with the WorkflowContext, which
     * Spring injects.
     */
    @Bean
    DMQProducerBindingIsSolaceValidation dmqProducerBindingIsSolaceValidation(WorkflowContext workflowContext) {
        return new DMQProducerBindingIsSolaceValidation(workflowContext);
    }

    /**
     * Registered only when neither the {@link LegacyHeadersTransformMessageHandler} factory nor the
     * {@link LegacyPayloadTransformMessageHandler} factory is available.
     *
     * @return ConfigurationValidation
     */
    @Bean
    @ConditionalOnMissingBean({LegacyHeadersTransformMessageHandler.Factory.class, LegacyPayloadTransformMessageHandler.Factory.class})
    ConfigurationValidation requiresTransformEnabledValidation() {
        // When LegacyMessageTransformConfiguration is loaded, it defines both factories, so this
        // validation is not registered.
        return new RequiresTransformEnabledConfigurationValidation();
    }
}
