package com.jalverex.connector.core.sanitization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.messaging.support.MessageBuilder;

/**
 * A message whose transform fails reaches its binding's error channel; the program logs the error
 * with the message's contents masked. Workflow 8 (not 0) keeps its warnings apart from other
 * tests' in the rate-limited log.
 */
@SpringBootTest(classes = ConnectorApplication.class, properties = {
        "solace.connector.workflows.0.enabled=false",
        "solace.connector.workflows.8.enabled=true",
        "solace.connector.workflows.8.input-bindings[0]=input-8",
        "solace.connector.workflows.8.output-bindings[0]=output-8",
        "solace.connector.workflows.8.transform.enabled=true",
        "solace.connector.workflows.8.transform.expressions[0].transform=target.payload = 1/0",
        "spring.cloud.stream.bindings.input-8.destination=sanitize/in",
        "spring.cloud.stream.bindings.output-8.destination=sanitize/out"})
@ExtendWith(OutputCaptureExtension.class)
class SanitizedErrorLoggingTest {

    @Test
    void errorIsLoggedOnceWithTheFailedMessageMasked(CapturedOutput output) {
        StandInBroker.send("sanitize/in", MessageBuilder.withPayload("card-holder Quixote").setHeader("pin", "xyzzy-pin").build());

        // Waits until the broker records the message as rejected on the input destination, so the
        // failure has been handled before the output is read.
        await().atMost(Duration.ofSeconds(10)).until(() -> !StandInBroker.rejected("sanitize/in").isEmpty());
        // singleElement requires exactly one matching line. On that line both the payload and the
        // pin header appear as their type followed by asterisks.
        assertThat(output.getOut().lines().filter(l -> l.contains("Error received during messaging"))).singleElement()
                .asString().contains("WARN", "failedMessage=GenericMessage [payload=java.lang.String:******", "pin=java.lang.String:******");
        // Searches the whole output, including any stack traces, not just the error line.
        assertThat(output.getOut()).doesNotContain("Quixote", "xyzzy");
    }
}
