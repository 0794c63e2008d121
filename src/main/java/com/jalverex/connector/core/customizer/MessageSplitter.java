package com.jalverex.connector.core.customizer;

import java.util.List;
import java.util.Map;

import org.springframework.messaging.MessageHeaders;
import org.springframework.util.Assert;

public interface MessageSplitter {
	/**
	 * @return The binder-type to which this splitter applies.
	 */
	String binderType();

	/**
	 * @param payload the payload object of the single message to split into a batch
	 * @param headers the user-supplied headers, which will eventually be used to populate the payload and headers of the new batch's sub-messages
	 * @param existingHeaders the existing message headers, for example the message ID, timestamp, binder-specific headers, etc.
	 * @return a list of payloads and headers which, taken together, represent the split of a single message
	 */
	SplitBatch split(final Object payload, final Map<String, Object> headers, final MessageHeaders existingHeaders);

	/**
	 * @param payloads A list of payloads for the batch
	 * @param headers A list of headers for the batch. Note that this needs to be the same size as the payload list
	 */
	record SplitBatch(List<Object> payloads, List<Map<String, Object>> headers) {
		/**
		 * Runs on every construction. Both lists must be non-null and the same size, so
		 * payloads[i] pairs with headers[i]. For example, 3 payloads with 2 headers throws
		 * IllegalArgumentException.
		 */
		public SplitBatch {
			Assert.notNull(payloads, "payloads must not be null");
			Assert.notNull(headers, "headers must not be null");
			// The supplier builds the message only when the check fails.
			Assert.isTrue(payloads.size() == headers.size(), () -> "payloads and headers size mismatch: %s != %s".formatted(payloads.size(), headers.size()));
		}
	}
}
