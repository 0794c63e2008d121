package com.jalverex.connector.core.io.provider;

import org.springframework.cloud.stream.binder.ConsumerProperties;

/**
 * Creates the capabilities of the consumer bindings of one binder type.
 */
public interface ConsumerBindingCapabilitiesFactory {
    /**
     * @return the binder type this factory serves
     */
    String getBinderType();

    /**
     * @param properties the consumer properties of the binding
     * @return the capabilities of the binding
     */
    ConsumerBindingCapabilities create(ConsumerProperties properties);
}
