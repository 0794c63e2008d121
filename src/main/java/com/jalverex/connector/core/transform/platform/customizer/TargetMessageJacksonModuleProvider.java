package com.jalverex.connector.core.transform.platform.customizer;

import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;

import tools.jackson.databind.JacksonModule;

/**
 * Bean type that registers a Jackson module for binder-specific payload and header types with the mappers of
 * the transform platform.
 */
public interface TargetMessageJacksonModuleProvider {
    /**
     * @return the module to register
     */
    JacksonModule getModule();

    /**
     * @return the types the module serializes
     */
    Set<TypeDescriptor> getSerializableClasses();

    /**
     * @return the conversions the module supports
     */
    Set<ConvertibleTypePair> getConvertibleTypes();
}
