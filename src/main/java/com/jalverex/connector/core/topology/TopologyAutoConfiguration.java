package com.jalverex.connector.core.topology;

import com.jalverex.connector.core.properties.ConnectorProperties;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.BinderTypeRegistry;
import org.springframework.cloud.stream.config.BinderProperties;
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
    // With no default binder set, Spring Cloud Stream binds to its only default candidate: a
    // declared binder left a candidate or, when none is, a binder type on the class path that is
    // not declared. The topology names the same binder.
    Map<String, BinderProperties> declared = bindingServiceProperties.getBinders();
    Set<String> candidates = declared.keySet().stream()
        .filter(name -> declared.get(name).isDefaultCandidate()).collect(Collectors.toSet());
    if (candidates.isEmpty()) {
      candidates = binderTypeRegistry.getAll().keySet().stream()
          .filter(type -> !declared.containsKey(type)).collect(Collectors.toSet());
    }
    if (!StringUtils.hasText(bindingServiceProperties.getDefaultBinder()) && candidates.size() == 1) {
      bindingServiceProperties.setDefaultBinder(candidates.iterator().next());
    }
    // Validators receive this bean, so it must exist before any configuration validation runs.
    return MicroIntegrationTopologyFactory.create(connectorProperties, bindingServiceProperties);
  }
}
