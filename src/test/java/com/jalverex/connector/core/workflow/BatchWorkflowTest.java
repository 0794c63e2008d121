/*
 * Runs the connector application with two workflows and exchanges messages through StandInBroker
 * destinations. Workflow 0 reads input-0 in batch mode with an IMMEDIATE wait strategy and appends
 * "!" to each row's payload. Workflow 1 parses JSON text and keeps only the id field. A third test
 * sends a hand-built batch straight to the input-0 channel bean to check that a batch whose
 * payload and header counts differ is refused.
 */
package com.jalverex.connector.core.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;
import com.solacesystems.jcsmp.SDTMap;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Workflow 0 consumes batches and transforms each row; workflow 1 parses JSON into a map.
 */
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=batch/in",
        "spring.cloud.stream.bindings.output-0.destination=batch/out",
        "spring.cloud.stream.bindings.input-0.consumer.batch-mode=true",
        "spring.cloud.stream.solace.bindings.input-0.consumer.batch-wait-strategy=IMMEDIATE",
        "solace.connector.workflows.0.transform.expressions[0].transform=target.payload = source.payload + '!'",
        "solace.connector.workflows.1.enabled=true",
        "solace.connector.workflows.1.input-bindings[0]=input-1",
        "solace.connector.workflows.1.output-bindings[0]=output-1",
        "solace.connector.workflows.1.transform.enabled=true",
        "solace.connector.workflows.1.transform.source-payload.content-type=application/json",
        "solace.connector.workflows.1.transform.expressions[0].transform=target.payload = {'id': source.payload['id']}",
        "spring.cloud.stream.bindings.input-1.destination=json/in",
        "spring.cloud.stream.bindings.output-1.destination=json/out"})
class BatchWorkflowTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void batchRowsAreTransformedOneByOneAndPublishedAsSolaceBatch() {
        // Three single messages with payloads r0 to r2 and header n set to 0 to 2; the batch-mode
        // consumer may deliver them together.
        for (int i = 0; i < 3; i++) {
            StandInBroker.send("batch/in", MessageBuilder.withPayload("r" + i).setHeader("n", i).build());
        }

        // The producer publishes a batch row by row only when it comes in the solace batched-header layout.
        for (int i = 0; i < 3; i++) {
            // Rows arrive in sending order, each as its own message; a null from the 10-second
            // receive would mean that a row never arrived.
            Message<?> row = StandInBroker.receive("batch/out", Duration.ofSeconds(10));
            assertThat(row).isNotNull();
            assertThat(row.getPayload()).isEqualTo("r" + i + "!");
            // Each row keeps its own n header, and the batched-headers key does not appear in the
            // output.
            assertThat(row.getHeaders()).containsEntry("n", i).doesNotContainKey("solace_scst_batchedHeaders");
        }
    }

    @Test
    void batchWithFewerHeadersThanPayloadsIsRefused() {
        // Sending to the channel bean bypasses the broker, so a malformed batch can be built by
        // hand.
        MessageChannel input = context.getBean("input-0", MessageChannel.class);
        // Two payloads but a batched-headers list of one, which gives the "2 != 1" in the expected
        // message.
        Message<?> malformed = MessageBuilder.withPayload(List.of("a", "b"))
                .setHeader("solace_scst_batchedHeaders", List.of(Map.of())).build();

        // The failure comes out of the send call itself; rootCause skips the messaging exceptions
        // wrapped around it.
        assertThatThrownBy(() -> input.send(malformed)).rootCause()
                .hasMessage("Malformed batch message: batch payloads and batch headers have mismatched sizes, 2 != 1");
    }

    @Test
    void mapMadeByTransformArrivesAsSdtMap() throws Exception {
        // The payload is JSON text, and the transform drops the x field by building a map that
        // holds only id.
        StandInBroker.send("json/in", MessageBuilder.withPayload("{\"id\":7,\"x\":1}").build());

        Message<?> out = StandInBroker.receive("json/out", Duration.ofSeconds(10));
        assertThat(out).isNotNull();
        // The map built by the transform reaches the output as a JCSMP SDTMap, and the 7 parsed
        // from the JSON comes back as the Integer 7.
        assertThat(out.getPayload()).isInstanceOf(SDTMap.class);
        SDTMap map = (SDTMap) out.getPayload();
        assertThat(map.keySet()).containsExactly("id");
        assertThat(map.get("id")).isEqualTo(7);
    }
}
