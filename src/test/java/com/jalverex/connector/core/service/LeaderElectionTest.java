/*
 * Starts whole connector applications, in this JVM or as a separate process, and checks leader
 * election through the actuator endpoints over HTTP with basic auth. The first test runs two
 * contexts on the same management queue and waits for one to become active with workflow 0
 * running. It then checks that start requests sent to the standby leave it stopped, closes the
 * active context, and waits for the standby to take over. The second test runs the program with a
 * blank session host and reads its log and exit code. The third drives ManagementFlowEventHandler
 * directly with mocks and counts how many times a failing workflow start is attempted.
 */
package com.jalverex.connector.core.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.connector.app.ProgramProcess;
import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * Leader election through the program: active-standby
 * instances on one management queue take turns, and a session that cannot be opened ends the program
 * with exit code 1.
 */
class LeaderElectionTest {

    /**
     * Settings shared by both in-JVM instances; the same mode and queue put them on one management
     * queue, where the test expects only one of them to be active at a time.
     */
    private static final String[] ACTIVE_STANDBY = {
        "solace.connector.management.leader-election.mode=ACTIVE_STANDBY",
        "solace.connector.management.queue=leader/q",
        "solace.connector.management.session.host=in-jvm",
        "solace.connector.management.session.msg-vpn=default"};

    @Test
    void standbyTakesOverWhenActiveCloses() {
        // The contexts start in the order written, and the test expects the first one started to
        // win; try-with-resources closes whatever is still open when the block ends.
        try (var active = run(ACTIVE_STANDBY); var standby = run(ACTIVE_STANDBY)) {
            // Startup and election run asynchronously, so the active state is polled for up to 20
            // seconds instead of being checked once.
            await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertState(active, "active", "running"));
            // The standby is checked without waiting, only after the active side has been
            // confirmed.
            assertState(standby, "standby", "stopped");
            // The full JSON also pins the reported source: queue, host and msg-vpn echo the
            // ACTIVE_STANDBY settings.
            client(standby).get().uri("/actuator/leaderelection").headers(h -> h.setBasicAuth("admin", "admin"))
                    .exchange().expectBody().json("{\"mode\":{\"type\":\"active_standby\",\"state\":\"standby\","
                            + "\"source\":{\"queue\":\"leader/q\",\"host\":\"in-jvm\",\"msgVpn\":\"default\"}}}");
            // Requests to start workflow 0 and binding input-0 on the standby are answered with
            // 204 No Content, yet the next check shows that nothing started: the standby accepts
            // these requests but does not act on them.
            Stream.of("/actuator/workflows/0", "/actuator/bindings/input-0").forEach(uri -> client(standby).post().uri(uri)
                    .headers(h -> h.setBasicAuth("admin", "admin")).contentType(MediaType.APPLICATION_JSON)
                    .body("{\"state\":\"STARTED\"}").exchange().expectStatus().isNoContent());
            assertState(standby, "standby", "stopped");

            // The test relies on closing the active context to hand the queue over to the standby.
            active.close();
            await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertState(standby, "active", "running"));
        }
    }

    /**
     * A blank host means the session cannot be opened; the program runs in its own process so that
     * its exit code can be read.
     */
    @Test
    void sessionThatCannotBeOpenedEndsTheProgramWithExitCode1(@TempDir Path dir) throws Exception {
        Path output = dir.resolve("program.log");
        // Only the host property changes, to "host= " with a space; the other three ACTIVE_STANDBY
        // settings pass through unchanged.
        Process program = ProgramProcess.start(output, args(Stream.of(ACTIVE_STANDBY)
                .map(p -> p.replace("host=in-jvm", "host= ")).toArray(String[]::new)));
        try {
            // Each assertion is labelled with the captured log, so a failure shows the program's
            // output; waitFor returns false if the process is still running after 60 seconds.
            assertThat(program.waitFor(60, TimeUnit.SECONDS)).as(Files.readString(output)).isTrue();
            assertThat(program.exitValue()).as(Files.readString(output)).isEqualTo(1);
            assertThat(output).content().contains("Failed to start lifecycle resolver");
        } finally {
            // destroyForcibly in finally kills the process if it outlived the wait, and has no
            // effect if it has already exited.
            program.destroyForcibly();
        }
    }

    /** No program path makes a workflow start fail, so the handler is driven directly. */
    @Test
    void failOverSettingsBoundTheAttemptsToStartAWorkflow() throws Exception {
        // Two attempts and an initial back-off of 1 keep the retry loop short enough for the
        // 10-second waits below.
        var management = new ConnectorManagementProperties();
        management.getLeaderElection().getFailOver().setMaxAttempts(2);
        management.getLeaderElection().getFailOver().setBackOffInitialInterval(1);
        WorkflowNode workflow = mock(WorkflowNode.class);
        when(workflow.id()).thenReturn("0");
        MicroIntegrationTopology topology = mock(MicroIntegrationTopology.class);
        when(topology.workflows()).thenReturn(Set.of(workflow));
        WorkflowManagementService service = mock(WorkflowManagementService.class);
        // Every start of workflow 0 throws, so each attempt fails and the handler stops only when
        // its attempts run out.
        doThrow(new IllegalStateException("binding down")).when(service).startWorkflow("0");

        try (var handler = new ManagementFlowEventHandler(topology, management, service)) {
            handler.start();
            // FLOW_ACTIVE is the event that asks the handler to start the topology's workflows; it
            // is sent after start() has been called.
            handler.handleEvent(this, new FlowEventArgs(FlowEvent.FLOW_ACTIVE));
            // Attempts run asynchronously, with back-off between them, so this waits until the
            // second call has happened.
            verify(service, timeout(10000).times(2)).startWorkflow("0");
            // After processing of workflow 0 finishes, the count is checked again, so a third
            // attempt would fail the test.
            await().atMost(Duration.ofSeconds(10)).until(() -> !handler.isProcessingEvent("0"));
            verify(service, times(2)).startWorkflow("0");
        }
    }

    /**
     * Makes one GET for the leader state and one for the state of workflow 0; inside
     * untilAsserted, both must match before polling stops.
     */
    private static void assertState(ConfigurableApplicationContext context, String leaderState, String workflowState) {
        client(context).get().uri("/actuator/leaderelection").headers(h -> h.setBasicAuth("admin", "admin"))
                .exchange().expectBody().jsonPath("$.mode.state").isEqualTo(leaderState);
        client(context).get().uri("/actuator/workflows/0").headers(h -> h.setBasicAuth("admin", "admin"))
                .exchange().expectBody().jsonPath("$.state").isEqualTo(workflowState);
    }

    /**
     * Each call builds a separate application context in this JVM; the server.port=0 added by args
     * keeps two of them from clashing.
     */
    private static ConfigurableApplicationContext run(String... properties) {
        return new SpringApplicationBuilder(ConnectorApplication.class).run(args(properties));
    }

    /** Command-line arguments, which rank above the program's application.yml. */
    private static String[] args(String... properties) {
        // Puts the common input-0 and output-0 bindings before the given properties, then prefixes
        // each entry with "--" so that Spring reads it as a property argument.
        return Stream.concat(Stream.of("server.port=0",
                "spring.cloud.stream.bindings.input-0.destination=leader/in",
                "spring.cloud.stream.bindings.input-0.group=leader",
                "spring.cloud.stream.bindings.output-0.destination=leader/out"), Stream.of(properties))
                .map(p -> "--" + p).toArray(String[]::new);
    }

    /**
     * server.port=0 binds a free port, so the port actually in use is read back from
     * local.server.port.
     */
    private static RestTestClient client(ConfigurableApplicationContext context) {
        return RestTestClient.bindToServer()
                .baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port")).build();
    }
}
