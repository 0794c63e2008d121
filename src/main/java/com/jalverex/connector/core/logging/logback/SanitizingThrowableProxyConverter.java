/*
 * Renders stack traces like logback's standard throwable converter, but wraps the proxy first so
 * exception messages come out sanitized.
 */
package com.jalverex.connector.core.logging.logback;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

public final class SanitizingThrowableProxyConverter extends ThrowableProxyConverter {

	@Override
	protected String throwableProxyToString(IThrowableProxy tp) {
		return super.throwableProxyToString(new SanitizingThrowableProxy(tp));
	}
}
