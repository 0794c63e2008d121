package com.jalverex.connector.core.transform.platform.customizer;

import org.springframework.core.convert.TypeDescriptor;

/**
 * A type that a Jackson module of a {@link TargetMessageJacksonModuleProvider} converts into another type.
 *
 * @param source the binder-specific type
 * @param target the standard type it is converted into
 */
public record ConvertibleTypePair(TypeDescriptor source, TypeDescriptor target) {
}
