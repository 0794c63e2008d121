/*
 * Scans every consumer binding and logs a warning for each one whose max-attempts exceeds 1,
 * because with transforms a locally retried message may carry partially modified contents. It only
 * warns and never throws, so the configuration is always accepted.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IsRetryableConsumerConfigurationValidation implements ConfigurationValidation {

    private static final Logger LOGGER = LoggerFactory.getLogger(IsRetryableConsumerConfigurationValidation.class);

    @Override
    public void validateConfiguration(List<ConsumerBinding> consumerBindings,
                                      WorkflowProperties workflowProperties,
                                      List<ProducerBinding> producerBindings)
            throws IllegalArgumentException {
        // An empty consumer list logs nothing, and the workflow and producer arguments play no
        // part in the result.
        for (final var consumerBinding : consumerBindings) {
            // The test is strictly greater than 1: max-attempts of 1 passes silently, while 3 logs
            // one warning naming the binding and the value 3.
            if (consumerBinding.getProperties().getMaxAttempts() > 1) {
                LOGGER.warn("Detected consumer binding {} with max-attempts > 1, was {}. When using transforms"
                            + " with max-attempts, locally retried messages may contain partially modified contents,"
                            + " potentially causing unpredictable results.",
                            consumerBinding.getProperties().getBindingName(),
                            consumerBinding.getProperties().getMaxAttempts());
            }
        }
    }
}
