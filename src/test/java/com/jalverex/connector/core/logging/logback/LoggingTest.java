/*
 * Starts the program by hand under the solaceCloud profile, once for all tests. Every explicitly
 * configured logger level is saved first, and the saved levels are restored after the context
 * closes. The tests read levels through the LoggingSystem and drive the rate-limiting turbo filter
 * found in logback's context. They also send a message straight into the input-0 channel to check
 * MDC handling, and check that an exception carrying a failed message is logged with its payload
 * and headers masked.
 */
package com.jalverex.connector.core.logging.logback;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.LoggerContext;

import com.jalverex.connector.app.ConnectorApplication;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggerConfiguration;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

/**
 * The program's logging (logback-spring.xml) under the solaceCloud profile. The profile raises logging levels JVM-wide,
 * so the context is built by hand and the levels are put back afterwards.
 */
@ExtendWith(OutputCaptureExtension.class)
class LoggingTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingTest.class);
    /**
     * Obtained through the same class loader as the program, so the levels read and set here are
     * the ones the program's logging uses.
     */
    private static final LoggingSystem LOGGING_SYSTEM = LoggingSystem.get(LoggingTest.class.getClassLoader());
    private static Map<String, LogLevel> levelsBefore;
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        // Only loggers with a configured level are saved. Collectors.toMap rejects null values,
        // and loggers with only an inherited level have nothing to restore.
        levelsBefore = LOGGING_SYSTEM.getLoggerConfigurations().stream().filter(c -> c.getConfiguredLevel() != null)
                .collect(Collectors.toMap(LoggerConfiguration::getName, LoggerConfiguration::getConfiguredLevel));
        // Port 0 lets the server pick a free port. DEBUG on logging.verbose and ERROR on
        // logging.quiet give one level below WARN and one above it for the profile to act on.
        context = new SpringApplicationBuilder(ConnectorApplication.class).profiles("solaceCloud").run(
                "--server.port=0",
                "--spring.cloud.stream.bindings.input-0.destination=logging/in",
                "--spring.cloud.stream.bindings.output-0.destination=logging/out",
                "--logging.level.logging.verbose=DEBUG",
                "--logging.level.logging.quiet=ERROR");
    }

    @AfterAll
    static void stop() {
        context.close();
        levelsBefore.forEach(LOGGING_SYSTEM::setLogLevel);
    }

    @Test
    void solaceCloudRaisesConfiguredLevelsToWarn() {
        // DEBUG is raised to WARN while ERROR stays as it is, so the profile sets a floor at WARN
        // rather than forcing every level to WARN.
        assertThat(LOGGING_SYSTEM.getLoggerConfiguration("logging.verbose").getConfiguredLevel()).isEqualTo(LogLevel.WARN);
        assertThat(LOGGING_SYSTEM.getLoggerConfiguration("logging.quiet").getConfiguredLevel()).isEqualTo(LogLevel.ERROR);
    }

    @Test
    void repeatedWarningsAreRateLimitedWithSummary(CapturedOutput output) {
        // Takes the first RateLimitingTurboFilter in logback's turbo filter list; orElseThrow
        // fails the test if none is installed.
        var filter = (RateLimitingTurboFilter) ((LoggerContext) LoggerFactory.getILoggerFactory()).getTurboFilterList()
                .stream().filter(RateLimitingTurboFilter.class::isInstance).findFirst().orElseThrow();
        // As <countThreshold>2</countThreshold> in logback-spring.xml would; by default summaries come every 5 minutes.
        filter.setCountThreshold(2);
        try {
            for (int i = 0; i < 3; i++) {
                LOGGER.warn("Disk almost full");
            }
        } finally {
            // The threshold is put back in finally, so a failure while logging cannot leave it set
            // at 2 for later tests.
            filter.setCountThreshold(0);
        }
        // With limit -1 the split keeps trailing empty parts, so exactly 2 parts means the text
        // appears exactly once. Of the 3 warnings, the first is printed and the other 2 are
        // suppressed, which the summary reports as 2 suppressed and 3 in total.
        assertThat(output.getOut().split("Disk almost full", -1)).hasSize(2);
        assertThat(output.getOut()).contains("[rate-limited] 2 occurrences of WARN events (exception -, workflow -)"
                + " suppressed since last log; 3 total since first seen");
    }

    /** A workflow takes its id out of the logging context after the send, and leaves other entries there. */
    @Test
    void workflowSendLeavesOtherLoggingContextEntries() {
        // An unrelated MDC entry that the workflow must leave in place.
        MDC.put("trace_id", "t-1");
        try {
            // A callback that does nothing fills the acknowledgment header; nothing here checks
            // the acknowledgment itself.
            AcknowledgmentCallback callback = new AcknowledgmentCallback() {
                @Override
                public void acknowledge(Status status) {
                }

                @Override
                public void noAutoAck() {
                }
            };
            // The message goes straight into the input-0 channel bean, bypassing the broker. The
            // MDC checks below read this thread's MDC, so they rely on the workflow running within
            // send on the calling thread.
            assertThat(context.getBean("input-0", MessageChannel.class).send(MessageBuilder.withPayload("m")
                    .setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, callback).build())).isTrue();
            assertThat(MDC.get("trace_id")).isEqualTo("t-1");
            assertThat(MDC.get("workflow_id")).isNull();
        } finally {
            MDC.remove("trace_id");
        }
    }

    @Test
    void failedMessageInLoggedExceptionIsMasked(CapturedOutput output) {
        // Both the payload and a header hold text containing "secret", so any unmasked value would
        // show up in the final check.
        var failed = MessageBuilder.withPayload("secret-payload").setHeader("token", "secret-token").build();
        // The message sits inside a MessagingException that is itself the cause of the logged
        // exception, so masking must reach nested causes. The payload is then printed as its type
        // followed by asterisks.
        LOGGER.error("Delivery failed", new IllegalStateException(new MessagingException(failed, "boom")));
        assertThat(output.getOut()).contains("Delivery failed", "payload=java.lang.String:******")
                .doesNotContain("secret");
    }
}
