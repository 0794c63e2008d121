/*
 * Wraps a logback throwable proxy so that rendered exception messages have any Spring
 * MessagingException failed message replaced by its sanitized form. Both the plain and the
 * overriding message are rewritten on each call. Cause and suppressed proxies are wrapped in turn,
 * so the whole chain a converter prints goes through the same replacement. Class names, stack
 * frames, common-frame counts and the cycle flag pass through unchanged.
 */
package com.jalverex.connector.core.logging.logback;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;

import com.jalverex.connector.core.sanitization.MessageSanitizer;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.messaging.MessagingException;

final class SanitizingThrowableProxy implements IThrowableProxy {

  private final IThrowableProxy proxied;

  private static final MessageSanitizer MESSAGE_SANITIZER = new MessageSanitizer();

  SanitizingThrowableProxy(IThrowableProxy proxied) {
    this.proxied = proxied;
  }

  @Override
  public @Nullable String getMessage() {
    return sanitizeMessage(proxied.getMessage());
  }

  @Override
  public @Nullable String getOverridingMessage() {
    return sanitizeMessage(proxied.getOverridingMessage());
  }

  private @Nullable String sanitizeMessage(@Nullable String message) {
    if (message == null) {
      return null;
    }
    // Unpack the throwable to check for any Spring MessagingException with a failed message.
    // Both message and failedMessage are converted to strings for plain text replacement.
    if (proxied instanceof ThrowableProxy throwableProxy) {
      // Walks the full cause chain of the live throwable, so a nested MessagingException still
      // gets its text replaced when an outer exception copied that text into its own message.
      for (var throwable : ExceptionUtils.getThrowables(throwableProxy.getThrowable())) {
        if (throwable instanceof MessagingException messagingException && messagingException.getFailedMessage() != null) {
          // This is a plain substring replacement, so only text that exactly equals the failed
          // message's toString is rewritten.
          message = message.replace(
              messagingException.getFailedMessage().toString(),
              MESSAGE_SANITIZER.sanitizeMessage(messagingException.getFailedMessage()).toString());
        }
      }
    }
    return message;
  }

  @Override
  public String getClassName() {
    return proxied.getClassName();
  }

  @Override
  public StackTraceElementProxy[] getStackTraceElementProxyArray() {
    return proxied.getStackTraceElementProxyArray();
  }

  @Override
  public int getCommonFrames() {
    return proxied.getCommonFrames();
  }

  @Override
  public @Nullable IThrowableProxy getCause() {
    IThrowableProxy cause = proxied.getCause();
    return cause != null ? new SanitizingThrowableProxy(cause) : null;
  }

  @Override
  public IThrowableProxy[] getSuppressed() {
    // Null entries are dropped rather than wrapped.
    return Stream.of(proxied.getSuppressed())
        .filter(Objects::nonNull)
        .map(SanitizingThrowableProxy::new)
        .toArray(IThrowableProxy[]::new);
  }

  @Override
  public boolean isCyclic() {
    return proxied.isCyclic();
  }

  IThrowableProxy getProxied() {
    return proxied;
  }
}
