/*
 * Registers the workflow-aware undefined binder, built from the event publisher and the connector
 * properties, and a health indicator. The indicator reports UP every time it is asked, without
 * looking at any binder or workflow state.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.binder.WorkflowAwareUndefinedBinder;
import com.jalverex.connector.core.properties.ConnectorProperties;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ConnectorProperties.class)
public class UndefinedBinderConfig {

	@Bean
	public WorkflowAwareUndefinedBinder undefinedBinder(ApplicationEventPublisher applicationEventPublisher,
														ConnectorProperties connectorProperties) {
		return new WorkflowAwareUndefinedBinder(applicationEventPublisher, connectorProperties);
	}

	@Bean
	public HealthIndicator healthIndicator() {
		return () -> Health.up().build();
	}
}
