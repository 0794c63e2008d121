package com.jalverex.connector.core.customizer;

import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;

/**
 * Acknowledgment Customizer that does basic implementation for {@code AsyncConsumer} to be nack if sending failed to
 * target output binding(s)
 * <p>
 * The simple {@link #doNack(AcknowledgmentCallback, Throwable)} requeues the message for Solace.
 *
 * @see AckUtils#requeue(AcknowledgmentCallback)
 */
public class SolaceAsyncConsumerAcknowledgmentCustomizer implements AsyncConsumerAcknowledgmentCustomizer {

  @Override
  public String binderType() {
    return "solace";
  }

  @Override
  public void doNack(AcknowledgmentCallback ackCallback, Throwable e) {
    // The exception is not inspected. Every failed send requeues the message rather than rejecting
    // it, so it is redelivered.
    AckUtils.requeue(ackCallback);
  }
}
