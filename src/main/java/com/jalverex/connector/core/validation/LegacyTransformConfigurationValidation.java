/*
 * Logs deprecation warnings for a workflow's transform settings and never throws. It logs one
 * warning when the transform feature is disabled and one more for each non-empty transform-headers
 * or transform-payloads expression list. The three checks are independent, so one configuration
 * yields zero to three warnings.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LegacyTransformConfigurationValidation implements ConfigurationValidation {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTransformConfigurationValidation.class);

    @Override
    public void validateConfiguration(List<ConsumerBinding> consumerBindings,
                                      WorkflowProperties workflowProperties,
                                      List<ProducerBinding> producerBindings)
            throws IllegalArgumentException {
        // This flag is checked alone, so a disabled transform warns even when no legacy
        // expressions are configured.
        if (!workflowProperties.getTransform().isEnabled()) {
            LOGGER.warn("Deprecated: \"Message Transforms\"  (solace.connector.workflows.<workflowIdx>.transform.*)"
                        + " will always be enabled in a future version of this Micro-Integration."
                        + " Please set solace.connector.workflows.<workflowIdx>.transform.enabled=true and"
                        + " migrate any existing \"User-Configured Payload Transforms\" and"
                        + " \"User-Configured Header Transforms\" to \"Message Transforms\".");
        }

        // Any non-empty header expression list warns regardless of the transform flag; for
        // example, transform disabled with both lists non-empty gives three warnings.
        if (!workflowProperties.getTransformHeaders().getExpressions().isEmpty()) {
            LOGGER.warn("Deprecated: \"User-Configured Header Transforms\""
                        + " (solace.connector.workflows.<workflowIdx>.transform-headers.*)"
                        + " will be removed in a future version of this Micro-Integration."
                        + " Please migrate to \"Message Transform\""
                        + " (solace.connector.workflows.<workflowIdx>.transform.*).");
        }

        // Payload expressions are checked the same way as the header expressions, each producing
        // its own warning.
        if (!workflowProperties.getTransformPayloads().getExpressions().isEmpty()) {
            LOGGER.warn("Deprecated: \"User-Configured Payload Transforms\""
                        + " (solace.connector.workflows.<workflowIdx>.transform-payloads.*)"
                        + " will be removed in a future version of this Micro-Integration."
                        + " Please migrate to \"Message Transform\""
                        + " (solace.connector.workflows.<workflowIdx>.transform.*).");
        }
    }
}
