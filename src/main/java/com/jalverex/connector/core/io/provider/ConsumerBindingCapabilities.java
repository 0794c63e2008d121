package com.jalverex.connector.core.io.provider;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.Binder;

/**
 * What a consumer binding can do. The defaults describe a binder that acknowledges each message
 * when its delivery returns.
 */
public interface ConsumerBindingCapabilities {
    /**
     * @return the name of the binding
     */
    String getBindingName();

    /**
     * @return how the binding's messages are acknowledged
     */
    default ConsumerAckMode getAcknowledgmentMode() {
        return ConsumerAckMode.AUTO_ACK;
    }

    /**
     * @return how to ack and nack messages asynchronously, or null for the default
     */
    default @Nullable AsyncConsumerAcknowledgmentCustomizer getAsyncAcknowledgmentCustomizer() {
        return null;
    }

    /**
     * @param destination the binding's destination
     * @param group       the binding's consumer group
     * @param binder      the binding's binder
     * @return the name of the binding's error channel, or null when it cannot be known (no group)
     */
    default @Nullable String getErrorsBaseName(String destination, @Nullable String group, Binder<?, ?, ?> binder) {
        return group == null ? null : destination + "." + group + ".errors";
    }

    enum ConsumerAckMode {
        /**
         * The binder acknowledges each message when its delivery returns.
         */
        AUTO_ACK,
        /**
         * Each message carries an acknowledgment callback header, to be acknowledged later.
         */
        CLIENT_ACK_BY_CALLBACK_HEADER
    }
}
