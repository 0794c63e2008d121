package com.jalverex.connector.core.io.provider;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * Provides a {@link CompletableFuture} used to receive acknowledgment from a binder that an outgoing message has been
 * processed.
 */
public interface AsyncPublishAcknowledgmentProvider {
    /**
     * Add acknowledgment headers (if any) to the outbound message, and return a future that the binder will complete
     * when it receives acknowledgment of having processed that message.
     *
     * @param headerAccessor the publish message's current header accessor.
     * @param payload        the publish message's current payload.
     * @return a future that the binder will complete when it receives acknowledgment of having processed that message.
     */
    CompletableFuture<@Nullable Void> createFuture(MessageHeaderAccessor headerAccessor, Object payload);
}
