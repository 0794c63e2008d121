/*
 * Fails validation unless the workflow's transform feature is enabled; the bindings are not
 * inspected.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

import org.springframework.util.Assert;

final class RequiresTransformEnabledConfigurationValidation implements ConfigurationValidation {

    @Override
    public void validateConfiguration(List<ConsumerBinding> consumerBindings,
                                      WorkflowProperties workflowProperties,
                                      List<ProducerBinding> producerBindings)
            throws IllegalArgumentException {
        // Assert.isTrue throws IllegalArgumentException with this message when the flag is false,
        // which matches the declared throws clause.
        Assert.isTrue(workflowProperties.getTransform().isEnabled(), "Transform must be enabled");
    }
}
