/*
 * Logs each message that reaches this handler at one fixed level. createLogStatement chooses a
 * template and arguments from the payload type, and handleMessageInternal feeds them into an SLF4J
 * fluent logging call. Any message that gets printed is first masked by MessageSanitizer.
 */
package com.jalverex.connector.core.sanitization;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;
import org.slf4j.spi.LoggingEventBuilder;
import org.springframework.integration.handler.AbstractMessageHandler;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

public final class SanitizingLoggingHandler extends AbstractMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SanitizingLoggingHandler.class);
    private static final MessageSanitizer MESSAGE_SANITIZER = new MessageSanitizer();

    /**
     * Fixed at construction; every message this handler receives is logged at this level.
     */
    private final Level level;

    SanitizingLoggingHandler(Level level) {
        this.level = level;
    }

    protected void handleMessageInternal(Message<?> message) {
        try {
            var statement = createLogStatement(message);

            LoggingEventBuilder loggingEventBuilder = LOGGER.atLevel(this.level).setMessage(statement.message);

            for (var arg : statement.arguments) {
                loggingEventBuilder.addArgument(arg);
            }

            loggingEventBuilder.log();
        } finally {
            // Removes the workflow id that a failed workflow send leaves in the MDC, even when
            // logging throws; other entries stay.
            MDC.remove("workflow_id");
        }
    }

    /**
     * Order matters: a MessagingException is also a Throwable, so it is checked first to reach its
     * failed message. If there is no failed message, it falls through to the plain Throwable
     * branch.
     */
    private LogStatement createLogStatement(Message<?> message) {
        var payload = message.getPayload();

        if (payload instanceof MessagingException messagingException) {
            var failedMessage = messagingException.getFailedMessage();
            if (failedMessage != null) {
                // There is one placeholder for the masked message; the trailing exception has no
                // placeholder, so SLF4J logs it as the event's throwable with its stack trace.
                return new LogStatement("Error received during messaging, failedMessage={}", MESSAGE_SANITIZER.sanitizeMessage(failedMessage), payload);
            }
        }

        if (payload instanceof Throwable) {
            // With no placeholders, the Throwable argument is logged as the event's exception.
            return new LogStatement("Error received during messaging", payload);
        }

        if (payload instanceof Message<?> nestedMessage) {
            return new LogStatement("{}", MESSAGE_SANITIZER.sanitizeMessage(nestedMessage));
        }

        // Any other payload is passed to SLF4J as it is, without masking.
        return new LogStatement("{}", payload);
    }

    /**
     * The varargs constructor wraps the arguments in a fixed-size list, which is read only by the
     * loop above.
     */
    private record LogStatement(String message, List<Object> arguments) {
        private LogStatement(String message, Object... arguments) {
            this(message, Arrays.asList(arguments));
        }
    }
}
