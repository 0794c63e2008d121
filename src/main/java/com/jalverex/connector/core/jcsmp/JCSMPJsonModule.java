/*
 * Converts between JSON and Solace SDT containers in both directions, and writes a few other JCSMP
 * types as plain JSON values, by registering Jackson handlers in one module. On reading, the
 * abstract type mappings send requests for SDTMap or SDTStream to the MapImpl and StreamImpl
 * deserializers. Those deserializers recurse through ctxt.readValue for nested objects and arrays,
 * so one JSON tree becomes nested SDT containers. On writing, the SDT serializers pass each entry
 * back to the provider, so nested maps, streams, ByteArray and Destination values reach the
 * matching serializer registered here.
 */
package com.jalverex.connector.core.jcsmp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;
import com.solacesystems.jcsmp.impl.sdt.StreamImpl;

import java.io.IOException;

public final class JCSMPJsonModule extends SimpleModule {

    public JCSMPJsonModule() {
        // Needed so the nested ctxt.readValue(p, SDTMap.class) and SDTStream.class calls below
        // resolve to a concrete type; Jackson cannot build the interfaces on its own.
        addAbstractTypeMapping(SDTMap.class, MapImpl.class);
        addAbstractTypeMapping(SDTStream.class, StreamImpl.class);

        // Deserializers are keyed on the concrete Impl classes, the targets of the mappings above,
        // while serializers are keyed on the interfaces so any implementation is written.
        addDeserializer(MapImpl.class, new SDTMapDeserializer(MapImpl.class));
        addDeserializer(StreamImpl.class, new SDTStreamDeserializer(StreamImpl.class));

        // Each serializer's handled type comes from its constructor argument, which is what
        // addSerializer uses to register it.
        addSerializer(new ByteArraySerializer(ByteArray.class));
        addSerializer(new DestinationSerializer(Destination.class));
        addSerializer(new ReplicationGroupMessageIdSerializer(ReplicationGroupMessageId.class));
        addSerializer(new SDTMapSerializer(SDTMap.class));
        addSerializer(new SDTStreamSerializer(SDTStream.class));
    }

    private static final class SDTMapDeserializer extends StdDeserializer<MapImpl> {

        private SDTMapDeserializer(Class<?> vc) {
            super(vc);
        }

        @SuppressWarnings("checkstyle:MultipleStringLiterals")
        @Override
        public MapImpl deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Precondition: the parser sits on START_OBJECT. Any other token goes to the context's
            // unexpected-token handling, which throws unless a problem handler supplies a value.
            if (p.currentToken() != JsonToken.START_OBJECT) {
                return (MapImpl) ctxt.handleUnexpectedToken(MapImpl.class, p);
            }

            // The map is built through the factory and cast to MapImpl at the end, so the factory
            // must return a MapImpl or the final cast fails.
            SDTMap map = JCSMPFactory.onlyInstance().createMap();
            // nextFieldName returns null on END_OBJECT, which ends the loop. An empty object {}
            // therefore yields an empty map.
            for (String fieldName = p.nextFieldName(); fieldName != null; fieldName = p.nextFieldName()) {
                JsonToken token = p.nextToken();
                // At end of input nextToken returns null. Mapping it to NOT_AVAILABLE avoids a
                // NullPointerException on id() and sends truncated input to the default branch.
                if (token == null) {
                    token = JsonToken.NOT_AVAILABLE;
                }

                try {
                    switch (token.id()) {
                        case JsonTokenId.ID_START_OBJECT:
                            // The recursive read consumes the nested object through its
                            // END_OBJECT, so the next nextFieldName continues with this map's
                            // fields.
                            map.putMap(fieldName, ctxt.readValue(p, SDTMap.class));
                            break;
                        case JsonTokenId.ID_START_ARRAY:
                            map.putStream(fieldName, ctxt.readValue(p, SDTStream.class));
                            break;
                        case JsonTokenId.ID_STRING:
                            map.putString(fieldName, p.getText());
                            break;
                        case JsonTokenId.ID_NUMBER_FLOAT:
                        case JsonTokenId.ID_NUMBER_INT:
                            // The parser's number type picks the SDT type. For example, 42 is INT
                            // and goes to putInteger, 3000000000 is LONG and goes to putLong, and
                            // 1.5 is normally DOUBLE. BIG_DECIMAL, and anything else not listed,
                            // is rejected.
                            switch (p.getNumberType()) {
                                case DOUBLE:
                                    map.putDouble(fieldName, p.getDoubleValue());
                                    break;
                                case FLOAT:
                                    map.putFloat(fieldName, p.getFloatValue());
                                    break;
                                case INT:
                                    map.putInteger(fieldName, p.getIntValue());
                                    break;
                                case LONG:
                                    map.putLong(fieldName, p.getLongValue());
                                    break;
                                case BIG_INTEGER:
                                    // BigInteger has no typed put, so it is stored as a generic
                                    // object. If SDT rejects it, the SDTException is caught below.
                                    map.putObject(fieldName, p.getBigIntegerValue());
                                    break;
                                default:
                                    return (MapImpl) ctxt.handleUnexpectedToken(
                                            MapImpl.class,
                                            token,
                                            p,
                                            "Expected double, float, int, or long numbers for SDTMap, but got %s",
                                            p.getNumberType());
                            }
                            break;
                        case JsonTokenId.ID_TRUE:
                            map.putBoolean(fieldName, true);
                            break;
                        case JsonTokenId.ID_FALSE:
                            map.putBoolean(fieldName, false);
                            break;
                        case JsonTokenId.ID_NULL:
                            // JSON null keeps the key, with a null value, instead of dropping the
                            // field.
                            map.putObject(fieldName, null);
                            break;
                        case JsonTokenId.ID_EMBEDDED_OBJECT:
                            // Embedded objects come only from parsers that produce them, such as
                            // binary formats or token buffers. Only byte[] is accepted, and it is
                            // stored as SDT bytes.
                            Object embedded = p.getEmbeddedObject();
                            if (byte[].class.equals(embedded.getClass())) {
                                map.putBytes(fieldName, (byte[]) embedded);
                            } else {
                                return (MapImpl) ctxt.handleUnexpectedToken(
                                        MapImpl.class,
                                        token,
                                        p,
                                        "Expected byte[] as embedded object type for SDTMap");
                            }
                            break;
                        default:
                            return (MapImpl) ctxt.handleUnexpectedToken(
                                    MapImpl.class,
                                    token,
                                    p,
                                    "Unexpected value token type for SDTMap");
                    }
                } catch (SDTException e) {
                    // SDT failures during a put are reported as an instantiation problem through
                    // the context, not thrown as a raw SDTException, and they abort the whole map.
                    return (MapImpl) ctxt.handleInstantiationProblem(MapImpl.class, null, e);
                }
            }
            return (MapImpl) map;
        }
    }

    private static final class SDTStreamDeserializer extends StdDeserializer<StreamImpl> {

        private SDTStreamDeserializer(Class<?> vc) {
            super(vc);
        }

        @SuppressWarnings("checkstyle:MultipleStringLiterals")
        @Override
        public StreamImpl deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Same precondition as the map reader, but the parser must sit on START_ARRAY.
            if (p.currentToken() != JsonToken.START_ARRAY) {
                return (StreamImpl) ctxt.handleUnexpectedToken(StreamImpl.class, p);
            }

            SDTStream sdtStream = JCSMPFactory.onlyInstance().createStream();
            // The loop runs until END_ARRAY. A null token is not END_ARRAY, so truncated input
            // reaches the default branch, which returns or throws instead of looping on null.
            for (JsonToken token = p.nextToken(); token != JsonToken.END_ARRAY; token = p.nextToken()) {
                if (token == null) {
                    token = JsonToken.NOT_AVAILABLE;
                }
                // Elements are written in array order, so the stream keeps JSON element positions.
                // Unlike the map reader, this method has no SDTException catch.
                switch (token.id()) {
                    case JsonTokenId.ID_START_OBJECT:
                        // The nested read consumes the whole object, leaving the parser on its
                        // END_OBJECT before the next nextToken.
                        sdtStream.writeMap(ctxt.readValue(p, SDTMap.class));
                        break;
                    case JsonTokenId.ID_START_ARRAY:
                        sdtStream.writeStream(ctxt.readValue(p, SDTStream.class));
                        break;
                    case JsonTokenId.ID_STRING:
                        sdtStream.writeString(p.getText());
                        break;
                    case JsonTokenId.ID_NUMBER_FLOAT:
                    case JsonTokenId.ID_NUMBER_INT:
                        // Number handling matches the map reader: INT, LONG, FLOAT and DOUBLE map
                        // to typed writes, BIG_INTEGER to writeObject, and others are rejected.
                        switch (p.getNumberType()) {
                            case DOUBLE:
                                sdtStream.writeDouble(p.getDoubleValue());
                                break;
                            case FLOAT:
                                sdtStream.writeFloat(p.getFloatValue());
                                break;
                            case INT:
                                sdtStream.writeInteger(p.getIntValue());
                                break;
                            case LONG:
                                sdtStream.writeLong(p.getLongValue());
                                break;
                            case BIG_INTEGER:
                                sdtStream.writeObject(p.getBigIntegerValue());
                                break;
                            default:
                                return (StreamImpl) ctxt.handleUnexpectedToken(
                                        StreamImpl.class,
                                        token,
                                        p,
                                        "Expected double, float, int, or long numbers for SDTStream, but got %s",
                                        p.getNumberType());
                        }
                        break;
                    case JsonTokenId.ID_TRUE:
                        sdtStream.writeBoolean(true);
                        break;
                    case JsonTokenId.ID_FALSE:
                        sdtStream.writeBoolean(false);
                        break;
                    case JsonTokenId.ID_NULL:
                        // JSON null becomes a null element, so the stream keeps the same length as
                        // the array.
                        sdtStream.writeObject(null);
                        break;
                    case JsonTokenId.ID_EMBEDDED_OBJECT:
                        Object embedded = p.getEmbeddedObject();
                        // As in the map reader, only a byte[] embedded value is accepted.
                        if (byte[].class.equals(embedded.getClass())) {
                            sdtStream.writeBytes((byte[]) embedded);
                        } else {
                            return (StreamImpl) ctxt.handleUnexpectedToken(
                                    StreamImpl.class,
                                    token,
                                    p,
                                    "Expected byte[] as embedded object type for SDTStream");
                        }
                        break;
                    default:
                        return (StreamImpl) ctxt.handleUnexpectedToken(
                                StreamImpl.class,
                                token,
                                p,
                                "Unexpected value token type for SDTStream");
                }
            }
            return (StreamImpl) sdtStream;
        }

    }

    private static final class ByteArraySerializer extends StdSerializer<ByteArray> {

        private ByteArraySerializer(Class<ByteArray> t) {
            super(t);
        }

        @Override
        public void serialize(ByteArray value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // The value is unwrapped to byte[] and written by Jackson's standard byte[] handling,
            // which in JSON text is a base64 string. Reading it back gives an SDT string, not
            // bytes.
            provider.defaultSerializeValue(value.asBytes(), gen);
        }
    }

    private static final class DestinationSerializer extends StdSerializer<Destination> {

        private DestinationSerializer(Class<Destination> t) {
            super(t);
        }

        @Override
        public void serialize(Destination value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Only the name is written. Whether the destination was a topic or a queue is lost.
            provider.defaultSerializeValue(value.getName(), gen);
        }
    }

    private static final class ReplicationGroupMessageIdSerializer
            extends StdSerializer<ReplicationGroupMessageId> {

        private ReplicationGroupMessageIdSerializer(Class<ReplicationGroupMessageId> t) {
            super(t);
        }

        @Override
        public void serialize(ReplicationGroupMessageId value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            // The id is written in its toString form, as a JSON string.
            provider.defaultSerializeValue(value.toString(), gen);
        }
    }

    private static final class SDTMapSerializer extends StdSerializer<SDTMap> {

        private SDTMapSerializer(Class<SDTMap> t) {
            super(t);
        }

        @Override
        public void serialize(SDTMap value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Entries are written in keySet order. defaultSerializeField sends nested values back
            // through the serializers in this module.
            gen.writeStartObject();
            for (String key : value.keySet()) {
                final Object entryValue;
                try {
                    entryValue = value.get(key);
                } catch (SDTException e) {
                    // get declares SDTException, but serialize may throw only IOException, so the
                    // error is wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                }
                provider.defaultSerializeField(key, entryValue, gen);
            }
            gen.writeEndObject();
        }
    }

    private static final class SDTStreamSerializer extends StdSerializer<SDTStream> {

        private SDTStreamSerializer(Class<SDTStream> t) {
            super(t);
        }

        @SuppressWarnings("checkstyle:MultipleStringLiterals")
        @Override
        public void serialize(SDTStream value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // An SDTStream is read through a cursor. Rewinding first makes sure earlier reads by
            // the caller do not cause elements to be skipped.
            value.rewind();
            try {
                gen.writeStartArray();
                while (value.hasRemaining()) {
                    Object elem;
                    try {
                        elem = value.read();
                    } catch (SDTException e) {
                        throw new RuntimeException(e);
                    }
                    // Each element is sent back to the provider, so nested maps and streams use
                    // the serializers above.
                    provider.defaultSerializeValue(elem, gen);
                }
                gen.writeEndArray();
            } finally {
                // The rewind runs in finally, so the caller always gets the stream back at its
                // start, even when writing fails partway.
                value.rewind();
            }
        }
    }

}
