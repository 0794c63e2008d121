package com.jalverex.connector.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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
        // The user header is checked on the output below, so headers must pass through the
        // workflow.
        StandInBroker.send("orders/in", MessageBuilder.withPayload("hello").setHeader("user", "u1").build());

        // Waits up to ten seconds for the forwarded message.
        Message<?> out = StandInBroker.receive("orders/out", Duration.ofSeconds(10));
        assertThat(out).isNotNull();
        assertThat(out.getPayload()).isEqualTo("hello");
        assertThat(out.getHeaders()).containsEntry("user", "u1");

        // Sends admin/admin basic auth because security is on in this run, unlike the second test,
        // which turns it off and sends none.
        RestTestClient.bindToServer().baseUrl("http://localhost:" + port).build()
                .get().uri("/actuator/workflows").headers(h -> h.setBasicAuth("admin", "admin"))
                .exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[0].name").isEqualTo("orders").jsonPath("$[0].state").isEqualTo("running");
    }

    /** With one binder and none named, Spring Cloud Stream binds to that binder; so does the workflow topology. */
    @Test
    void startsOnItsOnlyBinderWhenNoneIsNamed(@TempDir Path dir) throws Exception {
        Path output = dir.resolve("program.log");
        // With spring.config.name=none, application.yml is not loaded, so these arguments alone
        // define workflow 0. server.port=0 picks a free port, which is read back from the log.
        Process program = ProgramProcess.start(output, "--spring.config.name=none", "--server.port=0",
                "--solace.connector.security.enabled=false", "--solace.connector.workflows.0.enabled=true",
                "--solace.connector.workflows.0.input-bindings[0]=input-0", "--solace.connector.workflows.0.output-bindings[0]=output-0",
                "--solace.connector.workflows.0.transform.enabled=true");
        try {
            // Stops waiting as soon as the process dies, so a failed start is reported below
            // without waiting the full sixty seconds.
            await().atMost(Duration.ofSeconds(60)).until(() -> !program.isAlive() || Files.readString(output).contains("Started ConnectorApplication"));
            Matcher port = Pattern.compile("Tomcat started on port (\\d+)").matcher(Files.readString(output));
            // The whole log is the assertion message, so a failure shows why the program did not
            // start or print its port.
            assertThat(program.isAlive() && port.find()).as(Files.readString(output)).isTrue();
            RestTestClient.bindToServer().baseUrl("http://localhost:" + port.group(1)).build()
                    .get().uri("/actuator/workflows").exchange().expectStatus().isOk()
                    .expectBody().jsonPath("$[0].state").isEqualTo("running");
        } finally {
            // Kills the child JVM even when an assertion fails, so it does not outlive the test.
            program.destroyForcibly();
        }
    }
}
