package com.jalverex.connector.core.jcsmp;

import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A class for transforming Java and JCSMP types to JCSMP types
 *
 * @deprecated Legacy transform type mapping.
 */
@Deprecated(since = "3.0.0", forRemoval = true)
public final class LegacyTransformTypeMappingUtils {
    private LegacyTransformTypeMappingUtils() {}

    /**
     * Maps some common Java types to SDT types.
     * <ul>
     *     <li>String → String</li>
     *     <li>byte[] → byte[]</li>
     *     <li>Map&lt;?, ?&gt; → {@link SDTMap}</li>
     *     <li>{@link List} → {@link SDTStream}</li>
     * </ul>
     * Unrecognized types will be returned as-is.
     *
     * @param payload the payload
     * @return mapped object. See above items for supported types.
     */
    public static Object mapToSolace(Object payload) {
        // Strings and byte arrays are already native payloads and pass through. Null and any other
        // unmatched type also come back unchanged.
        if (payload instanceof String || payload instanceof byte[]) {
            return payload;
        } else if (payload instanceof Map<?,?> map) {
            return convertToSDTMap(map);
        } else if (payload instanceof List<?> list) {
            // Only List is converted. Other collections such as Set are returned as-is, even
            // though convertToSDTStream accepts any Collection.
            return convertToSDTStream(list);
        } else {
            return payload;
        }
    }

    private static SDTMap convertToSDTMap(Map<?, ?> map) {
        var sdtMap = JCSMPFactory.onlyInstance().createMap();
        // A non-String key, including null, aborts the whole conversion with
        // IllegalArgumentException, and the partly filled SDTMap is discarded.
        for (var entry : map.entrySet()) {
            if (entry.getKey() instanceof String key) {
                try {
                    // Nested maps and lists convert recursively, so the SDT tree mirrors the Java
                    // structure at any depth.
                    if (map.get(key) instanceof Map<?, ?> nestedMap) {
                        sdtMap.putMap(key, convertToSDTMap(nestedMap));
                    } else if (map.get(key) instanceof List<?> nestedList) {
                        sdtMap.putStream(key, convertToSDTStream(nestedList));
                    } else {
                        sdtMap.putObject(key, entry.getValue());
                    }
                } catch (SDTException e) {
                    // SDTException is checked; wrapping it keeps mapToSolace free of a throws
                    // clause.
                    throw new RuntimeException(e);
                }
            } else {
                throw new IllegalArgumentException("Map keys must be strings");
            }
        }
        return sdtMap;
    }

    private static SDTStream convertToSDTStream(Collection<?> list) {
        var sdtStream = JCSMPFactory.onlyInstance().createStream();
        // Items are written in the collection's iteration order. A nested map with non-String keys
        // still fails here with IllegalArgumentException.
        for (var item : list) {
            if (item instanceof Map<?, ?> nestedMap) {
                sdtStream.writeMap(convertToSDTMap(nestedMap));
            } else if (item instanceof List<?> nestedList) {
                sdtStream.writeStream(convertToSDTStream(nestedList));
            } else {
                sdtStream.writeObject(item);
            }
        }
        return sdtStream;
    }
}
