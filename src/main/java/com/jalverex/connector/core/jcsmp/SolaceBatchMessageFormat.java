/*
 * Reads and writes the per-message headers of a batched message, stored as a list of maps under
 * the one header name used by the "solace" binder.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.customizer.BatchMessageFormat;

import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;

public final class SolaceBatchMessageFormat implements BatchMessageFormat {

    @Override
    public String binderType() {
        return "solace";
    }

    @Override
    public List<Map<String, Object>> getBatchHeaders(Message<?> batchMessage) {
        List<Map<String, Object>> batchHeaders = batchMessage.getHeaders()
                .get("solace_scst_batchedHeaders", List.class);
        // A missing header is an error, not an empty batch. A value of a type other than List is
        // rejected by the typed get.
        if (batchHeaders == null) {
            throw new IllegalArgumentException("No batch headers, %s, in message".formatted(
                    "solace_scst_batchedHeaders"));
        }
        return batchHeaders;
    }

    @Override
    public void setBatchHeaders(MessageHeaderAccessor headerAccessor, @Nullable List<Map<String, Object>> batchHeaders) {
        // Passing null removes the header through MessageHeaderAccessor's null handling.
        headerAccessor.setHeader("solace_scst_batchedHeaders", batchHeaders);
    }

}
