/*
 * Per-binder strategy, chosen by binderType, for reading and writing a batch message: the payloads
 * as a list and the headers as a list of maps.
 */
package com.jalverex.connector.core.customizer;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;

public interface BatchMessageFormat {
	/**
	 * @return The binder-type to which this format applies.
	 */
	String binderType();

	/**
	 * The default returns the message payload itself, cast to a list; a payload that is not a List
	 * throws ClassCastException.
	 */
	default List<Object> getBatchPayloads(final Message<?> batchMessage) {
		return (List<Object>) batchMessage.getPayload();
	}

	List<Map<String, Object>> getBatchHeaders(final Message<?> batchMessage);

	void setBatchHeaders(final MessageHeaderAccessor batchMessageHeaderAccessor, @Nullable List<Map<String, Object>> batchHeadersList);
}
