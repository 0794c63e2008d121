/*
 * Handles non-batch messages: each incoming message goes through the configured transforms as one
 * unit, and the base class sends on the result.
 */
package com.jalverex.connector.core.workflow;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;

final class BasicMessageWorkflow extends AbstractMessageWorkflow {
    BasicMessageWorkflow(final OutputSendingMessageHandler outputSender,
                         @Nullable final WorkflowAwareTransformMessageHandler transformMessageHandler,
                         @Nullable final LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler,
                         @Nullable final LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler) {
        super(outputSender, transformMessageHandler, legacyHeadersTransformMessageHandler,
                legacyPayloadTransformMessageHandler);
    }

    @Override
    Message<?> buildTransformedMessage(final Message<?> message) {
        // Adds no step of its own; the base class chooses between the workflow-aware and legacy
        // paths.
        return applyTransformations(message);
    }
}
