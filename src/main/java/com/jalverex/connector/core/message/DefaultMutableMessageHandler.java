package com.jalverex.connector.core.message;

import java.util.function.BiFunction;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * A utility class to handle a message mutation.
 *
 * It lets the handler mutate the message headers in place instead of requiring the handler to return a new copy of the message.
 */
public class DefaultMutableMessageHandler {

    /**
     * In this mode the handler must return a whole Message, and that message replaces the input.
     */
    private final DefaultMutableMessageHandlerImpl<Message<?>> messageMapper = new DefaultMutableMessageHandlerImpl<>(DefaultMutableMessageHandlerImpl.HandlerResponseMode.REPLACE_WHOLE_MESSAGE);

    /**
     * In this mode the handler returns only a payload. The possibly copied headers are kept.
     */
    private final DefaultMutableMessageHandlerImpl<Object> messageMutator = new DefaultMutableMessageHandlerImpl<>(DefaultMutableMessageHandlerImpl.HandlerResponseMode.REPLACE_PAYLOAD_ONLY);

    public DefaultMutableMessageHandler() {
    }

    /**
     * Maps a given message to a different message. This method delegates to the given handler to handle
     * the message. The original headers of the original Message will be preserved. The returned message is allowed
     * to have different headers.
     *
     * @param message The message to be transformed.
     * @param handler A handler that receives the message payload and the headers and promises to return a valid message as result.
     * @return a valid message as returned by the handler.
     */
    public Message<?> map(Message<?> message, BiFunction<Object, MessageHeaderAccessor, Message<?>> handler) {
        return messageMapper.handleMessage(message, handler);
    }

    /**
     * Mutates the payload of a given message. This method delegates to the given handler to handle
     * the message. The resulting payload object replaces the payload of the original Message. The original headers
     * of the original Message will be preserved in the returned message.
     *
     * @param message The message to be transformed.
     * @param handler A handler that receives the message payload and its headers and promises to return a new payload as result.
     * @return a message carrying the payload returned by the handler.
     */
    public Message<?> mutate(Message<?> message, BiFunction<Object, MessageHeaderAccessor, Object> handler) {
        return messageMutator.handleMessage(message, handler);
    }

    private static class DefaultMutableMessageHandlerImpl<V> {

        private final HandlerResponseMode handlerResponseMode;

        private DefaultMutableMessageHandlerImpl(HandlerResponseMode handlerResponseMode) {
            this.handlerResponseMode = handlerResponseMode;
        }

        /**
         * Handles the given message by delegating to the given handler. Depending on the response mode,
         * the return value replaces either the payload or the whole message. The original headers of the
         * original message are made available for mutation.
         *
         * @param message The message to be transformed.
         * @param handler A handler that receives the message payload and its headers and returns a new payload or message
         * @return the resulting message
         */
        public Message<?> handleMessage(Message<?> message, BiFunction<Object, MessageHeaderAccessor, V> handler) {

            Message<?> result;
            // This becomes true when the headers had to be copied. The handler's edits then exist
            // only in the copy, so a new message must carry them.
            boolean createNewMessageInstance = false;

            MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getAccessor(message);

            // We want the original headers to be mutated, so make them mutable if they are not mutable yet
            if (headerAccessor == null || !headerAccessor.isMutable()) {
                // The message's own headers cannot be edited here, so the edits go into a copy.
                headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
                // This keeps the copied headers editable after getMessageHeaders is called, so
                // later steps can still change them.
                headerAccessor.setLeaveMutable(true);

                createNewMessageInstance = true;
            }

            V handlerResponse = handler.apply(message.getPayload(), headerAccessor);

            // A null response is rejected with IllegalArgumentException before the response mode
            // is examined.
            Assert.notNull(handlerResponse, "Return value must not be null");

            switch (handlerResponseMode) {

                case REPLACE_WHOLE_MESSAGE:
                    // In this mode any header copy made above is discarded. The returned message's
                    // headers are used as they are.
                    if (handlerResponse instanceof Message<?> overwrittenMessage) {
                        result = overwrittenMessage;
                    } else {
                        throw new IllegalArgumentException("A message was expected from the message handler, " +
                            "but a " + handlerResponse.getClass().getName() + " was returned instead");
                    }
                    break;

                case REPLACE_PAYLOAD_ONLY:

                    // This is a reference comparison: an equal but distinct payload object still
                    // forces a new message.
                    createNewMessageInstance |= message.getPayload() != handlerResponse;

                    // The original instance is returned only when its headers were already mutable
                    // and the payload object is unchanged. Header edits were then made in place.
                    result = createNewMessageInstance
                        ? MessageBuilder.createMessage(handlerResponse, headerAccessor.getMessageHeaders())
                        : message;
                    break;

                default:
                    // This is reachable only if a new enum constant is added without a matching
                    // case.
                    throw new IncompatibleClassChangeError();
            }

            return result;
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
}
