/*
 * Turns Solace structured-data payloads into plain Java values, leaving other payloads as they
 * are. A top-level SDTMap becomes a HashMap and an SDTStream becomes an ArrayList. Each element is
 * flattened: nested maps, lists and SDT containers become JSON strings, Destinations become their
 * names, and ByteArray becomes byte[]. Strings, byte arrays and any other payload type are
 * returned unchanged.
 */
package com.jalverex.connector.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.connector.core.function.MapPayloadsFunctions;
import com.jalverex.connector.core.jcsmp.JCSMPJsonModule;
import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public abstract class SimpleFromSolaceBinderAwarePayloadMapper implements MapPayloadsFunctions.BinderAwarePayloadMapper {

    /**
     * Shared by all instances. JCSMPJsonModule is registered so SDT containers nested inside
     * values can be serialized to JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JCSMPJsonModule());

    @Override
    public Object mapping(Object payload) {
        // Is cloning required?
        if (payload instanceof String || payload instanceof byte[]) {
            // cloning unnecessary
            return payload;
        } else if (payload instanceof SDTMap) {
            final SDTMap sdtMap = (SDTMap) payload;

            // Cloning a map
            final Map<String, Object> map = new HashMap<>();

            for (String key : sdtMap.keySet()) {
                try {
                    // SDTException is checked, so it is rethrown unchecked to keep mapping's
                    // signature. One bad key aborts the whole map.
                    map.put(key, normalizeAndFlatten(sdtMap.get(key)));
                } catch (SDTException e) {
                    throw new RuntimeException(e);
                }
            }

            return map;
        } else if (payload instanceof SDTStream) {
            SDTStream sdtStream = (SDTStream) payload;

            // Cloning a list
            final List<Object> list = new ArrayList<>();

            // Rewinding first makes the read start at the beginning even if the stream was partly
            // consumed. Rewinding again in finally leaves it readable from the start by later
            // consumers, even after a failed read.
            sdtStream.rewind();

            try {
                while (sdtStream.hasRemaining()) {
                    try {
                        list.add(normalizeAndFlatten(sdtStream.read()));
                    } catch (SDTException e) {
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                sdtStream.rewind();
            }

            return list;
        } else {
            // cloning unnecessary
            return payload;
        }
    }

    /**
     * Keeps the result one level deep. A nested map or list becomes a String holding its JSON,
     * rather than a Java container. Values of any other type are returned unchanged.
     */
    private Object normalizeAndFlatten(Object value) {
        try {
            if (value instanceof SDTMap || value instanceof SDTStream || value instanceof Map || value instanceof List) {
                // serialize it all as json
                return OBJECT_MAPPER.writeValueAsString(value);
            } else if (value instanceof Destination) {
                return ((Destination) value).getName();
            } else if (value instanceof ByteArray) {
                return ((ByteArray) value).asBytes();
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        return value;
    }
}
