package com.jalverex.connector.core.function;

import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.meter.TransformationExecutionMeter;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.jalverex.connector.core.transform.platform.service.MessageTransformService;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import io.micrometer.core.instrument.Timer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

@AutoConfiguration
@EnableConfigurationProperties(ConnectorProperties.class)
public class TransformFunctions {
  private static final Logger LOGGER = LoggerFactory.getLogger(TransformFunctions.class);

  /**
   * Transform the inbound message to outbound message.
   * <p>
   * Transformation is skipped if it is disabled for the workflow. When Solace is the output binder, Map and List
   * payloads target SDTMap and SDTStream; when Solace is the input binder, SDTMap and SDTStream payloads target
   * Map and List.
   *
   * @param workflowContext                  workflow metadata used to resolve the input and output binder types
   * @param messageTransformService          transform handler (platform) to run the transformation DSL
   * @param mutableMessageLayoutAwareHandler message factory simplifying preserving input messages
   * @param connectorProperties              all connector's properties, including transform properties
   * @param transformationExecutionMeter     optional meter recording transformation execution time
   * @return message transformed per DSL
   */
  @Bean
  public Function<Message<?>, Message<?>> transform(WorkflowContext workflowContext, MessageTransformService messageTransformService, MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler, ConnectorProperties connectorProperties, @Nullable TransformationExecutionMeter transformationExecutionMeter) {
    // The static descriptor fields of this anonymous class are created once and shared by every
    // call.
    return new Function<>() {
      // Those TypeDescriptors can be cached as they are immutable
      private static final TypeDescriptor TYPE_DESCRIPTOR_MAP = TypeDescriptor.map(Map.class, TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(Object.class));
      private static final TypeDescriptor TYPE_DESCRIPTOR_LIST = TypeDescriptor.collection(List.class, TypeDescriptor.valueOf(Object.class));
      private static final TypeDescriptor TYPE_DESCRIPTOR_SDT_MAP = TypeDescriptor.valueOf(SDTMap.class);
      private static final TypeDescriptor TYPE_DESCRIPTOR_SDT_STREAM = TypeDescriptor.valueOf(SDTStream.class);

      @Override
      public Message<?> apply(Message<?> message) {
        String workflowId = message.getHeaders().get("solace_connector_workflowId", String.class);
        // A missing header fails here with IllegalArgumentException, before the workflow lookup.
        Assert.notNull(workflowId, "Workflow ID is required to transform message");

        WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        TransformProperties transformProperties = workflowProperties.getTransform();
        // With the transform disabled, Map and List payloads bound for Solace are left to
        // LegacySolacePayloadProducerInterceptor.
        if (!transformProperties.isEnabled()) {
          LOGGER.trace("Transformation is disabled for workflow {}, skipping...", workflowId);
          return message;
        }

        // Only the first input binder type is used. With several types, the set's iteration order
        // decides which one. An empty set throws NoSuchElementException.
        String inputBinderType = workflowContext.getInputBinderTypesForWorkflow(workflowId).iterator().next();

        // For non-batched messages, preserve the acknowledgmentCallback and workflow ID headers;
        // they are re-applied to the transformed message, overwriting any copied values
        Map<String, Object> preservedHeaders = null;
        // Headers are captured before the transform runs, so the original values survive whatever
        // it does to them.
        if (!mutableMessageLayoutAwareHandler.getBatchedMessageContextProvider(inputBinderType).isBatchedMessage(message)) {
          preservedHeaders = captureHeadersToPreserve(message);
        }

        // Only the first output binder type is used, on the same terms as the input binder type.
        String outputBinderType = workflowContext.getOutputBinderTypesForWorkflow(workflowId).iterator().next();
        boolean isSolaceInput = "solace".equals(inputBinderType);
        boolean isSolaceOutput = "solace".equals(outputBinderType);
        BiFunction<Object, MessageHeaderAccessor, Message<?>> messageHandlerFunction = (inPayload, messageHeaderAccessor) -> {
          // The target type is chosen for each payload. Null means no override.
          TypeDescriptor targetTypeDescriptor = getTypeDescriptorOverride(inPayload, isSolaceOutput, isSolaceInput);
          // Time is recorded only when a meter bean is present and the transform does more than
          // pass the payload through.
          if (transformationExecutionMeter != null && canRecordTime(transformProperties)) {
            Timer.Sample sample = Timer.start();
            try {
              var result = messageTransformService.transform(messageHeaderAccessor, inPayload, targetTypeDescriptor, transformProperties);
              sample.stop(transformationExecutionMeter.recordSuccess(workflowId));
              return result;
            } catch (Exception e) {
              // The failure time is recorded before the same exception is rethrown unchanged.
              sample.stop(transformationExecutionMeter.recordFailure(workflowId));
              throw e;
            }
          } else {
            return messageTransformService.transform(messageHeaderAccessor, inPayload, targetTypeDescriptor, transformProperties);
          }
        };

        Message<?> transformedMsg = mutableMessageLayoutAwareHandler.map(message, messageHandlerFunction);

        if (preservedHeaders != null) {
          // The headers are written into transformedMsg in place. This only reaches the returned
          // message if it still has a mutable header accessor; a freshly wrapping accessor would
          // leave it unchanged.
          reInjectPreservedHeaders(transformedMsg, preservedHeaders);
        }

        return transformedMsg;
      }

      private Map<String, Object> captureHeadersToPreserve(Message<?> message) {
        Map<String, Object> preservedHeaders = new HashMap<>();
        // acknowledgmentCallback is preserved only when it is present. The workflow ID is always
        // put, and it is non-null here because apply asserted it.
        Object acknowledgmentCallback = message.getHeaders().get("acknowledgmentCallback");
        if (acknowledgmentCallback != null) {
          preservedHeaders.put("acknowledgmentCallback", acknowledgmentCallback);
        }
        // Preserve the connector header
        preservedHeaders.put("solace_connector_workflowId", message.getHeaders().get("solace_connector_workflowId"));

        return preservedHeaders;
      }

      private void reInjectPreservedHeaders(Message<?> message, Map<String, Object> preservedHeaders) {
        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        for (var entry : preservedHeaders.entrySet()) {
          headerAccessor.setHeader(entry.getKey(), entry.getValue());
        }
      }

      // No expressions and both content types left unspecified means a pass-through transform, so
      // no time is recorded. A single expression, or one specified content type, is enough to
      // record time.
      private boolean canRecordTime(TransformProperties transformProperties) {
        if (!transformProperties.isEnabled()) {
          return false;
        }
        // We want to record time only if any of:
        // 1. Any of input/output content type is not MI unspecified
        // 2. There are any DSLs to execute
        return !transformProperties.getExpressions().isEmpty() || (!ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(transformProperties.getSourcePayload().getContentType()) || !ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(transformProperties.getTargetPayload().getContentType()));
      }

      @Nullable
      private TypeDescriptor getTypeDescriptorOverride(Object inPayload, boolean isSolaceOutput, boolean isSolaceInput) {
        // Output to Solace, source can be either any object or native Solace types
        if (isSolaceOutput) {
          // The Solace output check comes first. In a Solace-to-Solace workflow, an SDTMap
          // therefore stays an SDTMap. Plain and native forms target the same SDT type, so a
          // HashMap becomes an SDTMap.
          if (inPayload instanceof Map || inPayload instanceof SDTMap) {
            return TYPE_DESCRIPTOR_SDT_MAP;
          } else if (inPayload instanceof List || inPayload instanceof SDTStream) {
            return TYPE_DESCRIPTOR_SDT_STREAM;
          }
        } else if (isSolaceInput) {
          // Input from Solace, only native Solace types are overridden
          if (inPayload instanceof SDTMap) {
            // SDTMap becomes a Map of String to Object, and SDTStream becomes a List of Object.
            return TYPE_DESCRIPTOR_MAP;
          } else if (inPayload instanceof SDTStream) {
            return TYPE_DESCRIPTOR_LIST;
          }
        }

        // Payloads such as String or byte[] get no override.
        return null;
      }
    };
  }
}
