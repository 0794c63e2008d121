/*
 * Runs the connector with the legacy message transform switched on by the Legacy configuration,
 * and checks four workflows. Each test sends to a StandInBroker destination and then reads what
 * was published or what the captured log says. The legacy settings use transform-headers
 * expressions keyed by header name and transform-payloads expression lists that read payload and
 * headers directly. Legacy also replaces the capabilities of the solace producers so that object
 * and array payloads are narrowed, which the workflow 2 test observes.
 */
package com.jalverex.connector.core.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.connector.core.capability.EnableLegacyMessageTransform;
import com.jalverex.connector.core.io.provider.PayloadDataType;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Legacy transforms with transform off: workflow 0 sets a header and the payload, workflow 1's
 * payload expression yields null, workflow 2 makes a map or list for producers that take neither,
 * workflow 3 sets a header and then the payload from it in each row of a batch.
 */
@SpringBootTest(classes = {ConnectorApplication.class, LegacyTransformTest.Legacy.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=legacy/in",
        "spring.cloud.stream.bindings.output-0.destination=legacy/out",
        "solace.connector.workflows.0.transform.enabled=false",
        "solace.connector.workflows.0.transform-headers.expressions.size=payload.length",
        "solace.connector.workflows.0.transform-payloads.expressions[0].transform="
                + "#isPayloadBytes(payload) ? new String(payload).toUpperCase() : 'not bytes'",
        "solace.connector.workflows.1.enabled=true",
        "solace.connector.workflows.1.input-bindings[0]=input-1",
        "solace.connector.workflows.1.output-bindings[0]=output-1",
        "solace.connector.workflows.1.transform-payloads.expressions[0].transform=null",
        "spring.cloud.stream.bindings.input-1.destination=legacy/null/in",
        "spring.cloud.stream.bindings.output-1.destination=legacy/null/out",
        "solace.connector.workflows.2.enabled=true",
        "solace.connector.workflows.2.input-bindings[0]=input-2",
        "solace.connector.workflows.2.output-bindings[0]=output-2",
        "solace.connector.workflows.2.transform-payloads.expressions[0].transform=payload == 'list' ? {1, 2} : {'a': payload}",
        "spring.cloud.stream.bindings.input-2.destination=legacy/narrow/in",
        "spring.cloud.stream.bindings.output-2.destination=legacy/narrow/out",
        "solace.connector.workflows.3.enabled=true",
        "solace.connector.workflows.3.input-bindings[0]=input-3",
        "solace.connector.workflows.3.output-bindings[0]=output-3",
        "solace.connector.workflows.3.transform-headers.expressions.chars=payload.length()",
        "solace.connector.workflows.3.transform-payloads.expressions[0].transform=payload + headers['chars']",
        "spring.cloud.stream.bindings.input-3.destination=legacy/batch/in",
        "spring.cloud.stream.bindings.input-3.consumer.batch-mode=true",
        "spring.cloud.stream.solace.bindings.input-3.consumer.batch-wait-strategy=IMMEDIATE",
        "spring.cloud.stream.bindings.output-3.destination=legacy/batch/out"})
@ExtendWith(OutputCaptureExtension.class)
class LegacyTransformTest {

    @Test
    void headerAndPayloadExpressionsApply() {
        // The payload is the bytes of "abc", so #isPayloadBytes is true and the payload becomes
        // the String "ABC"; the size header holds the array's length, 3.
        StandInBroker.send("legacy/in", MessageBuilder.withPayload("abc".getBytes(StandardCharsets.UTF_8)).build());

        Message<?> out = StandInBroker.receive("legacy/out", Duration.ofSeconds(10));
        assertThat(out).isNotNull();
        assertThat(out.getPayload()).isEqualTo("ABC");
        assertThat(out.getHeaders()).containsEntry("size", 3);
    }

    @Test
    void payloadExpressionOfABatchRowSeesTheHeaderSetBeforeIt() {
        // One row with payload "abc": the chars header is set to 3 first, then the payload
        // expression appends it, giving "abc3".
        StandInBroker.send("legacy/batch/in", MessageBuilder.withPayload("abc").build());

        Message<?> out = StandInBroker.receive("legacy/batch/out", Duration.ofSeconds(10));
        assertThat(out).isNotNull();
        assertThat(out.getPayload()).isEqualTo("abc3");
    }

    @Test
    void nullPayloadIsRefused(CapturedOutput output) {
        // The payload expression yields null, which the workflow refuses, so the input records a
        // rejection and nothing is published.
        StandInBroker.send("legacy/null/in", MessageBuilder.withPayload("x").build());

        // The rejection happens asynchronously, so the test polls for it instead of checking once.
        await().atMost(Duration.ofSeconds(10)).until(() -> !StandInBroker.rejected("legacy/null/in").isEmpty());
        assertThat(output).contains("Payload-Transform: the configured SpEL expression [ 'null' ] evaluates to 'null' "
                + "which is not a valid message payload.");
        // Duration.ZERO checks at once that nothing reached the output.
        assertThat(StandInBroker.receive("legacy/null/out", Duration.ZERO)).isNull();
    }

    @Test
    void mapAndListAreNarrowedToJsonForProducerWithoutObjects() {
        // Payload "m" builds the map {a=m}; payload "list" builds the list {1, 2}.
        StandInBroker.send("legacy/narrow/in", MessageBuilder.withPayload("m").build());
        StandInBroker.send("legacy/narrow/in", MessageBuilder.withPayload("list").build());

        // The two results are received in sending order.
        Message<?> map = StandInBroker.receive("legacy/narrow/out", Duration.ofSeconds(10));
        Message<?> list = StandInBroker.receive("legacy/narrow/out", Duration.ofSeconds(10));
        assertThat(map).isNotNull();
        // The map, narrowed from OBJECT to STRING, arrives as JSON text; the list, narrowed from
        // ARRAY to BINARY, arrives as JSON bytes, which isEqualTo compares by content.
        assertThat(map.getPayload()).isEqualTo("{\"a\":\"m\"}");
        assertThat(list).isNotNull();
        assertThat(list.getPayload()).isEqualTo("[1,2]".getBytes(StandardCharsets.UTF_8));
    }

    // Extra configuration loaded alongside the application: it switches on the legacy transform
    // and supplies the producer capabilities below.
    @Configuration(proxyBeanMethods = false)
    @EnableLegacyMessageTransform
    static class Legacy {
        /** Solace producers of this application take maps as JSON text and lists as JSON bytes. */
        @Bean
        ProducerBindingCapabilitiesFactory textOnlyProducers() {
            // The factory applies to the binder type solace, and each capabilities object it
            // creates reports the name of its own binding.
            return new ProducerBindingCapabilitiesFactory() {
                @Override
                public String getBinderType() {
                    return "solace";
                }

                @Override
                public ProducerBindingCapabilities create(ProducerProperties properties) {
                    return new ProducerBindingCapabilities() {
                        @Override
                        public String getBindingName() {
                            return properties.getBindingName();
                        }

                        @Override
                        public PayloadDataTypePolicy payloadDataTypePolicy() {
                            // Starting from support for every type, OBJECT payloads are narrowed
                            // to STRING and ARRAY payloads to BINARY.
                            return PayloadDataTypePolicy.supportAll().narrow(PayloadDataType.OBJECT, PayloadDataType.STRING)
                                    .narrow(PayloadDataType.ARRAY, PayloadDataType.BINARY).build();
                        }
                    };
                }
            };
        }
    }
}
