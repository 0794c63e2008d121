package com.jalverex.connector.core.workflow;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.Message;

/**
 * A message pipe which applies the configured transformations to a single message.
 */
final class BasicMessagePipe extends AbstractMessagePipe {
    /**
     * Default Constructor.
     * @param outputSender see {@link #outputSender} for more info.
     * @param transformMessageHandler see {@link #transformMessageHandler} for more info.
     * @param legacyHeadersTransformMessageHandler see {@link #legacyHeadersTransformMessageHandler}
     *                                             for more info.
     * @param legacyPayloadTransformMessageHandler see {@link #legacyPayloadTransformMessageHandler}
     *                                             for more info.
     * @param legacyPayloadNarrowingMessageHandler see {@link #legacyPayloadNarrowingMessageHandler}
     *                                             for more info.
     */
    BasicMessagePipe(
        OutputSendingMessageHandler outputSender,
        @Nullable BinderAwareTransformMessageHandler transformMessageHandler,
        @Nullable LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler,
        @Nullable LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler,
        @Nullable LegacyPayloadNarrowingMessageHandler legacyPayloadNarrowingMessageHandler) {
        // All handlers go to the base class unchanged, nulls included. This pipe holds no state of
        // its own and has nothing further to validate.
        super(
            outputSender,
            transformMessageHandler,
            legacyHeadersTransformMessageHandler,
            legacyPayloadTransformMessageHandler,
            legacyPayloadNarrowingMessageHandler);
    }

    /**
     * Builds a transformed message by applying all configured transformations to the source message.
     *
     * <p>
     * This implementation delegates to {@link #applyTransformations(Message)}.
     * </p>
     *
     * @param message The source message to transform.
     * @return The transformed message.
     */
    @Override
    Message<?> buildTransformedMessage(Message<?> message) {
        // The whole message is a single item here, so the transformations run once per call. The
        // batch pipe instead runs them once per row.
        return applyTransformations(message);
    }
}
