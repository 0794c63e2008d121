/*
 * Before a message is produced, removes the internal workflow-ID header and leaves the payload as
 * it is. The change is made through DefaultMutableMessageHandler.mutate, which passes the payload
 * and a header accessor to the callback; its result is returned as the outgoing message.
 */
package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.message.DefaultMutableMessageHandler;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class CommonCleaningProducerBindingMessageInterceptor implements ProducerBindingMessageInterceptor {

	private final DefaultMutableMessageHandler defaultMutableMessageHandler;

	public CommonCleaningProducerBindingMessageInterceptor(DefaultMutableMessageHandler defaultMutableMessageHandler) {
		this.defaultMutableMessageHandler = defaultMutableMessageHandler;
	}

	@Override
	public Message<?> before(Message<?> message, Binding<?> binding, MessageChannel messageChannel) {
		return defaultMutableMessageHandler.mutate(message, (payload, messageHeaderAccessor) -> {
			// strip the internal workflow ID header before the message is produced
			messageHeaderAccessor.removeHeader("solace_connector_workflowId");
			return payload;
		});
	}
}
