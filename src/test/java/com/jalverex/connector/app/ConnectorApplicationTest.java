package com.jalverex.connector.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * The program as shipped, with its own application.yml: one workflow from orders/in to orders/out.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConnectorApplicationTest {

    @LocalServerPort
    private int port;

    @Test
    void workflowCarriesMessageAndIsListedAsRunning() {
        StandInBroker.send("orders/in", MessageBuilder.withPayload("hello").setHeader("user", "u1").build());

        Message<?> out = StandInBroker.receive("orders/out", Duration.ofSeconds(10));
        assertThat(out).isNotNull();
        assertThat(out.getPayload()).isEqualTo("hello");
        assertThat(out.getHeaders()).containsEntry("user", "u1");

        RestTestClient.bindToServer().baseUrl("http://localhost:" + port).build()
                .get().uri("/actuator/workflows").headers(h -> h.setBasicAuth("admin", "admin"))
                .exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[0].name").isEqualTo("orders").jsonPath("$[0].state").isEqualTo("running");
    }
}
