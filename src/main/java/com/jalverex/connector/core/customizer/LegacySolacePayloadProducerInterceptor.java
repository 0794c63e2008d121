/*
 * Converts outbound payloads on Solace producer bindings into Solace structured types before
 * publishing: Map payloads become SDTMap and List payloads become SDTStream, while String, byte[]
 * and any other payload pass through unchanged. before first lets non-Solace bindings through,
 * then finds the binding's workflow and skips workflows whose transform is enabled. The payload
 * rewrite goes through the layout-aware handler, keyed by the binder type.
 */
package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.SimpleToSolaceBinderAwarePayloadMapper;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * Producer Binding Message Interceptor which transforms Map or List payloads to SDTMap or SDTStream that
 * Solace Publisher can handle.
 * <p>
 * This interceptor does NOT apply to workflows where the payload transformer is enabled.
 */
@Deprecated
public class LegacySolacePayloadProducerInterceptor implements ProducerBindingMessageInterceptor {
  private final MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler;
  private final WorkflowContext workflowContext;
  private final ConnectorProperties connectorProperties;

  public LegacySolacePayloadProducerInterceptor(MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler,
                                                WorkflowContext workflowContext,
                                                ConnectorProperties connectorProperties) {
    this.mutableMessageLayoutAwareHandler = mutableMessageLayoutAwareHandler;
    this.workflowContext = workflowContext;
    this.connectorProperties = connectorProperties;
  }

  @Override
  public Message<?> before(Message<?> message, Binding<?> producerBinding, MessageChannel producerChannel) {
    if (!producerBinding.getBinderType().equals("solace")) {
      return message;
    }

    // The binding name resolves to a workflow ID that keys the workflow properties map, so each
    // Solace producer binding reaching this point must belong to a configured workflow.
    String workflowId = workflowContext.getWorkflowIdForBinding(producerBinding.getBindingName());
    WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
    // With transform enabled, the transform function already targets SDTMap and SDTStream for
    // Solace output, so converting here as well would duplicate that work.
    if (workflowProperties.getTransform().isEnabled()) {
      return message;
    }

    // The binder type tells the handler which layout rules apply when it hands each payload and
    // header accessor to the lambda.
    return this.mutableMessageLayoutAwareHandler.mutate(message, producerBinding.getBinderType(), (payload, messageHeaderAccessor) -> {
      if (payload instanceof String || payload instanceof byte[]) {
        // Already in Solace-compatible format
        return payload;
      } else if (payload instanceof Map<?, ?>) {
        return SimpleToSolaceBinderAwarePayloadMapper.convertToSDTMap((Map<?, ?>) payload);
      } else if (payload instanceof List<?>) {
        return SimpleToSolaceBinderAwarePayloadMapper.convertToSDTStream((List<?>) payload);
      }
      // Any other payload type is passed through as-is for the publisher to handle.
      return payload;
    });
  }
}
