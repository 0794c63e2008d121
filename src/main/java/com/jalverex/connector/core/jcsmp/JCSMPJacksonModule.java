package com.jalverex.connector.core.jcsmp;

import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;
import com.solacesystems.jcsmp.impl.sdt.StreamImpl;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.JsonTokenId;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

/// The Jackson [SimpleModule] providing serialization and deserialisation
/// behaviour for JCSMP data types in their payloads.
///
/// [SDTMap] values are mapped to and from JSON objects and [SDTStream]
/// values to and from JSON arrays.
final class JCSMPJacksonModule extends SimpleModule {
    /// Creates the module and registers the JCSMP serializers and
    /// deserializers.
    JCSMPJacksonModule() {
        // Map abstract to concrete implementations.
        addAbstractTypeMapping(SDTMap.class, MapImpl.class);
        // The abstract mappings let readValue(p, SDTMap.class) and readValue(p, SDTStream.class)
        // resolve to the concrete classes. The deserializers below are registered only on those
        // concrete classes, so both registrations are needed.
        addAbstractTypeMapping(SDTStream.class, StreamImpl.class);

        // Deserializers for the concrete implementations.
        addDeserializer(MapImpl.class, new SDTMapDeserializer(MapImpl.class));
        addDeserializer(StreamImpl.class, new SDTStreamDeserializer(StreamImpl.class));

        // Serializers writing the JCSMP specific data types as flat standard
        // types.
        addSerializer(new ByteArraySerializer(ByteArray.class));
        // Serializers are keyed by the handled type. Jackson's simple serializer lookup also
        // matches implementing classes of the interface types SDTMap, SDTStream and Destination.
        addSerializer(new DestinationSerializer(Destination.class));
        addSerializer(new ReplicationGroupMessageIdSerializer(ReplicationGroupMessageId.class));
        addSerializer(new SDTMapSerializer(SDTMap.class));
        addSerializer(new SDTStreamSerializer(SDTStream.class));
    }

    /// Deserializer which provides special handling for [SDTMap].
    ///
    /// The [SDTMap] is read from a JSON object, with each field
    /// stored as a specially typed entry.
    private static final class SDTMapDeserializer extends StdDeserializer<MapImpl> {
        /// Private constructor only created by the module.
        private SDTMapDeserializer(Class<?> vc) {
            super(vc);
        }

        /// {@inheritDoc}
        @Override
        public MapImpl deserialize(JsonParser p, DeserializationContext ctxt) {
            // The current token must start a JSON object.
            if (p.currentToken() != JsonToken.START_OBJECT) {
                // Anything but a JSON object is passed to the context's unexpected-token handling,
                // which normally throws.
                return (MapImpl) ctxt.handleUnexpectedToken(MapImpl.class, p);
            }
            // The cast to MapImpl at the end assumes the factory returns that implementation.
            final var map = JCSMPFactory.onlyInstance().createMap();
            // Iterate through the fields until we don't have any remaining.
            for (String fieldName = p.nextName();
                 fieldName != null;
                 fieldName = p.nextName()) {
                // Moves from the field name to its value. nextName returns null at END_OBJECT,
                // which ends the loop.
                var token = p.nextToken();
                // A null token only signals end of input. Mapping it to NOT_AVAILABLE routes it to
                // the error branch instead of a NullPointerException on token.id().
                if (token == null) {
                    // This cannot occur within a JSON object.
                    token = JsonToken.NOT_AVAILABLE;
                }
                try {
                    switch (token.id()) {
                        case JsonTokenId.ID_START_OBJECT:
                            // Nested objects and arrays are read through the context, which uses
                            // the abstract mappings to reach these deserializers again.
                            map.putMap(fieldName, ctxt.readValue(p, SDTMap.class));
                            break;
                        case JsonTokenId.ID_START_ARRAY:
                            map.putStream(fieldName, ctxt.readValue(p, SDTStream.class));
                            break;
                        case JsonTokenId.ID_STRING:
                            map.putString(fieldName, p.getString());
                            break;
                        case JsonTokenId.ID_NUMBER_FLOAT:
                        case JsonTokenId.ID_NUMBER_INT:
                            // Keep the number type reported by the parser.
                            switch (p.getNumberType()) {
                                // There is no typed SDT put for BigInteger, so it is stored as a
                                // plain object. For example, 12345678901234567890 exceeds long and
                                // arrives here.
                                case BIG_INTEGER -> map.putObject(fieldName, p.getBigIntegerValue());
                                case DOUBLE -> map.putDouble(fieldName, p.getDoubleValue());
                                case FLOAT -> map.putFloat(fieldName, p.getFloatValue());
                                case INT -> map.putInteger(fieldName, p.getIntValue());
                                case LONG -> map.putLong(fieldName, p.getLongValue());
                                // Any other number type, such as BIG_DECIMAL, is rejected rather
                                // than narrowed.
                                default -> {
                                    return (MapImpl) ctxt.handleUnexpectedToken(
                                            ctxt.constructType(MapImpl.class),
                                            token,
                                            p,
                                            "Expected double, float, int, or long numbers for SDTMap, but got %s",
                                            p.getNumberType());
                                }
                            }
                            break;
                        case JsonTokenId.ID_TRUE:
                            map.putBoolean(fieldName, true);
                            break;
                        case JsonTokenId.ID_FALSE:
                            map.putBoolean(fieldName, false);
                            break;
                        case JsonTokenId.ID_NULL:
                            // JSON null keeps its key, stored with a null value.
                            map.putObject(fieldName, null);
                            break;
                        case JsonTokenId.ID_EMBEDDED_OBJECT:
                            var embedded = p.getEmbeddedObject();
                            // Only byte[] embedded values are accepted. A null embedded object
                            // would throw on getClass.
                            if (byte[].class.equals(embedded.getClass())) {
                                map.putBytes(fieldName, (byte[]) embedded);
                            } else {
                                return (MapImpl) ctxt.handleUnexpectedToken(
                                        ctxt.constructType(MapImpl.class),
                                        token,
                                        p,
                                        "Expected byte[] as embedded object type for SDTMap");
                            }
                            break;
                        case JsonTokenId.ID_NOT_AVAILABLE:
                            // This token type doesn't exist.
                        default:
                            // NOT_AVAILABLE deliberately falls through to the error branch.
                            return (MapImpl) ctxt.handleUnexpectedToken(
                                    ctxt.constructType(MapImpl.class),
                                    token,
                                    p,
                                    "Unexpected value token type for SDTMap");
                    }
                } catch (SDTException e) {
                    // SDTException from a put is reported as an instantiation problem of MapImpl.
                    return (MapImpl) ctxt.handleInstantiationProblem(MapImpl.class, null, e);
                }
            }
            return (MapImpl)map;
        }
    }

    /// Deserializer which provides special handling for [SDTStream].
    ///
    /// The [SDTStream] is read from a JSON array, with each element
    /// stored as a specially typed element.
    private static final class SDTStreamDeserializer extends StdDeserializer<StreamImpl> {
        /// Private constructor only created by the module.
        private SDTStreamDeserializer(Class<?> vc) {
            super(vc);
        }

        /// {@inheritDoc}
        @Override
        public StreamImpl deserialize(JsonParser p, DeserializationContext ctxt) {
            if (p.currentToken() != JsonToken.START_ARRAY) {
                return (StreamImpl) ctxt.handleUnexpectedToken(StreamImpl.class, p);
            }
            // Declared as SDTStream; the cast to StreamImpl at the end assumes the factory returns
            // that implementation.
            final SDTStream sdtStream = JCSMPFactory.onlyInstance().createStream();
            // Iterate through the elements until we don't have any remaining.
            for (var token = p.nextToken();
                 token != JsonToken.END_ARRAY;
                 token = p.nextToken()) {
                // End of input gives null. Mapping it to NOT_AVAILABLE ends in an error instead of
                // looping forever, because the loop only stops at END_ARRAY.
                if (token == null) {
                    // This cannot occur within a JSON array.
                    token = JsonToken.NOT_AVAILABLE;
                }
                switch (token.id()) {
                    case JsonTokenId.ID_START_OBJECT:
                        sdtStream.writeMap(ctxt.readValue(p, SDTMap.class));
                        break;
                    case JsonTokenId.ID_START_ARRAY:
                        sdtStream.writeStream(ctxt.readValue(p, SDTStream.class));
                        break;
                    case JsonTokenId.ID_STRING:
                        sdtStream.writeString(p.getString());
                        break;
                    case JsonTokenId.ID_NUMBER_FLOAT:
                    case JsonTokenId.ID_NUMBER_INT:
                        // Keep the number type reported by the parser.
                        switch (p.getNumberType()) {
                            // BigInteger has no typed SDT write and is stored as a plain object;
                            // other unlisted number types are rejected.
                            case BIG_INTEGER -> sdtStream.writeObject(p.getBigIntegerValue());
                            case DOUBLE -> sdtStream.writeDouble(p.getDoubleValue());
                            case FLOAT -> sdtStream.writeFloat(p.getFloatValue());
                            case INT -> sdtStream.writeInteger(p.getIntValue());
                            case LONG -> sdtStream.writeLong(p.getLongValue());
                            default -> {
                                return (StreamImpl) ctxt.handleUnexpectedToken(
                                        ctxt.constructType(StreamImpl.class),
                                        token,
                                        p,
                                        "Expected double, float, int, or long numbers for SDTStream, but got %s",
                                        p.getNumberType());
                            }
                        }
                        break;
                    case JsonTokenId.ID_TRUE:
                        sdtStream.writeBoolean(true);
                        break;
                    case JsonTokenId.ID_FALSE:
                        sdtStream.writeBoolean(false);
                        break;
                    case JsonTokenId.ID_NULL:
                        // JSON null is written as a null element, so element positions are
                        // preserved.
                        sdtStream.writeObject(null);
                        break;
                    case JsonTokenId.ID_EMBEDDED_OBJECT:
                        var embedded = p.getEmbeddedObject();
                        if (byte[].class.equals(embedded.getClass())) {
                            sdtStream.writeBytes((byte[]) embedded);
                        } else {
                            return (StreamImpl) ctxt.handleUnexpectedToken(
                                    ctxt.constructType(StreamImpl.class),
                                    token,
                                    p,
                                    "Expected byte[] as embedded object type for SDTStream");
                        }
                        break;
                    case JsonTokenId.ID_NOT_AVAILABLE:
                        // This token type doesn't exist.
                    default:
                        return (StreamImpl) ctxt.handleUnexpectedToken(
                                ctxt.constructType(StreamImpl.class),
                                token,
                                p,
                                "Unexpected value token type for SDTStream");
                }
            }
            return (StreamImpl)sdtStream;
        }
    }

    /// Serializer which provides special handling for [ByteArray].
    ///
    /// The [ByteArray] is emitted as a byte array.
    private static final class ByteArraySerializer extends StdSerializer<ByteArray> {
        /// Private constructor only created by the module.
        private ByteArraySerializer(Class<ByteArray> t) {
            super(t);
        }

        /// {@inheritDoc}
        @Override
        public void serialize(ByteArray value, JsonGenerator gen, SerializationContext ctxt) {
            // Written as byte[], which Jackson emits in JSON as a base64 string, so reading it
            // back gives a string rather than a ByteArray.
            ctxt.writeValue(gen, value.asBytes());
        }
    }

    /// Serializer which provides special handling for [Destination].
    ///
    /// The [Destination] is emitted as the name of the destination.
    private static final class DestinationSerializer extends StdSerializer<Destination> {
        /// Private constructor only created by the module.
        private DestinationSerializer(Class<Destination> t) {
            super(t);
        }

        /// {@inheritDoc}
        @Override
        public void serialize(Destination value, JsonGenerator gen, SerializationContext ctxt) {
            // Only the name is emitted; whether the destination was a topic or a queue is not
            // kept.
            ctxt.writeValue(gen, value.getName());
        }
    }

    /// Serializer which provides special handling for
    /// [ReplicationGroupMessageId].
    ///
    /// The [ReplicationGroupMessageId] is emitted as its string form.
    private static final class ReplicationGroupMessageIdSerializer extends StdSerializer<ReplicationGroupMessageId> {
        /// Private constructor only created by the module.
        private ReplicationGroupMessageIdSerializer(Class<ReplicationGroupMessageId> t) {
            super(t);
        }

        /// {@inheritDoc}
        @Override
        public void serialize(ReplicationGroupMessageId value, JsonGenerator gen, SerializationContext ctxt) {
            // Relies on the toString form of the message id.
            ctxt.writeValue(gen, value.toString());
        }
    }

    /// Serializer which provides special handling for [SDTMap].
    ///
    /// The [SDTMap] is emitted as a JSON object, with each field
    /// provided as a specially typed element.
    private static final class SDTMapSerializer extends StdSerializer<SDTMap> {
        /// Private constructor only created by the module.
        private SDTMapSerializer(Class<SDTMap> t) {
            super(t);
        }

        /// {@inheritDoc}
        @Override
        public void serialize(SDTMap value, JsonGenerator gen, SerializationContext ctxt) {
            gen.writeStartObject();
            // Field order follows the SDTMap's keySet order.
            for (final var key : value.keySet()) {
                final Object entryValue;
                try {
                    entryValue = value.get(key);
                } catch (SDTException e) {
                    // SDTException is checked, so it is wrapped as unchecked.
                    throw new RuntimeException(e);
                }
                gen.writeName(key);
                // Values go through the context, so nested SDT types, ByteArray and Destination
                // reach their own serializers.
                ctxt.writeValue(gen, entryValue);
            }
            gen.writeEndObject();
        }
    }


    /// Serializer which provides special handling for [SDTStream].
    ///
    /// The [SDTStream] is emitted as a JSON array, with each element
    /// provided as a specially typed element.
    private static final class SDTStreamSerializer extends StdSerializer<SDTStream> {
        /// Private constructor only created by the module.
        private SDTStreamSerializer(Class<SDTStream> t) {
            super(t);
        }

        /// {@inheritDoc}
        @Override
        public void serialize(SDTStream value, JsonGenerator gen, SerializationContext ctxt) {
            // Reading moves the cursor, so the stream is rewound first to emit every element.
            // Rewinding again in finally leaves it readable even if writing fails.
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
                    ctxt.writeValue(gen, elem);
                }
                gen.writeEndArray();
            } finally {
                value.rewind();
            }
        }
    }
}
