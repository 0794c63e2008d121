/*
 * Rejects a workflow whose transform feature is enabled while it also holds transform-headers or
 * transform-payloads expressions, by throwing IllegalArgumentException; every other combination
 * passes.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

final class LegacyAndNewGenTransformsConfigurationValidation implements ConfigurationValidation {

    @Override
    public void validateConfiguration(List<ConsumerBinding> consumerBindings,
                                      WorkflowProperties workflowProperties,
                                      List<ProducerBinding> producerBindings)
            throws IllegalArgumentException {
        // When transform is disabled, any number of legacy expressions is allowed here.
        if (!workflowProperties.getTransform().isEnabled()) {
            return;
        }
        // Both expression lists must be empty to pass, so a single expression in either list is
        // enough to reach the throw.
        if (workflowProperties.getTransformHeaders().getExpressions().isEmpty()
            && workflowProperties.getTransformPayloads().getExpressions().isEmpty()) {
            return;
        }

        // Enabled: mixing legacy and modern means bad things can happen. Fail enabling.
        throw new IllegalArgumentException("Configuration error: transform feature cannot be used"
                                           + " together with transform-payloads or transform-headers");
    }
}
