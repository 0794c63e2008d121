package com.jalverex.connector.core.customizer;

/**
 * This component customizes acknowledgment handling for async consumers. It is binder type-specific.
 *
 * <i>The default methods delegate to Spring Integration's
 * {@link org.springframework.integration.acks.AckUtils} utility class.</i>
 */
public interface AsyncConsumerAcknowledgmentCustomizer extends com.jalverex.connector.core.io.provider.AsyncConsumerAcknowledgmentCustomizer {

	/**
	 * The binder type for which this interface provides custom acknowledgment functionality.
	 *
	 * @return the binder type
	 */
	String binderType();
}
