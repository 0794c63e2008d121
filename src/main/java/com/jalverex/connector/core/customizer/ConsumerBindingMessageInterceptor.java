/*
 * Hook for consumed messages; the default after returns the message unchanged.
 */
package com.jalverex.connector.core.customizer;

import org.springframework.messaging.Message;

public interface ConsumerBindingMessageInterceptor {
	default Message<?> after(final Message<?> message) {
		return message;
	}
}
