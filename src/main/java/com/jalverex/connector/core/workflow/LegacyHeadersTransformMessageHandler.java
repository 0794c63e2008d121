/*
 * Sets message headers from configured SpEL expressions, each evaluated against a message made of
 * the payload and the headers as they were on entry. createIfNecessary returns a handler only when
 * message transforms are disabled and the legacy header properties hold at least one expression.
 * This keeps this path and the newer transform handler from both running for a pipe. Callers pass
 * a mutable header accessor and find the new values in it after mutateHeaders returns.
 */
package com.jalverex.connector.core.workflow;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.support.MapAccessor;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * Transforms message headers based on SpEL expressions and message payload.
 *
 * @deprecated this handler is a legacy means of transforming headers
 */
@Deprecated(since = "2.12.13", forRemoval = true)
final class LegacyHeadersTransformMessageHandler {
  /**
   * Maps a header name to its expression; each entry writes one header.
   */
  private final Map<String, Expression> expressions;
  private final EvaluationContext evaluationContext;

  private static final Logger LOGGER = LoggerFactory.getLogger(
      LegacyHeadersTransformMessageHandler.class);

  private LegacyHeadersTransformMessageHandler(Map<String, Expression> expressions) {
    Assert.notEmpty(expressions, "At least one header transform expression is required");
    this.expressions = expressions;
    var standardEvaluationContext = new StandardEvaluationContext();
    // MapAccessor lets expressions read Map entries as properties, for example payload.key when
    // the payload is a Map.
    standardEvaluationContext.addPropertyAccessor(new MapAccessor());
    this.evaluationContext = standardEvaluationContext;
  }

  /**
   * Mutates message headers based on SpEL expressions and message payload.
   *
   * @param headerAccessor header accessor
   * @param payload        message payload
   */
  void mutateHeaders(MessageHeaderAccessor headerAccessor, Object payload) {
    // Zero when tracing is off; the elapsed time is only computed and logged when tracing is on.
    final var timer = LOGGER.isTraceEnabled() ? System.nanoTime() : 0;

    // The snapshot is taken once before the loop, so every expression sees the headers as they
    // were on entry, not values written by earlier entries.
    final var sourceMessage = MessageBuilder.createMessage(payload, headerAccessor.toMessageHeaders());
    for (var headerEnricher : this.expressions.entrySet()) {
      // A null result is passed to setHeader, which in MessageHeaderAccessor removes that header.
      headerAccessor.setHeader(headerEnricher.getKey(),
          headerEnricher.getValue().getValue(this.evaluationContext, sourceMessage));
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("legacy header transformation execution time [ {} ns ]", System.nanoTime() - timer);
    }
  }

  private static @Nullable LegacyHeadersTransformMessageHandler createIfNecessary(MessagePipeBlueprint blueprint) {
    // Enabled transforms take precedence, so the legacy header path is skipped entirely.
    if (blueprint.transformProperties().isEnabled()) {
      LOGGER.trace("Message transforms is enabled for message pipe {}, skipping legacy header transformation...",
          blueprint.id());
      return null;
    }

    // An empty expression map also gives null, which keeps the constructor's notEmpty assertion
    // from being reached.
    if (blueprint.legacyTransformHeadersProperties().getExpressions().isEmpty()) {
      LOGGER.trace("No legacy header transformation expressions configured for message pipe {}, skipping legacy header transformation...",
          blueprint.id());
      return null;
    }

    LOGGER.trace("Creating legacy header transformation handler for message pipe {}", blueprint.id());
    return new LegacyHeadersTransformMessageHandler(blueprint.legacyTransformHeadersProperties().getExpressions());
  }

  final static class Factory {
    @Nullable
    LegacyHeadersTransformMessageHandler createIfNecessary(MessagePipeBlueprint blueprint) {
      return LegacyHeadersTransformMessageHandler.createIfNecessary(blueprint);
    }
  }
}
