/*
 * Provides the sendAndResolveAck consumer, which publishes each incoming message to the first
 * output binding of its workflow and then resolves its acknowledgment from the publish outcome.
 * The workflow comes from the solace_connector_workflowId header. Before sending, the AckResolver
 * enriches a builder copy of the message with a publish-ack callback and returns a future; after
 * sending, resolveAck receives that future, the sent message and the number of messages it stands
 * for.
 */
package com.jalverex.connector.core.function;

import com.jalverex.connector.core.config.MessageAckConfig;
import com.jalverex.connector.core.config.MeterAutoConfiguration;
import com.jalverex.connector.core.config.WorkflowConfig;
import com.jalverex.connector.core.customizer.BatchedMessageContextProvider;
import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.AckResolver;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

@AutoConfiguration
@Import({
  WorkflowConfig.class,
  MeterAutoConfiguration.class,
  MessageAckConfig.class,
})
public class ResolveAckFunctions {
  private static final Logger log = LoggerFactory.getLogger(ResolveAckFunctions.class);

  @Bean
  public Consumer<Message<?>> sendAndResolveAck(ConnectorProperties connectorProperties, WorkflowContext workflowContext, AckResolver ackResolverService,
                                                MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler,
                                                PublishAckCounter publishAckCounter, StreamBridge streamBridge) {
    return msg -> {
      WorkflowProperties workflowProperties = connectorProperties.getWorkflows()
          .get(msg.getHeaders().get("solace_connector_workflowId", String.class));

      // Only the first output binding is used; further output bindings of the workflow get nothing
      // from this consumer.
      String outputBinding = workflowProperties.getOutputBindings().get(0);
      String binder = workflowContext.getBinderTypeForBinding(outputBinding);
      var messageBuilder = MessageBuilder.fromMessage(msg);

      // Capture the number of messages in the batch, as seen by the input binder type
      BatchedMessageContextProvider inputMessageContextProvider = mutableMessageLayoutAwareHandler.getBatchedMessageContextProvider(workflowContext.getBinderTypeForBinding(workflowProperties.getInputBindings().get(0)));
      // The count uses the input binder's batching view because the incoming message still has the
      // input binder's layout; for example a batch carrying three payloads gives 3, an unbatched
      // message gives 1.
      int numActualMessages = inputMessageContextProvider.isBatchedMessage(msg) ? inputMessageContextProvider.getBatchedPayloads(msg).size() : 1;

      // This must run before the builder is built, so any headers it sets end up on the sent
      // message.
      var publishAckFuture = ackResolverService.enrichMessageWithPublishAckCallback(messageBuilder, msg, binder, outputBinding, numActualMessages, workflowProperties.getAcknowledgment().isPublishAsync(), publishAckCounter);

      var outputMsg = messageBuilder.build();
      try {
        streamBridge.send(outputBinding, outputMsg);
      } catch (Throwable t) {
        // Any send failure, including Errors, is wrapped as MessagingException and leaves
        // resolveAck uncalled for that message.
        throw new MessagingException("failed to send message to binding " + outputBinding, t);
      }
      log.trace("Message with ID {} is sent to {} through workflow {}", StaticMessageHeaderAccessor.getId(outputMsg), binder, outputBinding);

      // The same numActualMessages used for enrichment is passed here so both steps account for
      // the same batch size.
      ackResolverService.resolveAck(publishAckFuture, outputMsg, binder, numActualMessages, workflowProperties);
    };
  }
}
