/*
 * Registers JCSMP types with the transformation platform's Jackson support. getModule supplies the
 * module that handles them, getSerializableClasses lists the five JCSMP types that module covers,
 * and getConvertibleTypes pairs each of those types with a plain Java form it can be converted to.
 * SDTStream is the one type with two targets: a collection of objects and an object array.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;
import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;

import tools.jackson.databind.JacksonModule;

/**
 * Provides Jackson serialization support for JCSMP types.
 *
 * @see ConvertibleTypePair
 */
final class JCSMPTargetMessageJacksonModuleProvider implements TargetMessageJacksonModuleProvider {
    @Override
    public JacksonModule getModule() {
        // A new module instance is built on every call; the provider itself keeps no state.
        return new JCSMPJacksonModule();
    }

    @Override
    public Set<TypeDescriptor> getSerializableClasses() {
        // Set.of returns an immutable set and throws IllegalArgumentException on duplicate
        // elements, so listing the same descriptor twice would fail when this method is called.
        return Set.of(
                TypeDescriptor.valueOf(ByteArray.class),
                TypeDescriptor.valueOf(Destination.class),
                TypeDescriptor.valueOf(ReplicationGroupMessageId.class),
                TypeDescriptor.valueOf(SDTMap.class),
                TypeDescriptor.valueOf(SDTStream.class)
        );
    }

    @Override
    public Set<ConvertibleTypePair> getConvertibleTypes() {
        // In each pair the first descriptor is the JCSMP type and the second is its Java form.
        // TypeDescriptor.array is declared nullable and returns null only for a null element type,
        // so the requireNonNull wrappers satisfy the package's null checks and never throw here.
        return Set.of(
                new ConvertibleTypePair(
                        TypeDescriptor.valueOf(ByteArray.class),
                        Objects.requireNonNull(TypeDescriptor.array(TypeDescriptor.valueOf(byte.class)))),
                new ConvertibleTypePair(TypeDescriptor.valueOf(Destination.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(ReplicationGroupMessageId.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(
                        TypeDescriptor.valueOf(SDTMap.class),
                        TypeDescriptor.map(Map.class, TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(Object.class))),
                new ConvertibleTypePair(
                        TypeDescriptor.valueOf(SDTStream.class),
                        TypeDescriptor.collection(Collection.class, TypeDescriptor.valueOf(Object.class))),
                new ConvertibleTypePair(
                        TypeDescriptor.valueOf(SDTStream.class),
                        Objects.requireNonNull(TypeDescriptor.array(TypeDescriptor.valueOf(Object.class))))
        );
    }
}
