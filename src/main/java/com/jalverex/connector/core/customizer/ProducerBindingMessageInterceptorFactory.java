/*
 * Ordered factory given a binder type and producer properties; it returns an interceptor, or null
 * when it supplies none for that binding.
 */
package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.Ordered;

public interface ProducerBindingMessageInterceptorFactory extends Ordered {
	@Nullable
	ProducerBindingMessageInterceptor createIfNecessary(final String binderType, final ProducerProperties properties);
}
