package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.logging.logback.LoggingLevelConfigurer;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.validation.RequiresTransformEnabledConfigurationValidation;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;

/**
 * Auto-configures everything that's conditional on the presence of the {@code solaceCloud} Spring Profile. The beans
 * declared here are only in effect when the Spring {@link Profile} {@code solaceCloud} is active. They cover
 * configuration validation and logging level configuration.
 */
@AutoConfiguration
@Profile("solaceCloud")
final class SolaceCloudAutoConfiguration {

    /**
     * Provides a validation of the configuration to ensure that transformations are enabled.
     *
     * @return The config validator
     */
    @Bean
    ConfigurationValidation solaceCloudRequiresTransformEnabledValidation() {
        return new RequiresTransformEnabledConfigurationValidation();
    }

    /**
     * Provides a validation of the configuration to ensure that the comma does not appear in any destination of the
     * consumer or producer bindings.
     *
     * @return The config validator
     */
    @Bean
    ConfigurationValidation noCommaWithinDestinationValidation() {
        // This is an anonymous validator rather than a named class, so it exists only as this
        // bean.
        return new ConfigurationValidation() {
            @Override
            public void validateConfiguration(
                    List<ConsumerBinding> consumerBindings,
                    WorkflowProperties workflowProperties,
                    List<ProducerBinding> producerBindings
            ) throws IllegalArgumentException {
                // Consumer bindings are checked before producer bindings, and the first
                // destination containing a comma throws and ends the check. Empty binding lists
                // always pass.
                consumerBindings.forEach(consumerBinding -> validateDestination(consumerBinding.getDestination()));
                producerBindings.forEach(producerBinding -> validateDestination(producerBinding.getDestination()));
            }

            // A null destination is accepted, because only a non-null value can hold a comma. For
            // example, "a,b" is rejected while "a;b" and null pass.
            private void validateDestination(@Nullable String destination) {
                if (destination != null && destination.contains(",")) {
                    throw new IllegalArgumentException("Destination cannot contain ','");
                }
            }
        };
    }

    /**
     * Provides the logging configuration.
     *
     * @param loggingSystem Used to control logging levels
     * @return The configuration for logging levels
     */
    @Bean
    LoggingLevelConfigurer loggingLevelConfig(LoggingSystem loggingSystem) {
        return new LoggingLevelConfigurer(loggingSystem);
    }

}
