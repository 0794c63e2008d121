/*
 * Creates the publish-acknowledgment future for Solace producer bindings by attaching a fresh
 * CorrelationData to the outgoing message builder under solace_scst_confirmCorrelation.
 */
package com.jalverex.connector.core.customizer;

import com.jalverex.spring.cloud.stream.binder.util.CorrelationData;

import java.util.concurrent.CompletableFuture;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

public class SolacePublishAcknowledgmentProvider implements PublishAcknowledgmentProvider {

  @Override
  public String binderType() {
    return "solace";
  }

  @Override
  public CompletableFuture<?> createFuture(MessageBuilder<?> messageBuilder, Message<?> messageBeforeSend, boolean publishAckAsync) {
    // Create CorrelationData here itself as we are writing to MessageBuilder
    CorrelationData correlationData = new CorrelationData();
    messageBuilder.setHeader("solace_scst_confirmCorrelation", correlationData);
    // The same correlation-backed future is returned whether publishAckAsync is true or false, and
    // messageBeforeSend is not read.
    return correlationData.getFuture().completable();
  }
}
