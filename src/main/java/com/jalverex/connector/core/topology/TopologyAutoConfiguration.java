package com.jalverex.connector.core.topology;

import com.jalverex.connector.core.properties.ConnectorProperties;

import java.util.Set;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.BinderTypeRegistry;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * The topology is built once from the bound properties, and later property changes are not
 * reflected.
 */
@AutoConfiguration
@EnableConfigurationProperties({ConnectorProperties.class, BindingServiceProperties.class})
final class TopologyAutoConfiguration {

  @Bean
  MicroIntegrationTopology microIntegrationTopology(
      ConnectorProperties connectorProperties,
      BindingServiceProperties bindingServiceProperties,
      BinderTypeRegistry binderTypeRegistry) {
    // With no default binder set, Spring Cloud Stream binds to its only binder: the one declared
    // under spring.cloud.stream.binders, or else the only one on the class path.
    Set<String> binderNames = bindingServiceProperties.getBinders().isEmpty()
        ? binderTypeRegistry.getAll().keySet() : bindingServiceProperties.getBinders().keySet();
    if (!StringUtils.hasText(bindingServiceProperties.getDefaultBinder()) && binderNames.size() == 1) {
      bindingServiceProperties.setDefaultBinder(binderNames.iterator().next());
    }
    // Validators receive this bean, so it must exist before any configuration validation runs.
    return MicroIntegrationTopologyFactory.create(connectorProperties, bindingServiceProperties);
  }
}
