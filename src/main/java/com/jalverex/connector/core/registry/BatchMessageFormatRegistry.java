package com.jalverex.connector.core.registry;

import com.jalverex.connector.core.customizer.BatchMessageFormat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * Resolves batch header handling per binder type. Unknown binder types fall back to a default
 * format that keeps all headers in one message header.
 */
public final class BatchMessageFormatRegistry {
    private final Map<String, BatchMessageFormat> batchMessageFormatsByBinderType;

    /**
     * The default is never put in the map, so its throwing binderType() is never called.
     */
    private static final BatchMessageFormat DEFAULT_BATCH_MESSAGE_FORMAT = new DefaultBatchMessageFormat();

    /**
     * Message header holding the per-message headers of a batch message.
     */
    static final String BATCH_HEADERS = BinderHeaders.BATCH_HEADERS;

    BatchMessageFormatRegistry(Set<BatchMessageFormat> batchMessageFormats) {
        // Collectors.toMap throws IllegalStateException on duplicate keys. Two formats that report
        // the same binder type make construction fail.
        batchMessageFormatsByBinderType = batchMessageFormats.stream()
                .collect(Collectors.toMap(BatchMessageFormat::binderType, batchMessageFormat -> batchMessageFormat));
    }

    /**
     * Returns the batch message format for the specified binder type.
     * @param binderType binder type
     * @return batch message format or fallback default format; never {@code null}
     */
    public BatchMessageFormat getFormat(String binderType) {
        return batchMessageFormatsByBinderType.getOrDefault(binderType, DEFAULT_BATCH_MESSAGE_FORMAT);
    }

    /**
     * Default batch message format implementation, which keeps the batch headers in the
     * {@value #BATCH_HEADERS} message header.
     */
    static final class DefaultBatchMessageFormat implements BatchMessageFormat {
        @Override
        public String binderType() {
            throw new UnsupportedOperationException("method was unexpectedly called");
        }

        @Override
        public List<Map<String, Object>> getBatchHeaders(Message<?> batchMessage) {
            //noinspection unchecked
            List<Map<String, Object>> batchHeaders = batchMessage.getHeaders()
                    .get(BATCH_HEADERS, List.class);
            // A missing header is an error, not an empty batch.
            if (batchHeaders == null) {
                throw new IllegalArgumentException("No batch headers, %s, in message".formatted(BATCH_HEADERS));
            }
            return batchHeaders;
        }

        @Override
        public void setBatchHeaders(
                MessageHeaderAccessor headerAccessor,
                @Nullable List<Map<String, Object>> batchHeaders) {
            // A null list is passed straight through, and MessageHeaderAccessor removes the header
            // when given a null value.
            headerAccessor.setHeader(BATCH_HEADERS, batchHeaders);
        }
    }
}
