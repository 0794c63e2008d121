/*
 * Evaluates one configured SpEL expression against a message built from a payload and its headers,
 * and returns the result as the new payload. Instances come only from the nested Factory, which
 * delegates to the private static createIfNecessary. That method returns null when the blueprint's
 * transform feature is enabled or when no legacy expressions are configured. The constructor
 * builds one evaluation context and one expression, and every mapPayload call reuses both. The
 * class is marked for removal.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.properties.TransformPayloadsProperties;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.support.MapAccessor;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;

@Deprecated(since = "2.12.13", forRemoval = true)
final class LegacyPayloadTransformMessageHandler {

    /**
     * Built once in the constructor, with the isPayloadBytes function and a MapAccessor, and
     * shared by every mapPayload call.
     */
    private final EvaluationContext evaluationContext;
    /**
     * The only configured expression; its root object is the source Message, so it reads that
     * message's payload and headers.
     */
    private final Expression expression;
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyPayloadTransformMessageHandler.class);

    private LegacyPayloadTransformMessageHandler(List<TransformPayloadsProperties.PayloadTransformExpression> expressions) {
        // The empty check runs first so that expressions.get(0) below cannot fail, and the next
        // assertion rejects a list of two or more entries.
        Assert.notEmpty(expressions, "At least one payload transform expression is required");
        // there will only be a single transform in the list
        Assert.isTrue(expressions.size() == 1,
                "A single payload transformation is allowed under transform-payloads.expressions[]");

        // A null transform on the only entry stops construction with a NullPointerException.
        this.expression = Objects.requireNonNull(
                expressions.get(0).getTransform(),
                "Payload transform expression must not be null");

        final StandardEvaluationContext standardEvaluationContext = new StandardEvaluationContext();
        try {
            // Registered as a SpEL function, so an expression can call #isPayloadBytes(payload) to
            // test whether the payload is a byte array.
            standardEvaluationContext.registerFunction("isPayloadBytes",
                    RegisteredFunctions.class.getDeclaredMethod("isPayloadBytes", Object.class));
        } catch (NoSuchMethodException e) {
            // Raised if RegisteredFunctions no longer declares isPayloadBytes(Object);
            // construction then fails with an unchecked exception.
            throw new RuntimeException(e);
        }
        // to support SpEL expressions like "headers.foo"
        standardEvaluationContext.addPropertyAccessor(new MapAccessor());
        this.evaluationContext = standardEvaluationContext;
    }

    /**
     * Returns a possibly new payload object as a result of applying the legacy payload transform expression {@link #expression}
     * on the source {@link Message} composed from {@code payload} and {@code headers} provided to this method.
     * Callers should use the return value appropriately
     */
    Object mapPayload(final Object payload, MessageHeaders headers) {
        // The clock is read only at trace level, otherwise it holds 0. The trace log below checks
        // the same level before subtracting.
        final long timer = LOGGER.isTraceEnabled() ? System.nanoTime() : 0;

        // With the payload and headers wrapped as a Message, the expression resolves "payload" and
        // "headers" as properties of the root object. The MapAccessor then resolves keys inside
        // the headers map.
        final Message<Object> sourceMessage = MessageBuilder.createMessage(payload, headers);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Payload-Transform: Incoming payload type [ {} ] and configured SpEL [ '{}' ]",
                    getPayloadType(payload), expression.getExpressionString());
        }
        // The result can be any type. For example, the expression "payload" returns the incoming
        // object unchanged.
        final Object transformedPayload = expression.getValue(this.evaluationContext, sourceMessage);
        // A null result is rejected because it cannot be a message payload, and the error message
        // names the expression that produced it.
        if (transformedPayload == null) {
            throw new IllegalArgumentException("Payload-Transform: the configured SpEL expression [ '%s' ] evaluates to 'null' which is not a valid message payload."
                    .formatted(expression.getExpressionString()));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Payload-Transform: Transformed payload type [ {} ]",
                    getPayloadType(transformedPayload));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("legacy payload transformation execution time [ {} ns ]", System.nanoTime() - timer);
        }
        return transformedPayload;
    }

    /**
     * Used only in debug logs, so that byte arrays show as "byte[]" rather than the JVM's "[B".
     */
    private String getPayloadType(Object payload) {
        return payload instanceof byte[] ? "byte[]" : payload.getClass().getName();
    }

    /**
     * Holds static methods that the constructor exposes to SpEL through reflection. Being static,
     * they are called without an instance.
     */
    private static final class RegisteredFunctions {
        public static boolean isPayloadBytes(Object obj) {
            return obj instanceof byte[];
        }
    }

    private static @Nullable LegacyPayloadTransformMessageHandler createIfNecessary(
            final MessagePipeBlueprint blueprint
    ) {
        // When the transform feature is enabled it takes priority, and any legacy expressions are
        // ignored.
        if (blueprint.transformProperties().isEnabled()) {
            // transforms feature must be taking care of the desired mapping. Transform must be having priority
            LOGGER.trace("Message transforms is enabled for message pipe {}, skipping legacy payload transformation...", blueprint.id());
            return null;
        } else if (blueprint.legacyTransformPayloadsProperties().getExpressions().isEmpty()) {
            LOGGER.trace("No legacy payload transformation expressions configured for message pipe {}, skipping legacy payload transformation...", blueprint.id());
            return null;
        } else {
            LOGGER.trace("Creating legacy payload transformation handler for message pipe {}", blueprint.id());
            return new LegacyPayloadTransformMessageHandler(blueprint.legacyTransformPayloadsProperties().getExpressions());
        }
    }

    /**
     * Instance wrapper that MessagePipeFactory holds and calls once per pipe.
     */
    static final class Factory {
        @Nullable LegacyPayloadTransformMessageHandler createIfNecessary(final MessagePipeBlueprint blueprint) {
            return LegacyPayloadTransformMessageHandler.createIfNecessary(blueprint);
        }
    }

}
