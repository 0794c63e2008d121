package com.jalverex.connector.core.io.provider;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.Binder;

/**
 * What a producer binding can do. The defaults describe a binder that has published a message when
 * its send returns and that takes any payload.
 */
public interface ProducerBindingCapabilities {
    /**
     * @return the name of the binding
     */
    String getBindingName();

    /**
     * @return how the binding confirms a publish
     */
    default ProducerAckMode getAcknowledgmentMode() {
        return ProducerAckMode.SYNC;
    }

    /**
     * @return the provider of publish acknowledgment futures, or null for the default
     */
    default @Nullable AsyncPublishAcknowledgmentProvider getAsyncAcknowledgmentProvider() {
        return null;
    }

    /**
     * @return the payload data types the binding takes
     */
    default PayloadDataTypePolicy payloadDataTypePolicy() {
        return PayloadDataTypePolicy.supportAll().build();
    }

    /**
     * @param destination the binding's destination
     * @param binder      the binding's binder
     * @return the name of the binding's error channel, or null when it cannot be known
     */
    default @Nullable String getErrorsBaseName(String destination, Binder<?, ?, ?> binder) {
        return destination + ".errors";
    }

    enum ProducerAckMode {
        /**
         * A publish is confirmed when the send returns.
         */
        SYNC,
        /**
         * A publish is confirmed later, through what the acknowledgment provider puts in the message's headers.
         */
        ASYNC_BY_CALLBACK_HEADER
    }
}
