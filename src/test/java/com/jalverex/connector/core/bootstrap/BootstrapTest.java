/*
 * Starts the application with the bootstraptest profile and inline properties. It checks which
 * value wins among framework defaults, the profile file and these properties. It also checks that
 * only workflow 1's bindings are declared, that the workflow default fills its dead-message queue
 * setting, and that it carries a message from boot/in to boot/out.
 */
package com.jalverex.connector.core.bootstrap;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.connector.app.ConnectorApplication;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.spring.cloud.stream.binder.StandInBroker;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.core.env.Environment;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Framework defaults and the bindings derived from the workflows: the shipped workflow 0 is disabled, workflow 1 has
 * no name and gets its dead-message queue enabled from solace.connector.default.workflow.
 */
@SpringBootTest(classes = ConnectorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {
        "solace.connector.workflows.0.enabled=false",
        "solace.connector.workflows.1.enabled=true",
        "solace.connector.workflows.1.input-bindings[0]=boot-in",
        "solace.connector.workflows.1.output-bindings[0]=boot-out",
        "solace.connector.workflows.1.dead-message-queue.binding=boot-dmq",
        "solace.connector.workflows.1.transform.enabled=true",
        "solace.connector.default.workflow.name=fallback",
        "solace.connector.default.workflow.dead-message-queue.enabled=true",
        "spring.cloud.stream.bindings.boot-in.destination=boot/in",
        "spring.cloud.stream.bindings.boot-out.destination=boot/out",
        "spring.cloud.stream.bindings.boot-dmq.destination=boot/dmq",
        "management.endpoint.health.show-details=never"})
@ActiveProfiles("bootstraptest")
class BootstrapTest {

  @Autowired
  private Environment environment;

  @Autowired
  private BindingServiceProperties bindingServiceProperties;

  @Autowired
  private ConnectorProperties connectorProperties;

  @Test
  void defaultsLieBelowUserSettingsWithProfileFileFirst() {
    // No property here sets max-attempts, so the value 1 must come from the defaults.
    assertThat(environment.getProperty("spring.cloud.stream.default.consumer.max-attempts")).isEqualTo("1");
    assertThat(environment.getProperty("management.endpoints.web.exposure.include")).isEqualTo("health,workflows");
    // The inline never must win over any default for health details.
    assertThat(environment.getProperty("management.endpoint.health.show-details")).isEqualTo("never");
  }

  @Test
  void workflowBindingsAreDeclaredWithGroupAndDefaults() {
    // Workflow 0 is disabled, so only workflow 1's three bindings are declared.
    assertThat(bindingServiceProperties.getBindings()).containsOnlyKeys("boot-in", "boot-out", "boot-dmq");
    // No property sets a group for boot-in, yet one must be filled in.
    assertThat(bindingServiceProperties.getBindings().get("boot-in").getGroup()).isNotBlank();
    var workflow = connectorProperties.getWorkflows().get("1");
    // The name stays null on the workflow itself even though a default name of fallback is
    // configured.
    assertThat(workflow.getName()).isNull();
    // Workflow 1 only names the binding, so enabled can only come from
    // solace.connector.default.workflow.
    assertThat(workflow.getDeadMessageQueue().isEnabled()).isTrue();

    StandInBroker.send("boot/in", MessageBuilder.withPayload("hello").build());
    // With transform enabled and default content types, the message must still reach boot/out.
    assertThat(StandInBroker.receive("boot/out", Duration.ofSeconds(10))).isNotNull();
  }
}
