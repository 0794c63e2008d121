package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;

/**
 * Provides a {@link java.util.concurrent.CompletableFuture} used to receive acknowledgment from a binder that an outgoing message has been
 * processed.
 * <p>
 * A separate instance of this interface may be registered with Spring as a bean for each specified
 * {@link #binderType()}.
 * </p>
 */
public interface PublishAcknowledgmentProvider extends AsyncPublishAcknowledgmentProvider {
	/**
	 * @return the type of the binder this provider is intended for.
	 */
	String binderType();
}
