package com.jalverex.connector.core.event.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.connector.app.ConnectorApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.ActiveProfiles;

/**
 * Startup notices of the program under the selfManagedInsights profile, with the build info the build writes.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
            "spring.cloud.stream.bindings.input-0.destination=listen/in",
            "spring.cloud.stream.bindings.output-0.destination=listen/out"})
@ActiveProfiles("selfManagedInsights")
class StartupListenersTest {

    /**
     * Warnings are rate-limited per JVM and workflow id; a workflow id of its own gives this start's JDK warning a
     * bucket of its own, apart from the contexts other tests started before.
     */
    @BeforeAll
    static void ownRateLimitBucket() {
        MDC.put("workflow_id", "startup-listeners-test");
    }

    @AfterAll
    static void dropRateLimitBucket() {
        MDC.remove("workflow_id");
    }

    @Test
    void logsJdkWarningAndConnectorInfo(CapturedOutput output) {
        int jdk = Runtime.version().feature();
        assertThat(output.getOut().contains("Running on JDK/JRE " + jdk + ". A future release will require a minimum"
                + " of JDK/JRE 25.")).isEqualTo(jdk < 25);
        assertThat(output.getOut()).containsPattern(
                "artifactId:connector-core,groupId:com.jalverex.connector,version:\\S+,connectorFrameworkVersion:4.2.1");
    }
}
