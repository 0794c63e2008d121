/*
 * Starts the whole program on a random port and checks the workflow health endpoints over HTTP
 * with basic auth. Each test builds a fresh client in client(). It then changes binding and
 * workflow states through POSTs to actuator endpoints and reads the health endpoints. Every state
 * it changes is put back, so the shared context stays running for other tests. Binding health is
 * forced down directly on the solace binder's contributor for input-0, and the flag is cleared in
 * a finally block.
 */
package com.jalverex.connector.core.health;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.spring.cloud.stream.binder.health.contributors.BindingHealthContributor;
import com.jalverex.spring.cloud.stream.binder.health.contributors.SolaceBinderHealthContributor;

import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.cloud.stream.config.BindersHealthIndicatorAutoConfiguration.BindersHealthContributor;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * Workflow health of the running program: UP while the workflow runs, DOWN with the reason when
 * its state does not fit the leader state or one of its bindings is unhealthy.
 */
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=health/in",
        "spring.cloud.stream.bindings.output-0.destination=health/out"})
class WorkflowHealthTest {

    // Spring fills this with the random server port before @BeforeEach runs, so client() can build
    // its base URL from it.
    @LocalServerPort
    private int port;
    // Gives access to the solace binder's per-binding health contributors, which the down test
    // uses to force input-0 unhealthy without touching the broker.
    @Autowired
    private BindersHealthContributor bindersHealthContributor;
    private RestTestClient client;

    @BeforeEach
    void client() {
        // The base URL stops at /actuator, so paths such as /health/workflows and
        // /bindings/output-0 are relative to it. Every request carries basic auth for the admin
        // user, which the state-changing POSTs need.
        client = RestTestClient.bindToServer().baseUrl("http://localhost:" + port + "/actuator")
                .defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    @Test
    void runningWorkflowIsUp() {
        // The aggregate lists each workflow as a component keyed by its index, so components.0 is
        // workflow 0.
        client.get().uri("/health/workflows").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.status").isEqualTo("UP").jsonPath("$.components.0.status").isEqualTo("UP");
        client.get().uri("/health/workflows/0").exchange().expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo("UP");
        // The health gauge is bound only under the profiles solaceCloud and selfManagedInsights.
        client.get().uri("/metrics/solace.connector.health").exchange().expectStatus().isNotFound();
    }

    @Test
    void workflowIsDownWithItsReason() {
        // One binding stopped: the workflow state is "unknown", which does not fit leader state ACTIVE.
        changeState("/bindings/output-0", "STOPPED");
        // A DOWN workflow answers 503, and details.error holds the exception's class name followed
        // by its message, including the workflow's actual state.
        client.get().uri("/health/workflows/0").exchange().expectStatus().isEqualTo(503).expectBody()
                .jsonPath("$.status").isEqualTo("DOWN")
                .jsonPath("$.details.error").isEqualTo("com.jalverex.connector.core.health.UnexpectedWorkflowStateException: "
                        + "Workflow state is unexpectedly unknown when it should be running");
        // The binding is restarted before the next case, so that case sees only the workflow-level
        // stop as the cause.
        changeState("/bindings/output-0", "STARTED");
        // The whole workflow stopped: state "stopped" does not fit leader state ACTIVE either.
        changeState("/workflows/0", "STOPPED");
        client.get().uri("/health/workflows/0").exchange().expectStatus().isEqualTo(503).expectBody()
                .jsonPath("$.details.error").isEqualTo("com.jalverex.connector.core.health.UnexpectedWorkflowStateException: "
                        + "Workflow state is unexpectedly stopped when it should be running");
        // The workflow runs again before the binding case, so the error below comes from binding
        // health alone.
        changeState("/workflows/0", "STARTED");

        // Each lookup is wrapped in requireNonNull, so a missing "solace" binder or "input-0"
        // contributor fails here with a plain exception rather than later.
        BindingHealthContributor input = Objects.requireNonNull(((SolaceBinderHealthContributor) Objects.requireNonNull(
                bindersHealthContributor.getContributor("solace"))).getSolaceBindingsHealthContributor().getContributor("input-0"));
        // Forcing the binding down leaves the workflow state as it is. The aggregate then reports
        // an UnexpectedBinderStateException naming each unhealthy binding as name(binder), here
        // input-0(solace).
        input.setForcedDown(true);
        try {
            client.get().uri("/health/workflows").exchange().expectStatus().isEqualTo(503).expectBody()
                    .jsonPath("$.components.0.status").isEqualTo("DOWN")
                    .jsonPath("$.components.0.details.error").isEqualTo("com.jalverex.connector.core.health.UnexpectedBinderStateException: "
                            + "Bindings are not healthy: input-0(solace)");
        } finally {
            // The flag is cleared in finally, so a failed assertion still leaves input-0 healthy
            // for the rest of the shared context.
            input.setForcedDown(false);
        }
        // Confirms that workflow 0 answers 200 again once the flag is cleared.
        client.get().uri("/health/workflows/0").exchange().expectStatus().isOk();
    }

    // Sends {"state": ...} as JSON and expects 204 No Content. The same call serves both the
    // bindings and the workflows endpoints.
    private void changeState(String path, String state) {
        client.post().uri(path).contentType(MediaType.APPLICATION_JSON).body(Map.of("state", state))
                .exchange().expectStatus().isNoContent();
    }
}
