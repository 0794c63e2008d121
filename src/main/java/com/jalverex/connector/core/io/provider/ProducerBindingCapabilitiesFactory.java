package com.jalverex.connector.core.io.provider;

import org.springframework.cloud.stream.binder.ProducerProperties;

/**
 * Creates the capabilities of the producer bindings of one binder type.
 */
public interface ProducerBindingCapabilitiesFactory {
    /**
     * @return the binder type this factory serves
     */
    String getBinderType();

    /**
     * @param properties the producer properties of the binding
     * @return the capabilities of the binding
     */
    ProducerBindingCapabilities create(ProducerProperties properties);
}
