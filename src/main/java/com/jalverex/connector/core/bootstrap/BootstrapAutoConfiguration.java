/*
 * Registers the binding-pruning bean post-processor and the workflow bind handler advisor with the
 * application context as auto-configuration.
 */
package com.jalverex.connector.core.bootstrap;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

@AutoConfiguration
final class BootstrapAutoConfiguration {

  /**
   * Static so that Spring can create this BeanPostProcessor before the configuration class itself
   * is instantiated.
   */
  @Bean
  static WorkflowBindingServicePropertiesPostProcessor workflowBindingServicePropertiesPostProcessor(Environment environment) {
    return new WorkflowBindingServicePropertiesPostProcessor(environment);
  }

  @Bean
  WorkflowDefaultConfigurationHandlerAdvisor workflowConfigurationPropertiesHandlerAdvisor() {
    return new WorkflowDefaultConfigurationHandlerAdvisor();
  }

}
