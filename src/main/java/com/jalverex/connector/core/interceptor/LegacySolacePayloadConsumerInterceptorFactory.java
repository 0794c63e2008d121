package com.jalverex.connector.core.interceptor;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.solacesystems.common.util.ByteArray;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.core.PriorityOrdered;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/// Factory for providing interceptors which enable Solace-specific behaviour on
/// inbound connections which are not being processed by the Transform Format
/// mechanism and which use JCSMP directly.
@Deprecated(since = "2.12.13", forRemoval = true)
final class LegacySolacePayloadConsumerInterceptorFactory implements ConsumerBindingMessageInterceptorFactory, PriorityOrdered {
    /// Underlying topology.
    private final MicroIntegrationTopology topology;

    /// Underlying configuration.
    private final ConnectorProperties connectorProperties;

    /// Underlying binding properties.
    private final BindingServiceProperties bindingServiceProperties;

    /// Creates an instance of a LegacySolacePayloadConsumerInterceptorFactory.
    ///
    /// @param topology The underlying topology.
    /// @param connectorProperties The underlying configuration.
    /// @param bindingServiceProperties The underlying binding properties.
    LegacySolacePayloadConsumerInterceptorFactory(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties, BindingServiceProperties bindingServiceProperties) {
        this.topology = topology;
        this.connectorProperties = connectorProperties;
        this.bindingServiceProperties = bindingServiceProperties;
    }

    /// Creates an interceptor for the given binding.
    ///
    /// If the binder is not `solace` or the
    /// [WorkflowProperties#getTransform()]
    /// is enabled, no interceptor is created.
    ///
    /// @param binderType The type of the binder.
    /// @param consumerProperties Consumer settings for the binding.
    /// @return The new interceptor, a batch interceptor if the binding is in
    ///   batch mode, or `null` if no interceptor is needed.
    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties) {
        // Only the solace binder delivers JCSMP payload types; every other binder gets no
        // interceptor.
        if (!binderType.equals("solace")) {
            return null;
        }

        String bindingName = consumerProperties.getBindingName();
        String workflowName = topology.binding(bindingName).workflowId();
        // If transform mapping is disabled.
        var workflowProperties = connectorProperties
                .getWorkflows()
                .get(workflowName);
        // With transform enabled, payload conversion belongs to the transform mechanism, so this
        // factory must not convert a second time.
        if (workflowProperties.getTransform().isEnabled()) {
            return null;
        }
        // If the binding is batched.
        var isBatched = this.bindingServiceProperties
                .getBindings()
                .get(bindingName)
                .getConsumer()
                .isBatchMode();

        // Batch-mode bindings deliver a List payload and need the element-wise interceptor; the
        // choice is fixed when the binding is created, not per message.
        if (isBatched) {
            return new BatchInterceptor();
        }
        // The binding is not batched.
        return new Interceptor();
    }

    /// @return Index `Integer.MIN_VALUE`
    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the highest precedence in Spring ordering, so this conversion runs
        // ahead of other interceptor factories, and those then see plain Java types rather than
        // SDT types.
        return Integer.MIN_VALUE;
    }

    /**
     * Strings and byte arrays, like every unmatched type, are returned as the same instance, so
     * callers can detect "unchanged" by identity.
     */
    private static Object convertPayload(final Object payload) {
        if (payload instanceof String || payload instanceof byte[]) {
            return payload;
        } else if (payload instanceof SDTMap) {
            return convertToMap((SDTMap) payload);
        } else if (payload instanceof SDTStream) {
            return convertToList((SDTStream) payload);
        }
        return payload;
    }

    /**
     * Converts recursively into a HashMap: nested maps and streams become maps and lists,
     * ByteArray becomes byte[], and Destination becomes its name. For example, {a: stream[1,
     * map{b: destination "t/x"}]} becomes {a=[1, {b="t/x"}]}.
     */
    private static Object convertToMap(final SDTMap sdtMap) {
        final var map = new HashMap<String, Object>();
        for (var key : sdtMap.keySet()) {
            final Object value;
            try {
                value = sdtMap.get(key);
                if (value instanceof SDTMap) {
                    map.put(key, convertToMap((SDTMap) value));
                } else if (value instanceof SDTStream) {
                    map.put(key, convertToList((SDTStream) value));
                } else if (value instanceof ByteArray) {
                    map.put(key, ((ByteArray) value).asBytes());
                } else if (value instanceof Destination) {
                    map.put(key, ((Destination) value).getName());
                } else {
                    map.put(key, value);
                }
            } catch (SDTException e) {
                // SDTException is checked, so it is wrapped and leaves the interceptor as an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    private static Object convertToList(final SDTStream sdtStream) {
        final var list = new ArrayList<>();
        // Reading moves the stream's cursor, so it is rewound first to read every element,
        // whatever was read before.
        sdtStream.rewind();
        try {
            while (sdtStream.hasRemaining()) {
                final Object value;
                try {
                    value = sdtStream.read();
                } catch (SDTException e) {
                    throw new RuntimeException(e);
                }
                if (value instanceof SDTMap) {
                    list.add(convertToMap((SDTMap) value));
                } else if (value instanceof SDTStream) {
                    list.add(convertToList((SDTStream) value));
                } else if (value instanceof ByteArray) {
                    list.add(((ByteArray) value).asBytes());
                } else if (value instanceof Destination) {
                    list.add(((Destination) value).getName());
                } else {
                    list.add(value);
                }
            }
        } finally {
            // Rewound again in finally, so the stream is left at its start even when a read fails.
            sdtStream.rewind();
        }
        return list;
    }

    /// Basic interceptor which converts JCSMP-specific payloads to Java
    /// equivalents.
    private static final class Interceptor implements ConsumerBindingMessageInterceptor {
        /// {@inheritDoc}
        @Override
        public Message<?> after(Message<?> message) {
            var convertedPayload = convertPayload(message.getPayload());
            // Only SDT maps and streams produce a new object, so every other payload keeps the
            // original message instance.
            if (convertedPayload == message.getPayload()) {
                // Return the message unmodified
                return message;
            }
            return MessageBuilder.createMessage(convertedPayload, message.getHeaders());
        }
    }

    /// Interceptor handling batches of messages.
    private static final class BatchInterceptor implements ConsumerBindingMessageInterceptor {
        /// {@inheritDoc}
        @SuppressWarnings("unchecked")
        @Override
        public Message<?> after(Message<?> message) {
            // A batch payload is assumed to be a List; any other payload type throws
            // ClassCastException. The message is always rebuilt with the original headers, even
            // when no element changed.
            var batchPayloads = (List<Object>)message.getPayload();
            final var convertedPayloads = batchPayloads
                    .stream()
                    .map(LegacySolacePayloadConsumerInterceptorFactory::convertPayload)
                    .toList();
            return MessageBuilder.createMessage(convertedPayloads, message.getHeaders());
        }
    }
}
