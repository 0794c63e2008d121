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
import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.ExitCodeEvent;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * Leader election through the program: active-standby
 * instances on one management queue take turns, and a session that cannot be opened ends the start.
 */
class LeaderElectionTest {

    private static final String[] ACTIVE_STANDBY = {
        "solace.connector.management.leader-election.mode=ACTIVE_STANDBY",
        "solace.connector.management.queue=leader/q",
        "solace.connector.management.session.host=in-jvm",
        "solace.connector.management.session.msg-vpn=default"};

    @Test
    void standbyTakesOverWhenActiveCloses() {
        try (var active = run(ACTIVE_STANDBY); var standby = run(ACTIVE_STANDBY)) {
            await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertState(active, "active", "running"));
            assertState(standby, "standby", "stopped");
            client(standby).get().uri("/actuator/leaderelection").headers(h -> h.setBasicAuth("admin", "admin"))
                    .exchange().expectBody().json("{\"mode\":{\"type\":\"active_standby\",\"state\":\"standby\","
                            + "\"source\":{\"queue\":\"leader/q\",\"host\":\"in-jvm\",\"msgVpn\":\"default\"}}}");
            Stream.of("/actuator/workflows/0", "/actuator/bindings/input-0").forEach(uri -> client(standby).post().uri(uri)
                    .headers(h -> h.setBasicAuth("admin", "admin")).contentType(MediaType.APPLICATION_JSON)
                    .body("{\"state\":\"STARTED\"}").exchange().expectStatus().isNoContent());
            assertState(standby, "standby", "stopped");

            active.close();
            await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertState(standby, "active", "running"));
        }
    }

    @Test
    void sessionThatCannotBeOpenedEndsTheStart() {
        List<Integer> exitCodes = new CopyOnWriteArrayList<>();
        ApplicationListener<ApplicationEvent> exitCodeListener = e -> {
            if (e instanceof ExitCodeEvent exitCodeEvent) {
                exitCodes.add(exitCodeEvent.getExitCode());
            }
        };
        try (var context = new SpringApplicationBuilder(ConnectorApplication.class).listeners(exitCodeListener)
                .run(args(Stream.of(ACTIVE_STANDBY).map(p -> p.replace("host=in-jvm", "host= ")).toArray(String[]::new)))) {
            assertThat(context.isActive()).isFalse();
        }
        assertThat(exitCodes).containsExactly(1);
    }

    /** No program path makes a workflow start fail, so the handler is driven directly. */
    @Test
    void failOverSettingsBoundTheAttemptsToStartAWorkflow() throws Exception {
        var management = new ConnectorManagementProperties();
        management.getLeaderElection().getFailOver().setMaxAttempts(2);
        management.getLeaderElection().getFailOver().setBackOffInitialInterval(1);
        WorkflowNode workflow = mock(WorkflowNode.class);
        when(workflow.id()).thenReturn("0");
        MicroIntegrationTopology topology = mock(MicroIntegrationTopology.class);
        when(topology.workflows()).thenReturn(Set.of(workflow));
        WorkflowManagementService service = mock(WorkflowManagementService.class);
        doThrow(new IllegalStateException("binding down")).when(service).startWorkflow("0");

        try (var handler = new ManagementFlowEventHandler(topology, management, service)) {
            handler.start();
            handler.handleEvent(this, new FlowEventArgs(FlowEvent.FLOW_ACTIVE));
            verify(service, timeout(10000).times(2)).startWorkflow("0");
            await().atMost(Duration.ofSeconds(10)).until(() -> !handler.isProcessingEvent("0"));
            verify(service, times(2)).startWorkflow("0");
        }
    }

    private static void assertState(ConfigurableApplicationContext context, String leaderState, String workflowState) {
        client(context).get().uri("/actuator/leaderelection").headers(h -> h.setBasicAuth("admin", "admin"))
                .exchange().expectBody().jsonPath("$.mode.state").isEqualTo(leaderState);
        client(context).get().uri("/actuator/workflows/0").headers(h -> h.setBasicAuth("admin", "admin"))
                .exchange().expectBody().jsonPath("$.state").isEqualTo(workflowState);
    }

    private static ConfigurableApplicationContext run(String... properties) {
        return new SpringApplicationBuilder(ConnectorApplication.class).run(args(properties));
    }

    /** Command-line arguments, which rank above the program's application.yml. */
    private static String[] args(String... properties) {
        return Stream.concat(Stream.of("server.port=0",
                "spring.cloud.stream.bindings.input-0.destination=leader/in",
                "spring.cloud.stream.bindings.input-0.group=leader",
                "spring.cloud.stream.bindings.output-0.destination=leader/out"), Stream.of(properties))
                .map(p -> "--" + p).toArray(String[]::new);
    }

    private static RestTestClient client(ConfigurableApplicationContext context) {
        return RestTestClient.bindToServer()
                .baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port")).build();
    }
}
