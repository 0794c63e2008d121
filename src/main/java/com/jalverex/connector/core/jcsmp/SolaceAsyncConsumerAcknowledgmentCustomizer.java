/*
 * Gives Solace consumers their nack behaviour: doNack ignores the failure passed in and always
 * asks AckUtils to requeue the message through the acknowledgment callback.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.io.provider.AsyncConsumerAcknowledgmentCustomizer;

import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;

final class SolaceAsyncConsumerAcknowledgmentCustomizer implements AsyncConsumerAcknowledgmentCustomizer {
    @Override
    public void doNack(AcknowledgmentCallback acknowledgmentCallback, Throwable e) {
        // A nack requeues the message
        AckUtils.requeue(acknowledgmentCallback);
    }
}
