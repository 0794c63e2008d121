/*
 * Supplies publish acknowledgment futures for the "solace" binder type by attaching a new
 * CorrelationData to each outgoing message's headers.
 */
package com.jalverex.connector.core.jcsmp;

import com.jalverex.connector.core.customizer.PublishAcknowledgmentProvider;
import com.jalverex.spring.cloud.stream.binder.util.CorrelationData;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.support.MessageHeaderAccessor;

public final class SolacePublishAcknowledgmentProvider implements PublishAcknowledgmentProvider {
	@Override
	public String binderType() {
		return "solace";
	}

	@Override
	public CompletableFuture<@Nullable Void> createFuture(MessageHeaderAccessor headerAccessor, Object payload) {
		CorrelationData correlationData = new CorrelationData();
		// The returned future belongs to the correlation object placed under this header, so each
		// message gets its own future rather than a shared one.
		headerAccessor.setHeader("solace_scst_confirmCorrelation", correlationData);
		return correlationData.getFuture();
	}
}
