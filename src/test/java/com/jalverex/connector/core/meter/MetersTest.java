package com.jalverex.connector.core.meter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * Meters of the running program, read through /actuator/metrics, under profile
 * selfManagedInsights. The transform fails for payload "bad".
 */
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.profiles.active=selfManagedInsights",
        "spring.cloud.stream.bindings.input-0.destination=meter/in",
        "spring.cloud.stream.bindings.output-0.destination=meter/out",
        "solace.connector.workflows.0.name=meters",
        "solace.connector.workflows.0.transform.expressions[0].transform=target.payload = (source.payload == 'bad' ? 1/0 : source.payload)"})
class MetersTest {

    @LocalServerPort
    private int port;
    // Used to record size summaries under the names the binder uses.
    @Autowired
    private MeterRegistry meterRegistry;
    private RestTestClient client;

    @BeforeEach
    void client() {
        // The base URL ends in "/", so meter names with their tag query can be appended as they
        // are.
        client = RestTestClient.bindToServer().baseUrl("http://localhost:" + port + "/actuator/metrics/")
                .defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    @Test
    void messageMetersCarryTheirWorkflow() {
        StandInBroker.send("meter/in", MessageBuilder.withPayload("good").build());
        assertThat(StandInBroker.receive("meter/out", Duration.ofSeconds(10))).isNotNull();

        // The publish acknowledgment meter may appear only after the output message, so it is
        // polled for up to 10 s. The meters checked after it are expected to exist by then.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertValue(
                "solace.connector.publish.ack?tag=workflow.name:meters&tag=name:output-0&tag=status:success", 1.0));
        // Each count is 1 from the single good message. Every meter carries workflow.name from the
        // configured name, and the transform meters also carry workflow.id 0.
        assertValue("solace.connector.process?tag=workflow.name:meters&tag=name:input-0&tag=result:success", 1.0);
        assertValue("solace.connector.transform.time?tag=workflow.name:meters&tag=workflow.id:0&tag=result:success", 1.0);
        // A value of 1 here matches the single configured transform expression.
        assertValue("solace.connector.transform.expressions.count?tag=workflow.name:meters&tag=workflow.id:0", 1.0);
        // The health gauge reads 200 while workflow 0 is up.
        assertValue("solace.connector.health?tag=component:workflows/0", 200.0);
    }

    @Test
    void errorAndMessageSizeMetersAreRenamedAndTagged() {
        // For "bad" the expression evaluates 1/0, so the transform fails.
        StandInBroker.send("meter/in", MessageBuilder.withPayload("bad").build());
        // Each failed delivery of the message counts; the stand-in broker redelivers it.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> client.get()
                .uri("solace.connector.error.process?tag=workflow.name:meters&tag=name:input-0").exchange().expectStatus().isOk());

        // Size meters are the binder's; written here as the binder writes them.
        meterRegistry.summary("solace.message.size.payload", "name", "output-0").record(4);
        // The binder's summaries are recorded under solace.message.size.* and read back under
        // solace.connector.message.size.* with a workflow.name tag added. One record each gives a
        // first measurement (COUNT) of 1.
        meterRegistry.summary("solace.message.size.total", "name", "output-0").record(9);
        assertValue("solace.connector.message.size.payload?tag=workflow.name:meters&tag=name:output-0", 1.0);
        assertValue("solace.connector.message.size.total?tag=workflow.name:meters&tag=name:output-0", 1.0);
    }

    private void assertValue(String meter, double firstMeasurement) {
        // measurements[0] is the first statistic the actuator lists for the meter, which for the
        // counters and summaries read here is the count.
        client.get().uri(meter).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.measurements[0].value").isEqualTo(firstMeasurement);
    }
}
