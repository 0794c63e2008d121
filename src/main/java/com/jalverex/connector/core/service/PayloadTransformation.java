/*
 * Replaces a message payload with the result of a configured SpEL expression, evaluated against a
 * message built from the payload and its headers. Expressions can call #isPayloadBytes and read
 * map entries as properties. At most one expression is accepted. An empty list returns the payload
 * unchanged, and a null result is rejected.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.TransformPayloadsProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

public class PayloadTransformation {
    private final EvaluationContext evaluationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(PayloadTransformation.class);

    public PayloadTransformation() {
        final StandardEvaluationContext standardEvaluationContext = new StandardEvaluationContext();

        try {
            // Registers the static method as the SpEL function #isPayloadBytes. If its name or
            // parameter type changes, every construction throws.
            standardEvaluationContext.registerFunction(
                    "isPayloadBytes",
                    RegisteredFunctions.class.getDeclaredMethod("isPayloadBytes", Object.class)
            );
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        standardEvaluationContext.addPropertyAccessor(new MapAccessor());

        this.evaluationContext = standardEvaluationContext;
    }

    public Object doSpelTranform(
            Object payload,
            MessageHeaders headers,
            List<TransformPayloadsProperties.PayloadTransformExpression> transformExpressions
    ) {
        // Checked before any evaluation, so two or more expressions fail at once. Zero expressions
        // skip the loop and return the original payload.
        if (transformExpressions.size() > 1) {
            throw new IllegalArgumentException("Invalid configuration: A single payload transformation is allowed under transform-payloads.expressions[]");
        }

        long timer = LOGGER.isTraceEnabled() ? System.nanoTime() : 0; // don't make a method call

        final Message<Object> sourceMessage = MessageBuilder.createMessage(payload, headers);

        Object transformedPayload = payload;

        for (TransformPayloadsProperties.PayloadTransformExpression transformExpression : transformExpressions) {
            LOGGER.debug("Payload-Transform: Incoming payload type [ {} ] and configured SpEL [ '{}' ]",
                    getPayloadType(payload), transformExpression.getTransform().getExpressionString());

            // Evaluated against the untouched source message rather than the previous result.
            transformedPayload = transformExpression.getTransform().getValue(this.evaluationContext, sourceMessage);

            // A null payload cannot be carried by a message, so it is reported here with the
            // expression text rather than failing later.
            if (transformedPayload == null) {
                throw new IllegalArgumentException(
                        String.format("Payload-Transform: the configured SpEL expression [ '%s' ] evaluates to 'null' which is not a valid message payload.",
                                transformExpression.getTransform().getExpressionString())
                );
            }

            LOGGER.debug("Payload-Transform: Transformed payload type [ {} ]", getPayloadType(transformedPayload));

        }

        LOGGER.atTrace()
                .setMessage("PayloadTransformation execution time [ {} ns ]")
                .addArgument(() -> System.nanoTime() - timer)
                .log();

        return transformedPayload;
    }

    private String getPayloadType(Object payload) {
        // byte[] is named explicitly because getClass().getName() would give the JVM descriptor
        // "[B".
        return payload instanceof byte[] ? "byte[]" : payload.getClass().getName();
    }

    /**
     * Must stay public and static so SpEL can invoke isPayloadBytes reflectively. The unused
     * warning is suppressed because nothing calls it directly.
     */
    public static class RegisteredFunctions {
        @SuppressWarnings("unused")
        public static boolean isPayloadBytes(Object obj) {
            return (obj instanceof byte[]);
        }
    }
}
