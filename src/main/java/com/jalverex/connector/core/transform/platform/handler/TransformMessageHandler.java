package com.jalverex.connector.core.transform.platform.handler;

import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformIndexAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConstrainedReflectivePropertyAccessor;
import com.jalverex.connector.core.transform.platform.customizer.PayloadDataType;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.IndexAccessor;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * Transforms messages with the expressions of one {@link TransformProperties}.
 * <p>
 * The source payload is parsed according to the source content type, then the expressions are evaluated in
 * order against a restricted context whose {@code source} is the message (read-only) and whose {@code target}
 * starts as a copy of it ({@code target.payload} and {@code target.headers[...]} are writable). The target
 * payload is then written according to the target content type, narrowed to what the producer accepts and
 * converted to the output binder's own types. The incoming payload and headers are never changed.
 */
public final class TransformMessageHandler {
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final List<Expression> expressions;
    private final @Nullable ObjectMapper sourceMapper;
    private final @Nullable ObjectMapper targetMapper;
    private final MimeType targetContentType;
    private final ObjectMapper jsonMapper;
    private final Map<PayloadDataType, PayloadDataType> narrowing;
    private final Map<PayloadDataType, TypeDescriptor> sourceTypes;
    private final Map<PayloadDataType, TypeDescriptor> targetTypes;
    private final PropertyAccessor[] propertyAccessors;
    private final IndexAccessor[] indexAccessors;

    private TransformMessageHandler(TransformProperties properties, MimeTypeObjectMapperRegistry mapperRegistry,
            Map<PayloadDataType, PayloadDataType> narrowing, Map<PayloadDataType, TypeDescriptor> sourceTypes,
            Map<PayloadDataType, TypeDescriptor> targetTypes, PropertyAccessor[] propertyAccessors,
            IndexAccessor[] indexAccessors) {
        this.expressions = properties.getExpressions().stream()
                .map(e -> PARSER.parseExpression(
                        Objects.requireNonNull(e.getTransform(), "Transform expression is required")))
                .toList();
        this.sourceMapper = mapperFor(properties.getSourcePayload().getContentType(), mapperRegistry);
        this.targetContentType = properties.getTargetPayload().getContentType();
        this.targetMapper = mapperFor(targetContentType, mapperRegistry);
        this.jsonMapper = mapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON);
        this.narrowing = narrowing;
        this.sourceTypes = sourceTypes;
        this.targetTypes = targetTypes;
        this.propertyAccessors = propertyAccessors;
        this.indexAccessors = indexAccessors;
    }

    private static @Nullable ObjectMapper mapperFor(MimeType contentType, MimeTypeObjectMapperRegistry mapperRegistry) {
        return ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(contentType)
                ? null : mapperRegistry.getTargetObjectMapper(contentType);
    }

    /**
     * @param headers the incoming headers, left unchanged
     * @param payload the incoming payload, left unchanged
     * @return a new message whose headers stay mutable
     * @throws RuntimeException if parsing, an expression, writing or narrowing fails
     */
    public Message<Object> transform(MessageHeaders headers, Object payload) {
        final Object sourcePayload = readSource(payload);
        final Map<String, Object> sourceHeaders = headers;
        final MessageView target = new MessageView(copy(sourcePayload, false), copy(sourceHeaders, false), true);
        final EvaluationContext context = SimpleEvaluationContext.forPropertyAccessors(propertyAccessors)
                .withIndexAccessors(indexAccessors)
                .withRootObject(new Root(
                        new MessageView(copy(sourcePayload, true), copy(sourceHeaders, true), false), target))
                .build();
        for (Expression expression : expressions) {
            expression.getValue(context);
        }
        final MessageHeaderAccessor headerAccessor = new MessageHeaderAccessor();
        headerAccessor.copyHeaders(target.getHeaders());
        if (targetMapper != null) {
            headerAccessor.setContentType(targetContentType);
        }
        headerAccessor.setLeaveMutable(true);
        return MessageBuilder.createMessage(writeTarget(target.getPayload()), headerAccessor.getMessageHeaders());
    }

    private Object readSource(Object payload) {
        if (sourceMapper != null && payload instanceof String text) {
            return sourceMapper.readValue(text, Object.class);
        }
        if (sourceMapper != null && payload instanceof byte[] bytes) {
            return sourceMapper.readValue(bytes, Object.class);
        }
        // Binder types become a Map or List, so the target copy is writable
        final PayloadDataType type = classify(payload);
        if (type == PayloadDataType.OBJECT && !(payload instanceof Map)) {
            return jsonMapper.convertValue(payload, Map.class);
        }
        return type == PayloadDataType.ARRAY && !(payload instanceof List)
                ? jsonMapper.convertValue(payload, List.class) : payload;
    }

    private Object writeTarget(@Nullable Object payload) {
        Object result = Objects.requireNonNull(payload, "Transformed payload must not be null");
        if (targetMapper != null) {
            result = targetMapper.writeValueAsBytes(result);
        }
        PayloadDataType type = classify(result);
        if (type == null) {
            return result;
        }
        final PayloadDataType narrowed = narrowing.getOrDefault(type, type);
        if (narrowed != type) {
            result = switch (narrowed) {
                case STRING -> type == PayloadDataType.BINARY
                        ? new String((byte[]) result, StandardCharsets.UTF_8) : jsonMapper.writeValueAsString(result);
                case BINARY -> type == PayloadDataType.STRING
                        ? ((String) result).getBytes(StandardCharsets.UTF_8) : jsonMapper.writeValueAsBytes(result);
                case OBJECT, ARRAY -> throw new IllegalArgumentException(
                        "Cannot narrow a %s payload into %s".formatted(type, narrowed));
            };
            type = narrowed;
        }
        final TypeDescriptor binderType = targetTypes.get(type);
        return binderType == null || binderType.getObjectType().isInstance(result)
                ? result : jsonMapper.convertValue(result, binderType.getObjectType());
    }

    private @Nullable PayloadDataType classify(Object payload) {
        if (payload instanceof String) {
            return PayloadDataType.STRING;
        }
        if (payload instanceof byte[]) {
            return PayloadDataType.BINARY;
        }
        if (payload instanceof Map || isBinderType(PayloadDataType.OBJECT, payload)) {
            return PayloadDataType.OBJECT;
        }
        return payload instanceof Collection || isBinderType(PayloadDataType.ARRAY, payload)
                ? PayloadDataType.ARRAY : null;
    }

    private boolean isBinderType(PayloadDataType type, Object payload) {
        return Stream.of(sourceTypes.get(type), targetTypes.get(type))
                .anyMatch(t -> t != null && t.getObjectType().isInstance(payload));
    }

    /**
     * Deep copy of maps, lists and byte arrays, unmodifiable when read-only.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value, boolean readOnly) {
        if (value instanceof Map<?, ?> map) {
            final Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(k, copy(v, readOnly)));
            return (T) (readOnly ? Collections.unmodifiableMap(copy) : copy);
        }
        if (value instanceof List<?> list) {
            final List<Object> copy = new ArrayList<>();
            list.forEach(v -> copy.add(copy(v, readOnly)));
            return (T) (readOnly ? Collections.unmodifiableList(copy) : copy);
        }
        return value instanceof byte[] bytes ? (T) bytes.clone() : value;
    }

    /**
     * Root object of the evaluation context.
     */
    private record Root(MessageView source, MessageView target) {
    }

    /**
     * The source or target message seen by expressions.
     */
    private static final class MessageView {
        private @Nullable Object payload;
        private final Map<String, Object> headers;
        private final boolean writable;

        private MessageView(@Nullable Object payload, Map<String, Object> headers, boolean writable) {
            this.payload = payload;
            this.headers = headers;
            this.writable = writable;
        }

        @Nullable Object getPayload() {
            return payload;
        }

        Map<String, Object> getHeaders() {
            return headers;
        }
    }

    /**
     * Lets expressions assign {@code target.payload}.
     */
    private static final class TargetPayloadWriter implements PropertyAccessor {
        @Override
        public Class<?>[] getSpecificTargetClasses() {
            return new Class<?>[] {MessageView.class};
        }

        @Override
        public boolean canRead(EvaluationContext context, @Nullable Object target, String name) {
            return false;
        }

        @Override
        public TypedValue read(EvaluationContext context, @Nullable Object target, String name) throws AccessException {
            throw new AccessException("Cannot read property " + name);
        }

        @Override
        public boolean canWrite(EvaluationContext context, @Nullable Object target, String name) {
            return target instanceof MessageView view && view.writable && "payload".equals(name);
        }

        @Override
        public void write(EvaluationContext context, @Nullable Object target, String name, @Nullable Object newValue) {
            ((MessageView) Objects.requireNonNull(target)).payload = newValue;
        }
    }

    /**
     * Creates the transform handlers of message pipes.
     */
    public static final class Factory {
        private final MimeTypeObjectMapperRegistry mapperRegistry;
        private final PropertyAccessor[] propertyAccessors;
        private final IndexAccessor[] indexAccessors;

        /**
         * @param mapperRegistry            mappers of the source and target content types
         * @param propertyAccessorProviders further property accessors of the evaluation context
         * @param indexAccessorProviders    further index accessors of the evaluation context
         */
        public Factory(MimeTypeObjectMapperRegistry mapperRegistry,
                List<ConnectorTransformPropertyAccessorProvider> propertyAccessorProviders,
                List<ConnectorTransformIndexAccessorProvider> indexAccessorProviders) {
            this.mapperRegistry = mapperRegistry;
            final Stream<PropertyAccessor> ownAccessors = Stream.of(
                    new ConstrainedReflectivePropertyAccessor(Root.class, MessageView.class, "source", "target"),
                    new ConstrainedReflectivePropertyAccessor(MessageView.class, Object.class, "getPayload", "getHeaders"),
                    new TargetPayloadWriter());
            this.propertyAccessors = Stream.concat(ownAccessors, propertyAccessorProviders.stream()
                    .map(ConnectorTransformPropertyAccessorProvider::getPropertyAccessor))
                    .toArray(PropertyAccessor[]::new);
            this.indexAccessors = indexAccessorProviders.stream()
                    .map(ConnectorTransformIndexAccessorProvider::getIndexAccessor)
                    .toArray(IndexAccessor[]::new);
        }

        /**
         * @param properties  the enabled transform
         * @param narrowing   the payload data type the producer takes for each data type
         * @param sourceTypes the input binder's own types of payload data types, e.g. its map type for
         *                    {@link PayloadDataType#OBJECT}
         * @param targetTypes the output binder's own types the payload is converted into
         * @return the handler
         * @throws RuntimeException if an expression or content type is invalid
         */
        public TransformMessageHandler create(TransformProperties properties,
                Map<PayloadDataType, PayloadDataType> narrowing, Map<PayloadDataType, TypeDescriptor> sourceTypes,
                Map<PayloadDataType, TypeDescriptor> targetTypes) {
            return new TransformMessageHandler(properties, mapperRegistry, narrowing, sourceTypes, targetTypes,
                    propertyAccessors, indexAccessors);
        }
    }
}
