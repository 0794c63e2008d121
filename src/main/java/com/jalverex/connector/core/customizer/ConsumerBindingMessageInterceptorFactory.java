/*
 * Ordered factory given a binder type and consumer properties; it returns an interceptor, or null
 * when it supplies none for that binding.
 */
package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.core.Ordered;

public interface ConsumerBindingMessageInterceptorFactory extends Ordered {
	@Nullable
	ConsumerBindingMessageInterceptor createIfNecessary(final String binderType, final ConsumerProperties properties);
}
