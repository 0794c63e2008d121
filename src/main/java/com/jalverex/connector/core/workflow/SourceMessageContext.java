package com.jalverex.connector.core.workflow;

import org.jspecify.annotations.Nullable;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;

/**
 * Stores contextual data regarding messages received from a source binding.
 *
 * @param sourceMessage        The original message from the input.
 * @param consumerAckCallback  Optional acknowledgment callback provided by the binder.
 */
record SourceMessageContext(Message<?> sourceMessage, @Nullable AcknowledgmentCallback consumerAckCallback) {

    /**
     * Header key for this context. createSanitizedMessageHeaderAccessor strips it, so the context
     * never leaves through the output binding.
     */
    static final String HEADER_NAME = "solace_connector_sourceMessageContext";
}
