/*
 * Declares SDTMap as a message payload type, giving its Spring type descriptor and the single JSON
 * node kind, object, that maps to it.
 */
package com.jalverex.connector.core.jcsmp;

import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.jalverex.connector.core.transform.platform.customizer.MessageType;
import com.solacesystems.jcsmp.SDTMap;

import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;

public final class SDTMapMessageType implements MessageType {

    @Override
    public TypeDescriptor getType() {
        return TypeDescriptor.valueOf(SDTMap.class);
    }

    @Override
    public Set<JsonNodeType> getJsonNodeTypes() {
        // Only objects qualify, which matches SDTMapDeserializer needing START_OBJECT.
        return Set.of(JsonNodeType.OBJECT);
    }

}
