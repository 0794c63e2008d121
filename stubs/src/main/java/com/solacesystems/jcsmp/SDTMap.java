// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

import java.util.Set;

/**
 * Typed map of named values, kept in insertion order. Accepted values: null, strings, booleans,
 * characters, numbers (boxed primitives and {@link java.math.BigInteger}), bytes (read back as
 * {@link com.solacesystems.common.util.ByteArray}), nested maps and streams, destinations.
 */
public interface SDTMap {
    Set<String> keySet();

    /** @return the value, or null for a missing key */
    Object get(String key) throws SDTException;

    void putMap(String key, SDTMap value) throws SDTException;

    void putStream(String key, SDTStream value) throws SDTException;

    void putString(String key, String value) throws SDTException;

    void putDouble(String key, Double value) throws SDTException;

    void putFloat(String key, Float value) throws SDTException;

    void putInteger(String key, Integer value) throws SDTException;

    void putLong(String key, Long value) throws SDTException;

    void putBoolean(String key, Boolean value) throws SDTException;

    void putBytes(String key, byte[] value) throws SDTException;

    /** @throws SDTException if the value is of a type the map cannot hold */
    void putObject(String key, Object value) throws SDTException;
}
