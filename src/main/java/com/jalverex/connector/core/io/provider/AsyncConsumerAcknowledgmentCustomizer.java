package com.jalverex.connector.core.io.provider;

import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;

/**
 * This component customizes acknowledgment handling for async consumers.
 *
 * <i>The default methods delegate to Spring Integration's
 * {@link org.springframework.integration.acks.AckUtils} utility class.</i>
 */
public interface AsyncConsumerAcknowledgmentCustomizer {

    /**
     * Performs acknowledgment for an async consumer.
     *
     * @param acknowledgmentCallback The acknowledgment callback.
     */
    default void doAck(AcknowledgmentCallback acknowledgmentCallback) {
        // The default accepts through AckUtils; override it when a binder needs its own ack
        // handling.
        AckUtils.accept(acknowledgmentCallback);
    }


    /**
     * Performs NACK handling for an async consumer.
     *
     * @param acknowledgmentCallback The acknowledgment callback.
     * @param exception The failure that caused the NACK.
     */
    default void doNack(AcknowledgmentCallback acknowledgmentCallback, Throwable exception) {
        // The default rejects and ignores the exception, so implementations that need
        // cause-specific handling, such as requeueing, must override this.
        AckUtils.reject(acknowledgmentCallback);
    }
}
