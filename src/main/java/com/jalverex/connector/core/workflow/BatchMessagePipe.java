package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.customizer.MessageSplitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * A batch implementation of a {@linkplain AbstractMessagePipe} with batch message specific
 * handling applied around per-item transformations performed in
 * {@linkplain #buildTransformedMessage(Message)}.
 *
 * <p>
 * For batch message pipes: instead of working on a single payload, each payload and its headers
 * in the batch are transformed independently. The output of the transformations is the batch
 * headers and payloads of a batch output message.
 * </p>
 */
final class BatchMessagePipe extends AbstractMessagePipe {
    private final BatchMessageFormat inputBatchMessageFormat;
    private final BatchMessageFormat outputBatchMessageFormat;

    @Nullable
    private final MessageSplitterHandler messageSplitterHandler;

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchMessagePipe.class);

    /**
     * Default Constructor.
     * @param inputBatchMessageFormat see {@link #inputBatchMessageFormat} for more info.
     * @param outputBatchMessageFormat see {@link #outputBatchMessageFormat} for more info.
     * @param outputSender see {@link #outputSender} for more info.
     * @param transformMessageHandler see {@link #transformMessageHandler} for more info.
     * @param legacyHeadersTransformMessageHandler see {@link #legacyHeadersTransformMessageHandler}
     *                                             for more info.
     * @param legacyPayloadTransformMessageHandler see {@link #legacyPayloadTransformMessageHandler}
     *                                             for more info.
     * @param legacyPayloadNarrowingMessageHandler see {@link #legacyPayloadNarrowingMessageHandler}
     *                                             for more info.
     * @param messageSplitterHandler see {@link #messageSplitterHandler} for more info.
     */
    BatchMessagePipe(
        BatchMessageFormat inputBatchMessageFormat,
        BatchMessageFormat outputBatchMessageFormat,
        OutputSendingMessageHandler outputSender,
        @Nullable BinderAwareTransformMessageHandler transformMessageHandler,
        @Nullable LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler,
        @Nullable LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler,
        @Nullable LegacyPayloadNarrowingMessageHandler legacyPayloadNarrowingMessageHandler,
        @Nullable MessageSplitterHandler messageSplitterHandler) {
        super(
            outputSender,
            transformMessageHandler,
            legacyHeadersTransformMessageHandler,
            legacyPayloadTransformMessageHandler,
            legacyPayloadNarrowingMessageHandler);

        this.inputBatchMessageFormat = inputBatchMessageFormat;
        this.outputBatchMessageFormat = outputBatchMessageFormat;
        this.messageSplitterHandler = messageSplitterHandler;
    }

    /**
     * Builds a transformed batch message by transforming all batch headers and payloads.
     *
     * <p>
     * <strong>Transformation flow</strong>
     * </p>
     * <p>
     * Transformation is performed in the following steps:
     * <ol>
     *     <li>Extract batch payloads and headers from the input message.</li>
     *     <li>If message splitting is enabled, split each payload into multiple entries.</li>
     *     <li>Validate that payload and header counts match.</li>
     *     <li>Apply all configured transformations to each batch item independently (row-wise).</li>
     *     <li>Rebuild the batch message using the transformed batch headers and payloads.</li>
     * </ol>
     * </p>
     *
     * @param batchMessage Inbound batch message.
     * @return The transformed batch message.
     */
    @Override
    Message<?> buildTransformedMessage(Message<?> batchMessage) {
        // Extract batch headers and payloads from the incoming batch message
        var batchPayloads = this.inputBatchMessageFormat.getBatchPayloads(batchMessage);
        var batchHeaders = this.inputBatchMessageFormat.getBatchHeaders(batchMessage);

        // If message splitting is enabled, split each payload of the batch. A batch whose counts
        // differ is left unsplit, so the check below rejects it as malformed.
        if (this.messageSplitterHandler != null && batchPayloads.size() == batchHeaders.size()) {
            var envelopeHeaders = batchMessage.getHeaders();
            // Sized to the input count only as a starting capacity; splitting can grow these
            // lists.
            List<Object> splitPayloads = new ArrayList<>(batchPayloads.size());
            List<Map<String, Object>> splitHeaders = new ArrayList<>(batchHeaders.size());

            for (var i = 0; i < batchPayloads.size(); i++) {
                // Each entry's rows are appended in order, so one input entry may become several
                // output rows, and all rows of entry i come before those of entry i + 1.
                MessageSplitter.SplitBatch rows = this.messageSplitterHandler.split(
                    batchPayloads.get(i),
                    batchHeaders.get(i),
                    envelopeHeaders);

                splitPayloads.addAll(rows.payloads());
                splitHeaders.addAll(rows.headers());
            }

            // Unmodifiable views, so later steps read the split rows without being able to change
            // them.
            batchPayloads = Collections.unmodifiableList(splitPayloads);
            batchHeaders = Collections.unmodifiableList(splitHeaders);
        }

        // Checked after splitting because the splitter's row lists replace the originals. Any
        // mismatch rejects the whole batch, and no row is transformed.
        if (batchPayloads.size() != batchHeaders.size()) {
            throw new IllegalArgumentException(("Malformed batch message: "
                + "batch payloads and batch headers have mismatched sizes, %s != %s")
                .formatted(batchPayloads.size(), batchHeaders.size()));
        }

        // Apply transformations
        var outputBatchHeaders = new MessageHeaders[batchHeaders.size()];
        var outputBatchPayloads = new Object[batchPayloads.size()];

        for (var i = 0; i < batchPayloads.size(); i++) {
            var payload = batchPayloads.get(i);
            var headersMap = batchHeaders.get(i);
            // Existing MessageHeaders are reused as they are. Wrapping a plain map in new
            // MessageHeaders gives the row a freshly generated id and timestamp.
            var headers = headersMap instanceof MessageHeaders mh ? mh : new MessageHeaders(headersMap);

            var transformedMessage = applyTransformations(payload, headers);

            // Index i of the output matches index i of the input, which keeps each payload aligned
            // with its headers.
            outputBatchPayloads[i] = transformedMessage.getPayload();
            outputBatchHeaders[i] = transformedMessage.getHeaders();
        }

        // Build a final batch message
        var outputBatchHeaderAccessor = MessageHeaderAccessor.fromMessageHeaders(batchMessage.getHeaders());
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Mapping batch message headers from input format '{}' to output format '{}'",
                this.inputBatchMessageFormat.getClass().getSimpleName(),
                this.outputBatchMessageFormat.getClass().getSimpleName());
        }

        // Unset the untransformed batch headers of the input format first, since the input
        // format may differ from the output format, then set the transformed batch headers.
        this.inputBatchMessageFormat.setBatchHeaders(outputBatchHeaderAccessor, null);
        this.outputBatchMessageFormat.setBatchHeaders(outputBatchHeaderAccessor, List.of(outputBatchHeaders));

        // List.of rejects null elements, so every transformed payload and header set must be
        // non-null or building the message throws. Payloads stay in the same row order as the
        // headers.
        return MessageBuilder.createMessage(
            List.of(outputBatchPayloads),
            outputBatchHeaderAccessor.getMessageHeaders());
    }
}
