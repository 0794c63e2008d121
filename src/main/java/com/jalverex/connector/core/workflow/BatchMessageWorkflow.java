/*
 * Handles batch messages, where one message carries a list of item payloads and a parallel list of
 * item header maps. The input format unpacks the two lists, and each item is transformed on its
 * own through the base class. The output format then packs the transformed item headers onto a
 * copy of the batch message's headers. The result is one message whose payload is the list of
 * transformed payloads in input order.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

final class BatchMessageWorkflow extends AbstractMessageWorkflow {
    private final BatchMessageFormat inputBatchMessageFormat;
    private final BatchMessageFormat outputBatchMessageFormat;
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchMessageWorkflow.class);

    BatchMessageWorkflow(final BatchMessageFormat inputBatchMessageFormat,
                         final BatchMessageFormat outputBatchMessageFormat,
                         final OutputSendingMessageHandler outputSender, @Nullable final WorkflowAwareTransformMessageHandler transformMessageHandler,
                         @Nullable final LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler,
                         @Nullable final LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler) {
        super(outputSender, transformMessageHandler, legacyHeadersTransformMessageHandler, legacyPayloadTransformMessageHandler);
        this.inputBatchMessageFormat = inputBatchMessageFormat;
        this.outputBatchMessageFormat = outputBatchMessageFormat;
    }

    @Override
    Message<?> buildTransformedMessage(final Message<?> batchMessage) {
        final List<Object> batchPayloads = inputBatchMessageFormat.getBatchPayloads(batchMessage);
        final List<Map<String, Object>> batchHeaders = inputBatchMessageFormat.getBatchHeaders(batchMessage);
        // The two lists pair up by index, so their sizes must match. Example: 3 payloads with 2
        // header maps throws, and the message ends in "3 != 2".
        if (batchPayloads.size() != batchHeaders.size()) {
            throw new IllegalArgumentException(
                    "Malformed batch message: batch payloads and batch headers have mismatched sizes, %s != %s".formatted(
                            batchPayloads.size(), batchHeaders.size()));
        }
        final MessageHeaders[] outputBatchHeaders = new MessageHeaders[batchHeaders.size()];
        final Object[] outputBatchPayloads = new Object[batchPayloads.size()];
        for (int i = 0; i < batchPayloads.size(); i++) {
            final Object payload = batchPayloads.get(i);
            final Map<String, Object> headersMap = batchHeaders.get(i);
            // A plain map is wrapped, and the new MessageHeaders gets its own generated id and
            // timestamp.
            final MessageHeaders headers = headersMap instanceof MessageHeaders mh ? mh : new MessageHeaders(headersMap);
            final Message<?> transformedMessage = applyTransformations(payload, headers);
            outputBatchPayloads[i] = transformedMessage.getPayload();
            outputBatchHeaders[i] = transformedMessage.getHeaders();
        }

        // Starts from a copy of the whole batch message's headers, so container-level headers
        // carry over.
        final MessageHeaderAccessor outputBatchHeaderAccessor = MessageHeaderAccessor.fromMessageHeaders(
                batchMessage.getHeaders());
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Mapping batch message headers from input format '{}' to output format '{}'",
                    inputBatchMessageFormat.getClass().getSimpleName(),
                    outputBatchMessageFormat.getClass().getSimpleName());
        }
        // Runs before the output format writes, so nothing the input format does here can
        // overwrite the output's item headers.
        inputBatchMessageFormat.setBatchHeaders(outputBatchHeaderAccessor, null);
        outputBatchMessageFormat.setBatchHeaders(outputBatchHeaderAccessor, List.of(outputBatchHeaders));
        // List.of throws NullPointerException if any transformed payload is null.
        return MessageBuilder.createMessage(List.of(outputBatchPayloads), outputBatchHeaderAccessor.getMessageHeaders());
    }
}
