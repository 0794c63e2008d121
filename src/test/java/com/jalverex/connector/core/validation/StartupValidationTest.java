/*
 * Starts the connector application with a base set of bindings plus the settings of each case, and
 * expects the start to throw with the given message somewhere in the stack trace. The first table
 * covers constraint violations in the settings. The second covers per-workflow validation, whose
 * messages also name workflow 0. If a start succeeds, start closes the context, and the assertion
 * then fails because nothing was thrown.
 */
package com.jalverex.connector.core.validation;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.app.ConnectorApplication;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * The program refuses to start, with the rule's own message, when its settings break a rule.
 * Arguments are given on the command line, above application.yml.
 */
class StartupValidationTest {
    /**
     * Prefix put before each argument that lacks a leading "--", so "0.enabled=false" becomes a
     * setting of workflow 0.
     */
    private static final String W = "--solace.connector.workflows.";

    /**
     * Each row holds the expected message and then the arguments, separated by spaces; the
     * leader-election row passes a full property name, so it is not prefixed with W.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            At least 1 workflow must be enabled | 0.enabled=false
            Workflow names must be unique | 1.enabled=true 1.name=orders 1.input-bindings[0]=input-1 1.output-bindings[0]=output-1 1.transform.enabled=true
            A management queue must be defined for leader-election modes [ACTIVE_STANDBY] | --solace.connector.management.leader-election.mode=ACTIVE_STANDBY
            backOffMaxInterval must be greater than backOffInitialInterval | 0.retry.enabled=true 0.retry.back-off-initial-interval=20000 0.retry.back-off-max-interval=10000
            must be greater than or equal to -1, but not zero | 0.acknowledgment.back-pressure-threshold=0
            """)
    void settingsBreakingAConstraintStopTheStart(String message, String arguments) {
        // hasStackTraceContaining also searches the causes, where the validation error sits
        // beneath Spring's startup exceptions.
        assertThatThrownBy(() -> start(arguments)).hasStackTraceContaining(message);
    }

    /**
     * In the DMQ row, binding dmq-0 is put on binder other, of type standin, while the check
     * requires the solace binder; the last row combines transform with transform-headers.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            Transform must be enabled | 0.transform.enabled=false
            DMQ Producer binding 'dmq-0' must use 'solace' binder, but was using 'standin' | 0.dead-message-queue.enabled=true 0.dead-message-queue.binding=dmq-0 --spring.cloud.stream.bindings.dmq-0.destination=val/dmq --spring.cloud.stream.bindings.dmq-0.binder=other --spring.cloud.stream.binders.other.type=standin --spring.cloud.stream.binders.solace.type=solace
            transform feature cannot be used together with transform-payloads or transform-headers | 0.transform-headers.expressions.h='x'
            """)
    void workflowBreakingAValidationStopsTheStart(String message, String arguments) {
        assertThatThrownBy(() -> start(arguments))
                .hasStackTraceContaining("Detected invalid configuration for workflow [ 0 ]").hasStackTraceContaining(message);
    }

    /** Arguments without "--" are workflow settings. */
    private static void start(String arguments) {
        // Bindings for inputs and outputs 0 and 1 come first, so every case has the destinations
        // it needs; splitting on single spaces means that no value may contain a space.
        String[] args = Stream.concat(Stream.of("--server.port=0", "--spring.cloud.stream.bindings.input-0.destination=val/in",
                        "--spring.cloud.stream.bindings.output-0.destination=val/out", "--spring.cloud.stream.bindings.input-1.destination=val/in1",
                        "--spring.cloud.stream.bindings.output-1.destination=val/out1"),
                Stream.of(arguments.split(" ")).map(a -> a.startsWith("--") ? a : W + a)).toArray(String[]::new);
        new SpringApplicationBuilder(ConnectorApplication.class).run(args).close();
    }
}
