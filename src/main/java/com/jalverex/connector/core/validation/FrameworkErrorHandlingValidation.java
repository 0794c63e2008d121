/*
 * Rejects a workflow that turns on framework retry or the dead message queue while its transform
 * flag is off.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

final class FrameworkErrorHandlingValidation implements ConfigurationValidation {
    @Override
    public void validateConfiguration(List<ConsumerBinding> consumerBindings, WorkflowProperties workflowProperties,
                                      List<ProducerBinding> producerBindings) throws IllegalArgumentException {
        boolean isRetryEnabled = workflowProperties.getRetry().isEnabled();
        boolean isDmqEnabled = workflowProperties.getDeadMessageQueue().isEnabled();
        boolean isTransformEnabled = workflowProperties.getTransform().isEnabled();

        // With neither retry nor the dead message queue enabled there is nothing to check.
        if (!isRetryEnabled && !isDmqEnabled) {
            return;
        }

        // E.g. retry on, DMQ off and transform on returns here; the same settings with transform
        // off reach the throw.
        if (isTransformEnabled) {
            return;
        }

        throw new IllegalArgumentException("Configuration error: legacy transform feature cannot be used together " +
                "with framework retry or error handling.");
    }
}
