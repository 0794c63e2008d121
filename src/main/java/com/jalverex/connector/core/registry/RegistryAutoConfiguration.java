/*
 * Registers both registries as beans, passing each of them every bean of the relevant types from
 * the context.
 */
package com.jalverex.connector.core.registry;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import java.util.List;
import java.util.Set;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
final class RegistryAutoConfiguration {
    /**
     * Spring gathers all BatchMessageFormat beans into the set; two that share a binder type make
     * the registry's toMap throw IllegalStateException at startup.
     */
    @Bean
    BatchMessageFormatRegistry batchMessageFormatRegistry(Set<BatchMessageFormat> batchMessageFormats) {
        return new BatchMessageFormatRegistry(batchMessageFormats);
    }

    @Bean
    BindingCapabilitiesRegistry bindingCapabilitiesRegistry(
            BindingServiceProperties bindingServiceProperties,
            List<ConsumerBindingCapabilitiesFactory> consumerBindingCapabilitiesFactories,
            List<ProducerBindingCapabilitiesFactory> producerBindingCapabilitiesFactories) {
        return new BindingCapabilitiesRegistry(
                bindingServiceProperties,
                consumerBindingCapabilitiesFactories,
                producerBindingCapabilitiesFactories);
    }
}
