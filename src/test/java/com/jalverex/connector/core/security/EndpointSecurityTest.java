/*
 * Checks actuator access rules over HTTP. The shared context defines an admin user with role admin
 * and a viewer user with role user. expect() sends either a GET on /actuator/workflows or a state
 * POST to /actuator/workflows/0 and asserts the status. Two further contexts are started by hand
 * through start(), each with its own destinations and a random port: one shows that a duplicate
 * user name aborts startup, the other runs with security disabled.
 */
package com.jalverex.connector.core.security;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.app.ConnectorApplication;

import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.client.RestTestClient;

/**
 * Actuator access of the running program: GET needs a user, POST a user with role admin.
 */
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.stream.bindings.input-0.destination=sec/in",
        "spring.cloud.stream.bindings.output-0.destination=sec/out",
        "solace.connector.security.users[0].name=admin",
        "solace.connector.security.users[0].password=admin",
        "solace.connector.security.users[0].roles=admin",
        "solace.connector.security.users[1].name=viewer",
        "solace.connector.security.users[1].password=viewer",
        "solace.connector.security.users[1].roles=user"})
class EndpointSecurityTest {

    // The random port of the shared context, passed to expect() as an argument because the
    // hand-started contexts have ports of their own.
    @LocalServerPort
    private int port;

    @Test
    void getNeedsAUserAndPostNeedsAnAdmin() {
        // No credentials gives 401, a viewer GET gives 200, a viewer POST gives 403 because role
        // user lacks admin, and an admin POST gives 204. The viewer's STOPPED request is refused,
        // so the workflow keeps running, and the admin's STARTED request leaves it running.
        expect(port, h -> { }, HttpStatus.UNAUTHORIZED, null);
        expect(port, h -> h.setBasicAuth("viewer", "viewer"), HttpStatus.OK, null);
        expect(port, h -> h.setBasicAuth("viewer", "viewer"), HttpStatus.FORBIDDEN, "STOPPED");
        expect(port, h -> h.setBasicAuth("admin", "admin"), HttpStatus.NO_CONTENT, "STARTED");
    }

    @Test
    void duplicateUserNameStopsTheStart() {
        // Startup fails inside run, so close() is reached only if the start wrongly succeeds. The
        // message may sit deep in the cause chain, hence hasStackTraceContaining.
        assertThatThrownBy(() -> start("sec-dup", "--solace.connector.security.users[0].name=admin",
                "--solace.connector.security.users[0].password=admin", "--solace.connector.security.users[1].name=admin",
                "--solace.connector.security.users[1].password=other").close())
                .hasStackTraceContaining("User admin already exists");
    }

    @Test
    void withSecurityDisabledAnyoneGetsAndPosts() {
        // try-with-resources closes the extra context even when an assertion fails.
        try (ConfigurableApplicationContext context = start("sec-off", "--solace.connector.security.enabled=false")) {
            // With server.port=0 the port is chosen at start and read back from local.server.port.
            int port = context.getEnvironment().getRequiredProperty("local.server.port", Integer.class);
            expect(port, h -> { }, HttpStatus.OK, null);
            expect(port, h -> { }, HttpStatus.NO_CONTENT, "STARTED");
        }
    }

    /** GET /actuator/workflows, or with a state POST /actuator/workflows/0. */
    private static void expect(int port, Consumer<HttpHeaders> auth, HttpStatus status, String state) {
        // A new client per call with no default auth; the auth consumer adds credentials or
        // nothing.
        RestTestClient client = RestTestClient.bindToServer().baseUrl("http://localhost:" + port + "/actuator/workflows").build();
        (state == null ? client.get().headers(auth)
                : client.post().uri("/0").headers(auth).contentType(MediaType.APPLICATION_JSON).body(Map.of("state", state)))
                .exchange().expectStatus().isEqualTo(status);
    }

    /** Starts the program with its own destinations; arguments override application.yml. */
    private static ConfigurableApplicationContext start(String destinations, String... arguments) {
        // The destinations prefix keeps each hand-started context's bindings apart from the shared
        // context's sec/in and sec/out. The caller's arguments are appended after the defaults.
        return new SpringApplicationBuilder(ConnectorApplication.class).run(Stream.concat(Stream.of("--server.port=0",
                "--spring.cloud.stream.bindings.input-0.destination=" + destinations + "/in",
                "--spring.cloud.stream.bindings.output-0.destination=" + destinations + "/out"), Stream.of(arguments))
                .toArray(String[]::new));
    }
}
