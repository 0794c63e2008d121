/*
 * Keeps batched headers in one message header holding a list of header maps. A message counts as
 * batched purely because that header is present.
 */
package com.jalverex.connector.core.customizer;

import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class DefaultBatchedMessageContextProvider implements BatchedMessageContextProvider {

	@Override
	public String binderType() {
		// This provider has no binder type of its own, so every call to this method throws.
		throw new UnsupportedOperationException("method was unexpectedly called");
	}

	@Nullable
	@Override
	public List<Map<String, Object>> getBatchedHeaders(Message<?> batchedMessage) {
		//noinspection unchecked
		return (List<Map<String, Object>>) batchedMessage.getHeaders().get("solace_connector_scst_batchedHeaders", List.class);
	}

	@Override
	public void setBatchedHeaders(MessageHeaderAccessor headerAccessor, @Nullable List<Map<String, Object>> batchedHeaders) {
		// A null list removes the header, which also clears the marker checked by
		// isBatchedMessage.
		headerAccessor.setHeader("solace_connector_scst_batchedHeaders", batchedHeaders);
	}

	@Override
	public boolean isBatchedMessage(Message<?> message) {
		// Any value in the header counts as a batch; getBatchedHeaders then throws
		// IllegalArgumentException if that value is not a List.
		return message.getHeaders().containsKey("solace_connector_scst_batchedHeaders");
	}
}
