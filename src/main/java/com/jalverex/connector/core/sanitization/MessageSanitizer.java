/*
 * Builds a copy of a Spring message in which the payload and every header value are replaced by
 * the value's class name plus a fixed mask, so a log shows the types but not the content.
 */
package com.jalverex.connector.core.sanitization;

import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

public final class MessageSanitizer {
    public Message<?> sanitizeMessage(Message<?> message) {
        var sanitizedHeaders = message.getHeaders()
                .entrySet()
                .stream()
                .collect(
                        Collectors.toMap(Map.Entry::getKey, (h) -> createSanitizedValueWithType(h.getValue()))
                );

        return MessageBuilder
                .withPayload(createSanitizedValueWithType(message.getPayload()))
                .copyHeaders(sanitizedHeaders)
                .build();
    }

    /**
     * For example, an Integer 42 becomes "java.lang.Integer:******"; a null value stays null.
     */
    private @Nullable String createSanitizedValueWithType(@Nullable Object value) {
        return value != null ? String.format("%s:%s", value.getClass().getName(), "******") : null;
    }
}
