/*
 * Deprecated hook that maps a consumed payload, together with its mutable headers, for one input
 * binder type and returns the new payload.
 */
package com.jalverex.connector.core.customizer;

import org.springframework.messaging.support.MessageHeaderAccessor;

@Deprecated
public interface LegacyMessageMapperAdapter {

	String getInputBinderType();

	Object apply(Object payload, MessageHeaderAccessor headers);
}
