// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp.impl.sdt;

import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapImpl implements SDTMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Returns the value as stored (byte[] as ByteArray); a value of another type is refused. */
    static Object toStored(Object value) {
        if (value instanceof byte[] bytes) {
            return new ByteArray(bytes);
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Character
                || value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof BigInteger || value instanceof ByteArray
                || value instanceof SDTMap || value instanceof SDTStream || value instanceof Destination) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported SDT value type: " + value.getClass().getName());
    }

    @Override
    public Set<String> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public void putObject(String key, Object value) throws SDTException {
        try {
            values.put(key, toStored(value));
        } catch (IllegalArgumentException e) {
            throw new SDTException(e.getMessage());
        }
    }

    @Override
    public void putMap(String key, SDTMap value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putStream(String key, SDTStream value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putString(String key, String value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putDouble(String key, Double value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putFloat(String key, Float value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putInteger(String key, Integer value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putLong(String key, Long value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putBoolean(String key, Boolean value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public void putBytes(String key, byte[] value) throws SDTException {
        putObject(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
