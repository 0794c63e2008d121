/*
 * Describes where one binder type keeps the per-message headers of a batched message.
 * Implementations read, write and detect those headers; by default the payloads are simply the
 * message payload cast to a list.
 */
package com.jalverex.connector.core.customizer;

import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;

public interface BatchedMessageContextProvider {

	String binderType();

	default List<Object> getBatchedPayloads(Message<?> batchedMessage) {
		//noinspection unchecked,rawtypes
		return (List) batchedMessage.getPayload(); // Batched payloads are carried as a list
	}

	@Nullable
	List<Map<String, Object>> getBatchedHeaders(Message<?> message);

	void setBatchedHeaders(MessageHeaderAccessor headerAccessor, @Nullable List<Map<String, Object>> batchedHeaders);

	boolean isBatchedMessage(Message<?> message);
}
