/*
 * Runs the application on a random port with workflow 0 bound to mgmt/in and mgmt/out and workflow
 * 1 disabled, then drives the workflows, bindings and leaderelection actuator endpoints over HTTP.
 * The workflows test posts state changes and reads each resulting state back. The bindings test
 * checks masking by the extra sanitizing function, pauses and resumes input-0, and looks for the
 * logged refusal for a binding of the disabled workflow.
 */
package com.jalverex.connector.core.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.connector.app.ConnectorApplication;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * The workflows, bindings and leaderelection endpoints of the running program. Workflow 1 is
 * disabled, so its bindings are not bound.
 */
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=mgmt/in",
        "spring.cloud.stream.bindings.output-0.destination=mgmt/out",
        "solace.connector.workflows.1.enabled=false",
        "solace.connector.workflows.1.input-bindings[0]=input-1",
        "solace.connector.workflows.1.output-bindings[0]=output-1"})
@Import(ManagementEndpointsTest.GroupsAreSensitive.class)
@ExtendWith(OutputCaptureExtension.class)
class ManagementEndpointsTest {

    @LocalServerPort
    private int port;
    private RestTestClient client;

    /** A program's own sanitizing function: consumer groups count as sensitive. */
    @TestConfiguration
    static class GroupsAreSensitive {
        @Bean
        SanitizingFunction groupsAreSensitive() {
            // Masks any value whose key ends in group, which is why group reads ****** in the
            // bindings responses.
            return SanitizingFunction.sanitizeValue().ifKeyEndsWith("group");
        }
    }

    @BeforeEach
    void client() {
        // Each test gets a client rooted at /actuator with admin/admin basic auth, so the paths
        // below are relative to it.
        client = RestTestClient.bindToServer().baseUrl("http://localhost:" + port + "/actuator")
                .defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    @Test
    void workflowsAreListedAndTakeEachState() {
        // Only one entry is expected, so disabled workflow 1 must not be listed.
        client.get().uri("/workflows").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.length()").isEqualTo(1)
                .jsonPath("$[0].id").isEqualTo("0")
                .jsonPath("$[0].name").isEqualTo("orders")
                .jsonPath("$[0].state").isEqualTo("running")
                .jsonPath("$[0].inputBindings[0]").isEqualTo("input-0")
                .jsonPath("$[0].outputBindings[0]").isEqualTo("output-0");
        // An unknown workflow id must give 404.
        client.get().uri("/workflows/9").exchange().expectStatus().isNotFound();

        // Each pair is a posted state and the state then reported. STOPPED followed by STARTED
        // must return to running.
        for (String[] change : new String[][] {{"PAUSED", "paused"}, {"RESUMED", "running"}, {"STOPPED", "stopped"}, {"STARTED", "running"}}) {
            post("/workflows/0", change[0]);
            client.get().uri("/workflows/0").exchange().expectStatus().isOk().expectBody().jsonPath("$.state").isEqualTo(change[1]);
        }
    }

    @Test
    void bindingsAreMaskedAndChangeStateUnlessTheirWorkflowIsDisabled(CapturedOutput output) {
        // The binding's destination, mgmt/in, appears as name.
        client.get().uri("/bindings").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[0].bindingName").isEqualTo("input-0")
                .jsonPath("$[0].group").isEqualTo("******")
                .jsonPath("$[0].name").isEqualTo("mgmt/in");
        client.get().uri("/bindings/input-0").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[0].group").isEqualTo("******")
                .jsonPath("$[0].state").isEqualTo("running");

        post("/bindings/input-0", "PAUSED");
        client.get().uri("/bindings/input-0").exchange().expectBody().jsonPath("$[0].state").isEqualTo("paused");
        post("/bindings/input-0", "RESUMED");
        client.get().uri("/bindings/input-0").exchange().expectBody().jsonPath("$[0].state").isEqualTo("running");

        // post still requires 204, so the refusal for a binding of disabled workflow 1 shows only
        // in the log.
        post("/bindings/input-1", "STARTED");
        assertThat(output).contains("Can't change state for binding input-1 as its parent workflow 1 is disabled");
    }

    @Test
    void leaderElectionIsStandaloneAndActive() {
        // The program must report itself as standalone and active.
        client.get().uri("/leaderelection").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.mode.type").isEqualTo("standalone")
                .jsonPath("$.mode.state").isEqualTo("active");
    }

    // Posts {"state": state} as JSON and requires 204 No Content for every state change in these
    // tests.
    private void post(String path, String state) {
        client.post().uri(path).contentType(MediaType.APPLICATION_JSON).body(Map.of("state", state))
                .exchange().expectStatus().isNoContent();
    }
}
