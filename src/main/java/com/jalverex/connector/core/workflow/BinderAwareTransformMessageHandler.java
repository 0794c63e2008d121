/*
 * Wraps a delegate TransformMessageHandler so that it transforms a copy of the headers without the
 * "solace_connector_sourceMessageContext" header. If propagateRequiredHeaders is set, that header
 * is then put back on the result. The Factory's createIfNecessary returns null when transforms are
 * disabled. Otherwise it turns the producer's payload data type policy into a narrowing map, picks
 * source and target payload types by binder name, and asks the delegate factory for a handler.
 * When a meter is kept, handleMessage times each call and records it on a success or failure timer
 * that is created lazily and cached on the instance.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.meter.TransformationExecutionMeter;
import com.jalverex.connector.core.transform.platform.customizer.PayloadDataType;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import io.micrometer.core.instrument.Timer;

import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * Transforms message payload and headers with optional event recording.
 * This handler does not mutate the incoming message payload or headers to be compatible with producers of read-only data structures.
 */
final class BinderAwareTransformMessageHandler {
  private final String workflowId;
  private final boolean propagateRequiredHeaders;
  private final TransformMessageHandler delegateHandler;

  /**
   * Null either because none was supplied or because the constructor found nothing worth timing;
   * handleMessage uses this as its only switch between the timed and untimed paths.
   */
  private final @Nullable TransformationExecutionMeter transformationExecutionMeter;
  /**
   * Created on the first successful transform and reused afterwards, so the meter is asked for it
   * at most once per handler instance.
   */
  private @Nullable Timer successTimer;
  /**
   * Same lazy creation as successTimer, but triggered by the first failed transform.
   */
  private @Nullable Timer failureTimer;

  private static final Logger LOGGER = LoggerFactory.getLogger(
      BinderAwareTransformMessageHandler.class);
  /**
   * Only the "solace" binder has entries, mapping OBJECT payloads to SDTMap and ARRAY payloads to
   * SDTStream; createIfNecessary passes an empty map for any other input binder type.
   */
  private static final Map<String, Map<PayloadDataType, TypeDescriptor>> SOURCE_TYPES_BY_BINDER =
      Map.of("solace", Map.of(
          PayloadDataType.OBJECT, TypeDescriptor.valueOf(SDTMap.class),
          PayloadDataType.ARRAY, TypeDescriptor.valueOf(SDTStream.class)
      ));
  /**
   * Keyed by the output binder type, with the same content and the same empty-map fallback as the
   * source map.
   */
  private static final Map<String, Map<PayloadDataType, TypeDescriptor>> TARGET_TYPES_BY_BINDER =
      Map.of("solace", Map.of(
          PayloadDataType.OBJECT, TypeDescriptor.valueOf(SDTMap.class),
          PayloadDataType.ARRAY, TypeDescriptor.valueOf(SDTStream.class)
      ));

  private BinderAwareTransformMessageHandler(
      String workflowId,
      TransformProperties transformProperties,
      boolean propagateRequiredHeaders,
      TransformMessageHandler delegateHandler,
      @Nullable TransformationExecutionMeter transformationExecutionMeter) {
    Assert.hasLength(workflowId, "Workflow ID is required to transform message");
    // The handler is only meant for enabled transforms; createIfNecessary checks the same flag
    // before calling here.
    Assert.isTrue(transformProperties.isEnabled(), "Transform properties is disabled");
    this.workflowId = workflowId;
    this.propagateRequiredHeaders = propagateRequiredHeaders;
    this.delegateHandler = delegateHandler;
    // Timing is kept only when there is work to measure: at least one expression, or a source or
    // target content type other than the unspecified Solace MI type. For example, no expressions
    // and both content types equal to MIME_TYPE_SOLACE_MI_UNSPECIFIED gives false, so the meter is
    // dropped and handleMessage never touches a timer.
    var shouldRecordTime = !transformProperties.getExpressions().isEmpty()
        || !ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(transformProperties.getSourcePayload().getContentType())
        || !ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(transformProperties.getTargetPayload().getContentType());
    this.transformationExecutionMeter = shouldRecordTime ? transformationExecutionMeter : null;
  }

  /**
   * Transforms message payload and headers with optional event recording.
   * If event recording is enabled, it will record either success time or failure time.
   *
   * @param payload original payload object
   * @param headers original headers don't have to be mutable
   */
  Message<Object> handleMessage(Object payload, MessageHeaders headers) throws MessagingException {
    final Message<Object> transformedMessage;
    // The delegate sees headers without the source message context, while the caller's headers
    // stay as passed so the context can be read back from them below.
    final var transformableSourceHeaders = sanitizedMessageHeaders(headers);
    if (this.transformationExecutionMeter != null) {
      // The sample starts right before the delegate call, so the recorded time covers the
      // transform and the lazy timer lookup only.
      final var sample = Timer.start();
      try {
        transformedMessage = this.delegateHandler.transform(
            transformableSourceHeaders, payload);

        if (this.successTimer == null) {
          this.successTimer = this.transformationExecutionMeter.successTimer(
              this.workflowId);
        }
        sample.stop(this.successTimer);
      } catch (Exception e) {
        if (this.failureTimer == null) {
          this.failureTimer = this.transformationExecutionMeter.failureTimer(
              this.workflowId);
        }
        // The failure is recorded first and the same exception is then rethrown, so callers still
        // see the original error.
        sample.stop(this.failureTimer);
        throw e;
      }
    } else {
      transformedMessage = this.delegateHandler.transform(transformableSourceHeaders, payload);
    }

    // The context is taken from the original headers because the delegate never saw it.
    if (propagateRequiredHeaders) {
      reInjectPreservedHeaders(transformedMessage, headers);
    }

    return transformedMessage;
  }

  /**
   * Returns the input unchanged when the context header is absent; otherwise copies the headers
   * into a new accessor and removes the header from the copy, so read-only header maps are never
   * modified.
   */
  private MessageHeaders sanitizedMessageHeaders(MessageHeaders sourceHeaders) {
    // Don't send ACKs & other non jsonable headers to script
    if (sourceHeaders.containsKey("solace_connector_sourceMessageContext")) {
      final var headerAccessor = MessageHeaderAccessor.fromMessageHeaders(sourceHeaders);
      headerAccessor.removeHeaders("solace_connector_sourceMessageContext");
      return headerAccessor.getMessageHeaders();
    }
    return sourceHeaders;
  }

  /**
   * Sets the context header on the accessor obtained for the transformed message; nothing is set
   * when the source headers had no context.
   */
  private void reInjectPreservedHeaders(Message<?> target, MessageHeaders sourceHeaders) {
    final var headerAccessor = MessageHeaderAccessor.getMutableAccessor(target);
    final var messageContext = sourceHeaders.get("solace_connector_sourceMessageContext");
    if (messageContext != null) {
      headerAccessor.setHeader("solace_connector_sourceMessageContext", messageContext);
    }
  }

  /**
   * Converts the provider-side policy into a map between the transform platform's PayloadDataType
   * values, matching the two enums by constant name. Each provider value is resolved through the
   * policy, so a policy that resolves OBJECT to STRING yields the entry OBJECT to STRING. valueOf
   * throws IllegalArgumentException if a name has no counterpart.
   */
  private static Map<PayloadDataType, PayloadDataType> toNarrowingPolicy(
      PayloadDataTypePolicy producerPayloadDataTypePolicy) {
    final var narrowing = new EnumMap<PayloadDataType, PayloadDataType>(PayloadDataType.class);
    for (var source : com.jalverex.connector.core.io.provider.PayloadDataType.values()) {
      narrowing.put(PayloadDataType.valueOf(source.name()),
          PayloadDataType.valueOf(producerPayloadDataTypePolicy.resolve(source).name()));
    }
    return narrowing;
  }

  private static @Nullable BinderAwareTransformMessageHandler createIfNecessary(
      String messagePipeId,
      String workflowId,
      String inputBinderType,
      String outputBinderType,
      PayloadDataTypePolicy producerPayloadDataTypePolicy,
      TransformProperties transformProperties,
      boolean propagateRequiredHeaders,
      TransformMessageHandler.Factory transformMessageHandlerFactory,
      @Nullable TransformationExecutionMeter transformationExecutionMeter) {
    // A disabled pipe gets null, so callers must treat a missing handler as no transform.
    if (transformProperties.isEnabled()) {
      LOGGER.trace("Creating transform handler for message pipe: {}", messagePipeId);
      final var delegate = transformMessageHandlerFactory.create(transformProperties,
          toNarrowingPolicy(producerPayloadDataTypePolicy),
          SOURCE_TYPES_BY_BINDER.getOrDefault(inputBinderType, Map.of()),
          TARGET_TYPES_BY_BINDER.getOrDefault(outputBinderType, Map.of()));
      return new BinderAwareTransformMessageHandler(
          workflowId, transformProperties, propagateRequiredHeaders, delegate,
          transformationExecutionMeter);
    } else {
      LOGGER.trace("transform handler is disabled for message pipe {}, skipping message transformer", messagePipeId);
      return null;
    }
  }

  /**
   * Holds the shared delegate factory and optional meter so callers supply only the per-pipe
   * values.
   */
  final static class Factory {
    private final TransformMessageHandler.Factory transformMessageHandlerFactory;
    private final @Nullable TransformationExecutionMeter transformationExecutionMeter;

    Factory(
        TransformMessageHandler.Factory transformMessageHandlerFactory,
        @Nullable TransformationExecutionMeter transformationExecutionMeter) {
      this.transformMessageHandlerFactory = transformMessageHandlerFactory;
      this.transformationExecutionMeter = transformationExecutionMeter;
    }

    @Nullable
    BinderAwareTransformMessageHandler createIfNecessary(
        String messagePipeId,
        String workflowId,
        String inputBinderType,
        String outputBinderType,
        PayloadDataTypePolicy producerPayloadDataTypePolicy,
        TransformProperties transformProperties,
        boolean propagateRequiredHeaders) {
      return BinderAwareTransformMessageHandler.createIfNecessary(
          messagePipeId, workflowId, inputBinderType, outputBinderType,
          producerPayloadDataTypePolicy, transformProperties,
          propagateRequiredHeaders, transformMessageHandlerFactory,
          transformationExecutionMeter);
    }
  }
}
