/*
 * Serves as a binding's direct input channel and attaches to each message a SourceMessageContext
 * holding the message as it arrived and its acknowledgment callback. send wraps the incoming
 * message in an EnvelopeMessage that remembers the original. doSend reads the original back,
 * stores the context under "solace_connector_sourceMessageContext" and removes the acknowledgment
 * callback header before dispatching. If sending fails and a failure pipe channel was set, the
 * original message goes there instead. The first exception is rethrown only when that route also
 * fails or declines.
 */
package com.jalverex.connector.core.workflow;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.messaging.DirectWithAttributesChannel;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

final class InputProxyMessageChannel extends DirectWithAttributesChannel {
  private static final Logger LOGGER = LoggerFactory.getLogger(InputProxyMessageChannel.class);

  /**
   * Can be set at most once; while null, failures are rethrown unchanged.
   */
  private @Nullable MessageChannel failurePipeRoutingChannel;

  @Override
  public boolean send(Message<?> messageArg, long timeout) {
    try {
      // The envelope passes through the channel's interceptors before doSend, which is how doSend
      // can recover the original message.
      return super.send(new EnvelopeMessage<>(messageArg), timeout);
    } catch (Exception e) {
      final var reroutingChannel = this.failurePipeRoutingChannel;
      if (reroutingChannel != null) {
        LOGGER.trace("Sending message from {} to failure pipe channel {} due to failure",
            getComponentName(), reroutingChannel, e);
        try {
          // The unwrapped original message is rerouted, not the envelope; a false return falls
          // through to rethrowing the first exception.
          if (reroutingChannel.send(messageArg)) {
            LOGGER.debug(
                "Successfully routed failed message from {} to failure pipe channel {}",
                getComponentName(), reroutingChannel
            );
            return true;
          }
        } catch (Exception failurePipeException) {
          LOGGER.warn("Failed to send message to failure pipe channel {} for binding {}",
              reroutingChannel, getComponentName(), failurePipeException);
          // Attaching the failure pipe error to the first exception keeps both causes in the one
          // rethrown exception.
          e.addSuppressed(failurePipeException);
        }
      }
      throw e;
    }
  }

  @Override
  protected boolean doSend(Message<?> message, long timeout) {
    // Every message reaching here is expected to be an EnvelopeMessage; an interceptor that
    // replaces the message must use the two-argument EnvelopeMessage constructor to keep the
    // original.
    @SuppressWarnings("unchecked") final var envelopeMessage = (EnvelopeMessage<Object>) message;

    final var headerAccessor = MessageHeaderAccessor.fromMessageHeaders(envelopeMessage.getHeaders());
    headerAccessor.setHeader("solace_connector_sourceMessageContext", new SourceMessageContext(
        envelopeMessage.originalMessage,
        StaticMessageHeaderAccessor.getAcknowledgmentCallback(envelopeMessage)));
    // The callback now lives only inside the context, so downstream code finds it there.
    headerAccessor.removeHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK);
    final var messageToSend = new GenericMessage<>(
        envelopeMessage.getPayload(), headerAccessor.getMessageHeaders());
    return super.doSend(messageToSend, timeout);
  }

  void setFailurePipeRoutingChannel(
      MessageChannel failurePipeRoutingChannel) {
    Assert.notNull(failurePipeRoutingChannel, "failurePipeRoutingChannel cannot be null");
    Assert.isNull(this.failurePipeRoutingChannel, "failurePipeRoutingChannel cannot be set again");
    this.failurePipeRoutingChannel = failurePipeRoutingChannel;
  }

  /**
   * The sibling gets the same name and interceptors but no failure pipe channel, which has to be
   * set on it separately.
   */
  InputProxyMessageChannel createParitySibling(String componentName) {
    final var sibling = new InputProxyMessageChannel();
    sibling.setComponentName(componentName);
    sibling.setBeanName(componentName);
    getInterceptors().forEach(sibling::addInterceptor);
    return sibling;
  }

  @Override
  public void setDatatypes(Class<?>... datatypes) {
    // Only an empty list passes, so the base channel is never given datatypes to check.
    Assert.isTrue(datatypes.length == 0, "Setting datatypes on InputProxyMessageChannel is not supported");
    super.setDatatypes(datatypes);
  }

  @Override
  public void setMessageConverter(MessageConverter messageConverter) {
    // Always throws; no converter can be set on this channel.
    throw new IllegalArgumentException("Setting messageConverter on InputProxyMessageChannel is not supported");
  }

  @Override
  public void setShouldTrack(boolean shouldTrack) {
    // Only false passes, so message tracking stays off.
    Assert.isTrue(!shouldTrack, "Setting shouldTrack=true on InputProxyMessageChannel is not supported");
    super.setShouldTrack(shouldTrack);
  }

  /**
   * Carries the payload and headers of a message together with the message it came from; the
   * original is transient, so it is left out when the envelope is serialized.
   */
  static final class EnvelopeMessage<T> extends GenericMessage<T> {
    // During actual transport - holding on to the original message is an unnecessary memory liability
    private final transient Message<?> originalMessage;

    private EnvelopeMessage(Message<T> originalMessage) {
      super(originalMessage.getPayload(), originalMessage.getHeaders());
      this.originalMessage = originalMessage;
    }

    /**
     * Builds an envelope for a replacement message while keeping the original from an existing
     * envelope.
     */
    EnvelopeMessage(EnvelopeMessage<?> originalEnvelope, Message<T> actualMessage) {
      super(actualMessage.getPayload(), actualMessage.getHeaders());
      this.originalMessage = originalEnvelope.originalMessage;
    }
  }
}
