/*
 * Sets message headers from SpEL expressions, one expression per header name. All expressions are
 * evaluated against a message built from the payload and the headers as they were on entry, and
 * each result is written back into the given accessor. MapAccessor lets expressions read map
 * entries as properties.
 */
package com.jalverex.connector.core.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class HeaderTransformation {
    private final EvaluationContext evaluationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(HeaderTransformation.class);

    public HeaderTransformation() {
        final StandardEvaluationContext standardEvaluationContext = new StandardEvaluationContext();
        standardEvaluationContext.addPropertyAccessor(new MapAccessor());
        this.evaluationContext = standardEvaluationContext;
    }

    public void doSpelTranform(
            MessageHeaderAccessor headerAccessor,
            Object payload,
            Map<String, Expression> headerEnrichers
    ) {
        // When trace logging is off, the timer stays 0 and is never read, because the supplier
        // below is evaluated only if trace is enabled.
        long timer = LOGGER.isTraceEnabled() ? System.nanoTime() : 0; // don't make a method call

        // The snapshot is taken before the loop, so every expression sees the original headers. An
        // expression reading header a gets the old value even if a is reassigned earlier in the
        // loop.
        final Message<Object> sourceMessage = MessageBuilder.createMessage(payload, headerAccessor.toMessageHeaders());

        for (var headerEnricher : headerEnrichers.entrySet()) {
            // Headers are written in the map's iteration order. A result of null removes the
            // header, because MessageHeaderAccessor.setHeader treats a null value as removal.
            headerAccessor.setHeader(headerEnricher.getKey(), headerEnricher.getValue().getValue(this.evaluationContext, sourceMessage));
        }

        LOGGER.atTrace()
                .setMessage("HeaderTransformation execution time [ {} ns ]")
                .addArgument(() -> System.nanoTime() - timer)
                .log();
    }
}
