package com.jalverex.connector.core.topology;

import com.jalverex.connector.core.properties.ConnectorProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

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
      BindingServiceProperties bindingServiceProperties) {
    // Validators receive this bean, so it must exist before any configuration validation runs.
    return MicroIntegrationTopologyFactory.create(connectorProperties, bindingServiceProperties);
  }
}
