/*
 * After a message is consumed, runs the deprecated mapper adapter registered for the binding's
 * binder type on the message's payload and headers. This happens only for workflows whose
 * transform is disabled. Adapters are indexed once by input binder type in the constructor, and a
 * binding whose binder type has no adapter passes through unchanged. The mutation goes through the
 * layout-aware handler, which is given the binder type.
 */
package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.message.MutableMessageLayoutAwareHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.cloud.stream.binder.Binding;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class LegacyConsumerMessageMapperConsumerInterceptor implements ConsumerBindingMessageInterceptor {

	private final ConnectorProperties connectorProperties;
	private final MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler;
	private final WorkflowContext workflowContext;
	private final Map<String, LegacyMessageMapperAdapter> legacyMappers;

	public LegacyConsumerMessageMapperConsumerInterceptor(ConnectorProperties connectorProperties,
														  MutableMessageLayoutAwareHandler mutableMessageLayoutAwareHandler,
														  WorkflowContext workflowContext,
														  List<LegacyMessageMapperAdapter> legacyMappers) {
		this.connectorProperties = connectorProperties;
		this.mutableMessageLayoutAwareHandler = mutableMessageLayoutAwareHandler;
		this.workflowContext = workflowContext;
		// Collectors.toMap throws IllegalStateException on duplicate keys, so two adapters for the
		// same input binder type make construction fail.
		this.legacyMappers = legacyMappers.stream()
				.collect(Collectors.toMap(LegacyMessageMapperAdapter::getInputBinderType, adapter -> adapter));
	}

	@Override
	public Message<?> after(Message<?> message, Binding<?> binding, MessageChannel messageChannel) {
		LegacyMessageMapperAdapter adapter = legacyMappers.get(binding.getBinderType());
		if (adapter == null) {
			return message;
		}
		String workflowId = workflowContext.getWorkflowIdForBinding(binding.getBindingName());
		// The binding has to belong to a configured workflow; an ID not in the map gives null here
		// and a NullPointerException on the next line.
		WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
		if (workflowProperties.getTransform().isEnabled()) {
			return message;
		}
		// Passing the consuming binder's type lets the handler apply the adapter within that
		// binder's message layout.
		return mutableMessageLayoutAwareHandler.mutate(message, binding.getBinderType(), adapter::apply);
	}
}
