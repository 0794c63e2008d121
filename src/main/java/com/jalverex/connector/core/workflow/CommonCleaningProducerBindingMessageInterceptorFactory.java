/*
 * Supplies the producer-side interceptor that rebuilds outgoing messages with headers carrying no
 * generated id or timestamp. For each producer binding it finds the owning workflow and checks
 * whether any of that workflow's input bindings consumes in batch mode. If so, the interceptor
 * applies the same cleaning to every per-message header map held by the binder's batch format.
 * Otherwise it cleans the single message's headers.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.registry.BatchMessageFormatRegistry;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.core.PriorityOrdered;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

final class CommonCleaningProducerBindingMessageInterceptorFactory
    implements ProducerBindingMessageInterceptorFactory, PriorityOrdered {
  private final MicroIntegrationTopology topology;
  private final BatchMessageFormatRegistry batchMessageFormatRegistry;
  private final ConnectorProperties connectorProperties;
  private final BindingServiceProperties bindingServiceProperties;

  CommonCleaningProducerBindingMessageInterceptorFactory(
      MicroIntegrationTopology topology,
      BatchMessageFormatRegistry batchMessageFormatRegistry,
      ConnectorProperties connectorProperties,
      BindingServiceProperties bindingServiceProperties) {
    this.topology = topology;
    this.batchMessageFormatRegistry = batchMessageFormatRegistry;
    this.connectorProperties = connectorProperties;
    this.bindingServiceProperties = bindingServiceProperties;
  }

  @Override
  public ProducerBindingMessageInterceptor createIfNecessary(
      String binderType, ProducerProperties producerProperties) {
    // The binding name leads to the workflow id, and that workflow's input bindings decide whether
    // the output is treated as batched.
    final var workflowId = topology.binding(producerProperties.getBindingName()).workflowId();
    var workflowProperties = connectorProperties.getWorkflows().get(workflowId);

    var isBatched = workflowProperties.getInputBindings().stream().anyMatch(
        b -> bindingServiceProperties.getBindings().get(b).getConsumer().isBatchMode()
    );

    // The batch format is looked up by the producer's binder type, so the binder decides how
    // per-message headers are stored on a batched message.
    if (isBatched) {
      return new BatchInterceptor(
          batchMessageFormatRegistry.getFormat(binderType)
      );
    }

    return new Interceptor();
  }

  /**
   * Always throws UnsupportedOperationException, so no order is ever read from this factory.
   */
  @Override
  public int getOrder() {
    throw new UnsupportedOperationException("Not expected to be provided as a bean");
  }

  private static final class Interceptor implements ProducerBindingMessageInterceptor {
    @Override
    public Message<?> before(Message<?> message) {
      // Only the headers are rebuilt; the payload object is passed through as is.
      return MessageBuilder.createMessage(
          message.getPayload(), new NoDefaultsMessageHeaders(message.getHeaders()));
    }
  }

  private static final class BatchInterceptor implements ProducerBindingMessageInterceptor {
    private final BatchMessageFormat batchMessageFormat;

    private BatchInterceptor(BatchMessageFormat batchMessageFormat) {
      this.batchMessageFormat = batchMessageFormat;
    }

    @Override
    public Message<?> before(Message<?> message) {
      // Each per-message header map of the batch is rebuilt without id or timestamp and collected
      // into an unmodifiable list.
      final List<Map<String, Object>> transformedBatchHeaders =
          this.batchMessageFormat.getBatchHeaders(message).stream()
              .map(NoDefaultsMessageHeaders::new)
              .collect(Collectors.toUnmodifiableList());

      final var accessor = MessageHeaderAccessor.getMutableAccessor(message);
      // The cleaned list is written back through the batch format into the accessor, whose headers
      // then become the outgoing message's headers.
      this.batchMessageFormat.setBatchHeaders(accessor, transformedBatchHeaders);
      return MessageBuilder.createMessage(message.getPayload(), accessor.getMessageHeaders());
    }
  }

  private static final class NoDefaultsMessageHeaders extends MessageHeaders {
    NoDefaultsMessageHeaders(@Nullable Map<String, Object> headers) {
      // In Spring's MessageHeaders, ID_VALUE_NONE leaves out the id header and a negative
      // timestamp leaves out the timestamp header, so only the given entries remain; a null map
      // yields empty headers.
      super(headers, ID_VALUE_NONE, -1L);
    }
  }
}
