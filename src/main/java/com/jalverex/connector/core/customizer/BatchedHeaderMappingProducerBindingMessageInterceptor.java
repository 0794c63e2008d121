/*
 * Before a message is produced, moves its per-message batch headers from the header layout of the
 * workflow's input binder to the layout of the output binder. The handler returns a
 * BatchedMessageContextProvider for each binder type. A message already batched in the output
 * layout passes through unchanged, and so does a message that is not batched in the input layout.
 */
package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.service.WorkflowContext;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

public class BatchedHeaderMappingProducerBindingMessageInterceptor implements ProducerBindingMessageInterceptor {

	private final WorkflowContext workflowContext;
	private final MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler;

	public BatchedHeaderMappingProducerBindingMessageInterceptor(WorkflowContext workflowContext,
																 MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler) {
		this.workflowContext = workflowContext;
		this.mutableMessageLayoutAwareHandler = mutableMessageLayoutAwareHandler;
	}

	@Override
	public Message<?> before(Message<?> message, Binding<?> binding, MessageChannel messageChannel) {
		BatchedMessageContextProvider outputBatchedMessageContextProvider = mutableMessageLayoutAwareHandler.getBatchedMessageContextProvider(binding.getBinderType());
		if (outputBatchedMessageContextProvider.isBatchedMessage(message)) {
			// The message already carries batched headers in the output binder's layout
			return message;
		}

		String workflowId = workflowContext.getWorkflowIdForBinding(binding.getBindingName());
		Assert.notNull(workflowId, "Workflow ID must not be null");
		// We assume that there is only one consumer binder type for the workflow
		String inputBinderType = workflowContext.getInputBinderTypesForWorkflow(workflowId).iterator().next();
		BatchedMessageContextProvider inputBatchedMessageContextProvider = mutableMessageLayoutAwareHandler.getBatchedMessageContextProvider(inputBinderType);
		if (inputBatchedMessageContextProvider.isBatchedMessage(message)) {
			// Move the batched headers from the input binder's layout to the output binder's layout
			MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getAccessor(message, null);
			// An existing mutable accessor is edited in place. Otherwise a mutable copy of the
			// headers is wrapped in a new message with the same payload, and setLeaveMutable keeps
			// those headers editable for the two setBatchedHeaders calls below.
			if (headerAccessor == null || !headerAccessor.isMutable()) {
				headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
				headerAccessor.setLeaveMutable(true);
				message = MessageBuilder.createMessage(message.getPayload(), headerAccessor.getMessageHeaders());
			}

			// The list is read before the input slot is cleared, so it is moved to the output
			// layout rather than lost.
			outputBatchedMessageContextProvider.setBatchedHeaders(headerAccessor, inputBatchedMessageContextProvider.getBatchedHeaders(message));
			// Setting a header to null through MessageHeaderAccessor removes it, so afterwards the
			// message carries batch headers only in the output layout.
			inputBatchedMessageContextProvider.setBatchedHeaders(headerAccessor, null);

		}
		return message;
	}
}
