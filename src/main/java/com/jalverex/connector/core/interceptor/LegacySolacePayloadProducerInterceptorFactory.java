package com.jalverex.connector.core.interceptor;

import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.jcsmp.LegacyTransformTypeMappingUtils;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.core.PriorityOrdered;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/// Factory for providing interceptors which enable Solace-specific behaviour on
/// outbound connections which are not being processed by the Transform Format
/// mechanism and which use JCSMP directly.
@Deprecated(since = "2.12.13", forRemoval = true)
final class LegacySolacePayloadProducerInterceptorFactory implements ProducerBindingMessageInterceptorFactory, PriorityOrdered {
    /// Underlying topology.
    private final MicroIntegrationTopology topology;

    /// Underlying configuration.
    private final ConnectorProperties connectorProperties;

    /// Underlying binding properties.
    private final BindingServiceProperties bindingServiceProperties;

    /// Creates an instance of a LegacySolacePayloadProducerInterceptorFactory.
    ///
    /// @param topology The underlying topology.
    /// @param connectorProperties The underlying configuration.
    /// @param bindingServiceProperties The underlying binding properties.
    LegacySolacePayloadProducerInterceptorFactory(
            MicroIntegrationTopology topology, ConnectorProperties connectorProperties,
            BindingServiceProperties bindingServiceProperties) {
        this.topology = topology;
        this.connectorProperties = connectorProperties;
        this.bindingServiceProperties = bindingServiceProperties;
    }

    /// Creates a producer interceptor for the given binding.
    ///
    /// If the binder is not `solace` or the
    /// [WorkflowProperties#getTransform()]
    /// is enabled, no interceptor is created.
    ///
    /// @param binderType The type of the binder.
    /// @param producerProperties Producer settings for the binding.
    /// @return The new interceptor, a batch interceptor if any input binding
    ///   of the workflow is in batch mode, or `null` if no interceptor is
    ///   needed.
    @Override
    public @Nullable ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties producerProperties) {
        // Non-solace binders never receive JCSMP conversion on output.
        if (!binderType.equals("solace")) {
            return null;
        }
        var workflowName = topology
                .binding(producerProperties.getBindingName())
                .workflowId();

        // If transform mapping is disabled.
        WorkflowProperties workflowProperties = connectorProperties
                .getWorkflows()
                .get(workflowName);
        // Transform-enabled workflows do their own payload mapping, so no interceptor is added.
        if (workflowProperties.getTransform().isEnabled()) {
            return null;
        }
        // If the binding is batched.
        var isBatched = workflowProperties
                .getInputBindings()
                .stream()
                .anyMatch(b -> this.bindingServiceProperties
                        .getBindings()
                        .get(b)
                        .getConsumer()
                        .isBatchMode());
        // Batch mode is taken from the workflow's input bindings, not from this output binding. If
        // any input consumes in batch mode, outgoing payloads are treated as lists. A workflow
        // with no input bindings yields false.
        if (isBatched) {
            return new BatchInterceptor();
        }
        // The binding is not batched.
        return new Interceptor();
    }

    /// @return Index `Integer.MIN_VALUE`
    @Override
    public int getOrder() {
        // Highest precedence, so mapping to Solace types happens before other producer
        // interceptors run.
        return Integer.MIN_VALUE;
    }

    /// Basic interceptor which converts payloads to their JCSMP-specific
    /// equivalents.
    private static final class Interceptor implements ProducerBindingMessageInterceptor {
        /// {@inheritDoc}
        @Override
        public Message<?> before(Message<?> message) {
            var convertedPayload = LegacyTransformTypeMappingUtils.mapToSolace(message.getPayload());
            // If mapToSolace returns the same instance, the message is passed on as is, with no
            // copy.
            if (convertedPayload == message.getPayload()) {
                // Return the message unmodified
                return message;
            }
            return MessageBuilder.createMessage(convertedPayload, message.getHeaders());
        }
    }

    /// Interceptor handling batches of messages.
    private static final class BatchInterceptor implements ProducerBindingMessageInterceptor {
        /// {@inheritDoc}
        @SuppressWarnings("unchecked")
        @Override
        public Message<?> before(Message<?> message) {
            // The outgoing batch payload must be a List, otherwise ClassCastException. Each
            // element is mapped separately, and the rebuilt message keeps the original headers.
            var batchPayloads = (List<Object>)message.getPayload();
            final var convertedPayloads = batchPayloads
                    .stream()
                    .map(LegacyTransformTypeMappingUtils::mapToSolace)
                    .toList();
            return MessageBuilder.createMessage(convertedPayloads, message.getHeaders());
        }
    }
}
