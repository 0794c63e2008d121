/*
 * Hooks around producer sends: before may replace the outgoing message, and after receives the
 * sent flag and an exception that may be null.
 */
package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.Message;

public interface ProducerBindingMessageInterceptor {
	default Message<?> before(final Message<?> message) {
		return message;
	}

	default void after(final Message<?> message, final boolean sent, @Nullable final Exception ex) {
		// Do nothing by default
	}
}
