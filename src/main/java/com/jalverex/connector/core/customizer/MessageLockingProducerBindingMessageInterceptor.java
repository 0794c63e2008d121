package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * Message Locking Interceptor which "locks" the message (i.e. marks the message and headers as immutable)
 * so downstream delivery handler (e.g. Spring Integration handler, Spring Cloud Stream binder)
 * throws immutable error if any of those messages or headers have internal states modified.
 */
public class MessageLockingProducerBindingMessageInterceptor implements ProducerBindingMessageInterceptor {
  private final MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler;

  public MessageLockingProducerBindingMessageInterceptor(MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
    this.mutableMessageLayoutAwareHandler = mutableMessageLayoutAwareHandler;
  }

  @Override
  public Message<?> before(Message<?> message, Binding<?> producerBinding, MessageChannel producerChannel) {
    // The accessor is null when the message headers are not backed by a MessageHeaderAccessor. In
    // that case the outer headers stay as they are, and locking still goes on to the batch check.
    MessageHeaderAccessor messageHeaderAccessor = MessageHeaderAccessor.getAccessor(message);
    if (messageHeaderAccessor != null) {
      messageHeaderAccessor.setImmutable();
    }

    BatchedMessageContextProvider batchedMessageContextProvider = this.mutableMessageLayoutAwareHandler.getBatchedMessageContextProvider(producerBinding.getBinderType());
    // The outer headers are locked before this check, so single and batched messages both get it.
    if (!batchedMessageContextProvider.isBatchedMessage(message)) {
      // Single message
      return message;
    }

    // Batched message, need to lock each of the inner messages as well.
    List<Map<String, Object>> batchedHeaders = batchedMessageContextProvider.getBatchedHeaders(message);
    // A batched message without a header list has only its outer headers locked.
    if (batchedHeaders != null) {
      for (Map<String, Object> batchedHeader : batchedHeaders) {
        // Typecheck as a safeguard in case of incompatible implementation
        if (!(batchedHeader instanceof MessageHeaders)) {
          // Locking stops at the first incompatible entry. Earlier entries stay locked, and the
          // message is returned as is.
          return message;
        }
        MessageHeaderAccessor batchedMessageHeaderAccessor = MessageHeaderAccessor.getAccessor((MessageHeaders) batchedHeader, MessageHeaderAccessor.class);
        // Entries whose headers have no accessor end locking in the same way.
        if (batchedMessageHeaderAccessor == null) {
          return message;
        }
        batchedMessageHeaderAccessor.setImmutable();
      }
    }
    return message;
  }
}
