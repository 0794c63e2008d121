/*
 * Builds consumer and producer property objects for a named binding from the binding service's
 * configuration. Each method copies the configured bean properties into a new plain instance. When
 * an extension is supplied, it copies that instance again into an extended one that wraps the
 * extension. It then sets the binding name on the returned object.
 */
package com.jalverex.connector.core.support;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.BeanUtils;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;

public final class BindingPropertiesUtils {

    private BindingPropertiesUtils() {
    }

    public static ConsumerProperties createConsumerProperties(String bindingName, @Nullable Object extension, BindingServiceProperties bindingServiceProperties) {
        ConsumerProperties originalConsumerProperties = bindingServiceProperties.getConsumerProperties(bindingName);

        ConsumerProperties copiedProperties = new ConsumerProperties();
        BeanUtils.copyProperties(originalConsumerProperties, copiedProperties);

        // With a non-null extension the result carries both the common settings and the extension;
        // with null, the plain ConsumerProperties copy is returned.
        if (extension != null) {
            ExtendedConsumerProperties<?> extendedConsumerProperties = new ExtendedConsumerProperties<>(extension);
            BeanUtils.copyProperties(copiedProperties, extendedConsumerProperties);

            copiedProperties = extendedConsumerProperties;
        }

        // Done last, on the object actually returned, so an extended instance gets the name rather
        // than the discarded plain copy.
        copiedProperties.populateBindingName(bindingName);
        return copiedProperties;
    }

    public static ProducerProperties createProducerProperties(String bindingName, @Nullable Object extension, BindingServiceProperties bindingServiceProperties) {
        ProducerProperties originalProducerProperties = bindingServiceProperties.getProducerProperties(bindingName);

        ProducerProperties copiedProperties = new ProducerProperties();
        BeanUtils.copyProperties(originalProducerProperties, copiedProperties);

        // Same two-step copy as the consumer path, producing ExtendedProducerProperties.
        if (extension != null) {
            ExtendedProducerProperties<?> extendedProducerProperties = new ExtendedProducerProperties<>(extension);
            BeanUtils.copyProperties(copiedProperties, extendedProducerProperties);

            copiedProperties = extendedProducerProperties;
        }

        copiedProperties.populateBindingName(bindingName);
        return copiedProperties;
    }
}
