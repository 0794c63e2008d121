/*
 * Creates a publish-confirmation future for each outgoing message. A fresh CorrelationData is
 * stored in the solace_scst_confirmCorrelation header, and its future is returned so the caller
 * can wait for the publish result. The payload argument is not used.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;
import com.jalverex.spring.cloud.stream.binder.util.CorrelationData;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.support.MessageHeaderAccessor;

final class SolaceAsyncPublishAcknowledgmentProvider implements AsyncPublishAcknowledgmentProvider {
    @Override
    public CompletableFuture<@Nullable Void> createFuture(MessageHeaderAccessor headerAccessor, Object payload) {
        var correlationData = new CorrelationData();
        headerAccessor.setHeader("solace_scst_confirmCorrelation", correlationData);
        return correlationData.getFuture();
    }
}
