package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;

/**
 * An {@link AsyncPublishAcknowledgmentProvider} for one binder type.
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
