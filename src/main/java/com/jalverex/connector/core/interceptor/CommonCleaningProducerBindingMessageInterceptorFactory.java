/*
 * Removes the id and timestamp headers that Spring's MessageHeaders fills in by default from
 * messages about to be published, so they are not carried over from a consumed message.
 * createIfNecessary picks one of two interceptors for each producer binding. It finds the workflow
 * that owns the binding; if any of that workflow's input bindings consumes in batch mode, it
 * returns BatchInterceptor, which cleans each per-message header map stored inside the batch
 * through the binder's BatchMessageFormat. Otherwise it returns Interceptor, which cleans the
 * message's own headers. Both do the removal by wrapping headers in NoDefaultsMessageHeaders.
 */
package com.jalverex.connector.core.interceptor;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.registry.BatchMessageFormatRegistry;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.core.PriorityOrdered;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * Cleans messages intended to be published on producer bindings of the default/computed {@link MessageHeaders}
 * (such as the message ID and timestamp), so that values from a previously received message are not retained.
 * <p>
 * When the producing workflow consumes from a binding in batch mode, each of the batch headers obtained from the
 * binder's {@link BatchMessageFormat} is cleaned in the same way.
 * </p>
 * <p>
 * Do not use this interceptor factory archetype when creating your own interceptor factories.
 * </p>
 */
public final class CommonCleaningProducerBindingMessageInterceptorFactory
	implements ProducerBindingMessageInterceptorFactory, PriorityOrdered {
	private final WorkflowContext workflowContext;
	private final BatchMessageFormatRegistry batchMessageFormatRegistry;
	private final ConnectorProperties connectorProperties;
	private final BindingServiceProperties bindingServiceProperties;

	public CommonCleaningProducerBindingMessageInterceptorFactory(
		WorkflowContext workflowContext,
		BatchMessageFormatRegistry batchMessageFormatRegistry,
		ConnectorProperties connectorProperties,
		BindingServiceProperties bindingServiceProperties
	) {
		this.workflowContext = workflowContext;
		this.batchMessageFormatRegistry = batchMessageFormatRegistry;
		this.connectorProperties = connectorProperties;
		this.bindingServiceProperties = bindingServiceProperties;
	}

	@Override
	public ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties producerProperties) {
		String workflowId = workflowContext.getWorkflowIdForBinding(producerProperties.getBindingName());
		WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
		// One batch-mode input binding is enough to treat the workflow's output as batched; with
		// none, or an empty input-binding list, the plain interceptor is used.
		boolean isBatched = workflowProperties
			.getInputBindings()
			.stream()
			.anyMatch(b -> bindingServiceProperties.getBindings().get(b).getConsumer().isBatchMode());

		if (isBatched) {
			// The format is chosen by this producer binding's binder type, because the batch
			// header list is read and written only through it.
			return new BatchInterceptor(batchMessageFormatRegistry.getFormat(binderType));
		} else {
			return new Interceptor();
		}
	}

	@Override
	public int getOrder() {
		throw new UnsupportedOperationException("Not expected to be provided as a bean");
	}

	private static final class Interceptor implements ProducerBindingMessageInterceptor {
		@Override
		public Message<?> before(Message<?> message) {
			// The payload is reused as is and only the header map is rebuilt, so all other headers
			// of the incoming message are kept.
			return MessageBuilder.createMessage(
				message.getPayload(),
				new NoDefaultsMessageHeaders(message.getHeaders())
			);
		}
	}

	private static final class BatchInterceptor implements ProducerBindingMessageInterceptor {
		private final BatchMessageFormat batchMessageFormat;

		private BatchInterceptor(BatchMessageFormat batchMessageFormat) {
			this.batchMessageFormat = batchMessageFormat;
		}

		@Override
		public Message<?> before(Message<?> message) {
			// Each batch entry's headers are rebuilt without id and timestamp, and the resulting
			// list cannot be modified afterwards.
			List<Map<String, Object>> transformedBatchHeaders = batchMessageFormat
				.getBatchHeaders(message)
				.stream()
				.map(NoDefaultsMessageHeaders::new)
				.collect(Collectors.toUnmodifiableList());

			// The cleaned list is written back into the message's own headers through the format;
			// the outgoing message is then built from the accessor's headers and the original
			// payload.
			MessageHeaderAccessor accessor = MessageHeaderAccessor.getMutableAccessor(message);
			batchMessageFormat.setBatchHeaders(accessor, transformedBatchHeaders);

			return MessageBuilder.createMessage(
				message.getPayload(),
				accessor.getMessageHeaders()
			);
		}
	}

	private static final class NoDefaultsMessageHeaders extends MessageHeaders {
		NoDefaultsMessageHeaders(@Nullable Map<String, Object> headers) {
			// Passing ID_VALUE_NONE and a negative timestamp makes the MessageHeaders constructor
			// remove any id and timestamp entries copied from the map instead of generating new
			// ones; a null map yields headers holding neither.
			super(headers, ID_VALUE_NONE, -1L);
		}
	}
}
