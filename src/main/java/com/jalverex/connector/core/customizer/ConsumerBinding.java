/*
 * Immutable pairing of a binder type, a destination and Spring Cloud Stream consumer properties,
 * passed as a list to ConfigurationValidation.validateConfiguration. The getter returns the stored
 * properties object itself, so changes made through it are shared.
 */
package com.jalverex.connector.core.customizer;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public final class ConsumerBinding {
	private final String binderType;
	private final String destination;
	private final ConsumerProperties properties;

	public ConsumerBinding(final String binderType, final String destination, final ConsumerProperties properties) {
		this.binderType = binderType;
		this.destination = destination;
		this.properties = properties;
	}

	public String getBinderType() {
		return binderType;
	}

	public String getDestination() {
		return destination;
	}

	public ConsumerProperties getProperties() {
		return properties;
	}
}
