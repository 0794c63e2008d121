package com.jalverex.connector.core.message;

import com.jalverex.connector.core.customizer.BatchedMessageContextProvider;
import com.jalverex.connector.core.customizer.DefaultBatchedMessageContextProvider;
import com.jalverex.connector.core.headers.ConnectorHeaders;
import com.jalverex.connector.core.service.WorkflowContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * Picks a BatchedMessageContextProvider by binder type. Batched messages are handled entry by
 * entry; all others are passed to DefaultMutableMessageHandler.
 */
public class MutableMessageLayoutAwareHandler {

    private final DefaultMutableMessageHandler defaultMutableMessageHandler;

    private final WorkflowContext workflowContext;

    private final Map<String, BatchedMessageContextProvider> batchedMessageContextProviders;

    private final BatchedMutableMessageHandlerImpl<Message<?>> batchedMessageMapper = new BatchedMutableMessageHandlerImpl<>(BatchedMutableMessageHandlerImpl.HandlerResponseMode.REPLACE_WHOLE_MESSAGE);

    private final BatchedMutableMessageHandlerImpl<Object> batchedMessageMutator = new BatchedMutableMessageHandlerImpl<>(BatchedMutableMessageHandlerImpl.HandlerResponseMode.REPLACE_PAYLOAD_ONLY);

    /**
     * This provider is used for any binder type that has no registered provider.
     */
    private static final DefaultBatchedMessageContextProvider DEFAULT_BATCHED_MESSAGE_CONTEXT_PROVIDER = new DefaultBatchedMessageContextProvider();

    public MutableMessageLayoutAwareHandler(DefaultMutableMessageHandler defaultMutableMessageHandler,
                                            WorkflowContext workflowContext,
                                            Set<BatchedMessageContextProvider> batchedMessageContextProviders) {
        this.defaultMutableMessageHandler = defaultMutableMessageHandler;
        this.workflowContext = workflowContext;
        // Providers are keyed by binderType. Collectors.toMap throws IllegalStateException on
        // duplicate keys, so two providers for one binder type make construction fail.
        this.batchedMessageContextProviders = batchedMessageContextProviders.stream().collect(Collectors.toMap(BatchedMessageContextProvider::binderType, p -> p));
    }

    /**
     * Calls {@link #map(Message, String, BiFunction)} with a null binder type.
     * This will attempt to retrieve the binder type from the workflow's configuration.
     *
     * @param message The message to be transformed.
     * @param handler A handler that receives the message payload and the headers and promises to return a valid message as result.
     * @return a valid message as returned by the handler.
     */
    public Message<?> map(Message<?> message, BiFunction<Object, MessageHeaderAccessor, Message<?>> handler) {
        return map(message, null, handler);
    }

    /**
     * Maps a given message to a different message. This method delegates to the given handler to handle
     * the message. The original headers of the original Message will be preserved. The returned message is allowed
     * to have different headers.
     * <p>
     * If the provided message is batched, then the binder must have a supported {@link BatchedMessageContextProvider}.
     * </p>
     *
     * @param message The message to be transformed.
     * @param binderType The binder type of the binder used by the workflow generating the message. May be null.
     * @param handler A handler that receives the message payload and the headers and promises to return a valid message as result.
     * @return a valid message as returned by the handler.
     */
    public Message<?> map(Message<?> message, @Nullable String binderType, BiFunction<Object, MessageHeaderAccessor, Message<?>> handler) {
        BatchedMessageContextProvider batchedMessageContextProvider = getBatchedMessageContextProvider(message, binderType);
        // The chosen provider, even the default one, decides whether the message is treated as
        // batched.
        if (batchedMessageContextProvider.isBatchedMessage(message)) {
            return batchedMessageMapper.handleMessage(message, batchedMessageContextProvider, handler);
        }
        return defaultMutableMessageHandler.map(message, handler);
    }

    /**
     * Calls {@link #mutate(Message, String, BiFunction)} with a null binder type.
     * This will attempt to retrieve the binder type from the workflow's configuration.
     *
     * @param message The message to be transformed.
     * @param handler A handler that receives the message payload and the headers and promises to return a new payload as result.
     * @return a message carrying the payload returned by the handler.
     */
    public Message<?> mutate(Message<?> message, BiFunction<Object, MessageHeaderAccessor, Object> handler) {
        return mutate(message, null, handler);
    }

    /**
     * Mutates the payload of a given message. This method delegates to the given handler to handle
     * the message. The resulting payload object replaces the payload of the original Message. The original headers
     * of the original Message will be preserved in the returned message.
     * <p>
     * If the provided message is batched, then the binder must have a supported {@link BatchedMessageContextProvider}.
     * </p>
     *
     * @param message The message to be transformed.
     * @param binderType The binder type of the binder used by the workflow generating the message. May be null.
     * @param handler A handler that receives the message payload and its headers and promises to return a new payload as result.
     * @return a message carrying the payload returned by the handler.
     */
    public Message<?> mutate(Message<?> message, @Nullable String binderType, BiFunction<Object, MessageHeaderAccessor, Object> handler) {
        BatchedMessageContextProvider batchedMessageContextProvider = getBatchedMessageContextProvider(message, binderType);
        if (batchedMessageContextProvider.isBatchedMessage(message)) {
            return batchedMessageMutator.handleMessage(message, batchedMessageContextProvider, handler);
        }
        return defaultMutableMessageHandler.mutate(message, handler);
    }

    private BatchedMessageContextProvider getBatchedMessageContextProvider(Message<?> message, @Nullable String binderType) {
        if (binderType == null) {
            String workflowId = message.getHeaders().get(ConnectorHeaders.WORKFLOW_ID, String.class);
            // When no binder type is given, the workflow ID header is required. Without it,
            // IllegalArgumentException is thrown.
            Assert.notNull(workflowId, "Binder type must be provided if the message does not contain a workflow ID header");

            // Only the first input binder type is used. An empty collection makes next() throw
            // NoSuchElementException.
            binderType = workflowContext.getInputBinderTypesForWorkflow(workflowId).iterator().next();
        }
        // An unknown binder type falls back to the default provider instead of failing.
        return batchedMessageContextProviders.getOrDefault(binderType, DEFAULT_BATCHED_MESSAGE_CONTEXT_PROVIDER);
    }

    private static final class BatchedMutableMessageHandlerImpl<V> {

        private BatchedMutableMessageHandlerImpl(HandlerResponseMode handlerResponseMode) {
            this.handlerResponseMode = handlerResponseMode;
        }

        private final HandlerResponseMode handlerResponseMode;

        public Message<?> handleMessage(Message<?> batchedMessage,
                                        BatchedMessageContextProvider batchedMessageContextProvider,
                                        BiFunction<Object, MessageHeaderAccessor, V> mapper) {
            // Entries in both lists are replaced with set, so both lists must be modifiable.
            List<Object> batchedPayloads = batchedMessageContextProvider.getBatchedPayloads(batchedMessage);
            List<Map<String, Object>> batchedHeaders = batchedMessageContextProvider.getBatchedHeaders(batchedMessage);

            if (batchedHeaders == null) throw new IllegalArgumentException("Malformed batched message: Missing batched headers");
            // Payload i is paired with header map i. For example, 3 payloads with 2 header maps
            // are rejected.
            if (batchedPayloads.size() != batchedHeaders.size()) {
                throw new IllegalArgumentException(
                    String.format("Malformed batched message: batched payloads and batched headers have mismatched sizes, %s != %s",
                        batchedPayloads.size(), batchedHeaders.size()));
            }

            boolean createNewMessageInstance = false;
            MessageHeaderAccessor batchedMessageHeaderAccessor = MessageHeaderAccessor.getAccessor(batchedMessage);
            // This is the outer batched message's headers: they are copied when not mutable, and a
            // new outer message is then built at the end.
            if (batchedMessageHeaderAccessor == null || !batchedMessageHeaderAccessor.isMutable()) {
                batchedMessageHeaderAccessor = MessageHeaderAccessor.getMutableAccessor(batchedMessage);
                batchedMessageHeaderAccessor.setLeaveMutable(true);
                createNewMessageInstance = true;
            }

            for (int i = 0; i < batchedPayloads.size(); i++) {
                Object payload = batchedPayloads.get(i);
                Map<String, Object> headers = batchedHeaders.get(i);

                // Only MessageHeaders can carry an accessor. A plain map always takes the copy
                // branch below.
                MessageHeaderAccessor headerAccessor = headers instanceof MessageHeaders messageHeaders ? MessageHeaderAccessor.getAccessor(messageHeaders, null) : null;
                if (headerAccessor == null || !headerAccessor.isMutable()) {
                    headerAccessor = headers instanceof MessageHeaders
                        ? MessageHeaderAccessor.fromMessageHeaders((MessageHeaders) headers)
                        : MessageHeaderAccessor.fromMap(headers);
                    headerAccessor.setLeaveMutable(true);
                    // The editable copy replaces the entry in the list, so the handler's edits
                    // land in the batch's header list.
                    batchedHeaders.set(i, headerAccessor.getMessageHeaders());
                }

                V handlerResponse = mapper.apply(payload, headerAccessor);

                Assert.notNull(handlerResponse, "Return value must not be null");

                Object newPayload;
                switch (handlerResponseMode) {
                    case REPLACE_WHOLE_MESSAGE:
                        if (handlerResponse instanceof Message<?> overwrittenMessage) {
                            // In this mode the entry's headers are replaced with those of the
                            // returned message.
                            batchedHeaders.set(i, overwrittenMessage.getHeaders());
                            newPayload = overwrittenMessage.getPayload();
                        } else {
                            throw new IllegalArgumentException("A message was expected from the message handler, " +
                                "but a " + handlerResponse.getClass().getName() + " was returned instead");
                        }
                        break;
                    case REPLACE_PAYLOAD_ONLY:
                        newPayload = handlerResponse;
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }

                // This is a reference comparison, so the list is written only when the handler
                // returned a different object.
                if (payload != newPayload) {
                    batchedPayloads.set(i, newPayload);
                }
            }

            // The outer payload object is reused as is. A new outer message is built only when the
            // outer headers were copied.
            return createNewMessageInstance
                ? MessageBuilder.createMessage(batchedMessage.getPayload(), batchedMessageHeaderAccessor.getMessageHeaders())
                : batchedMessage;
        }

        /**
         * Reflects two possible ways in which the response can be treated by the message handler
         */
        private enum HandlerResponseMode {
            /**
             * Indicates that handler response should replace the entire message
             */
            REPLACE_WHOLE_MESSAGE,

            /**
             * Indicates that handler response should replace just the payload of the message
             */
            REPLACE_PAYLOAD_ONLY
        }
    }

    /**
     * This looks up a provider directly by binder type, with the same default fallback. No
     * workflow header is needed.
     */
    public BatchedMessageContextProvider getBatchedMessageContextProvider(String binderType) {
        return batchedMessageContextProviders.getOrDefault(binderType, DEFAULT_BATCHED_MESSAGE_CONTEXT_PROVIDER);
    }
}
