/*
 * Auto-configuration that wires the workflow services. A WorkflowContext combines the connector
 * properties with the binding-service properties. A WorkflowManagementService pairs the connector
 * properties with the Spring Cloud Stream bindings lifecycle controller. The actuator endpoint
 * takes that service together with a LifecycleResolver. The configuration handler advisor is built
 * with no dependencies.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.endpoint.WorkflowActuatorEndpoint;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.support.WorkflowDefaultConfigurationHandlerAdvisor;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.service.WorkflowManagementService;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties({
		// Binding BindingServiceProperties here is what lets workflowContext receive it as a
		// parameter.
		ConnectorProperties.class,
		BindingServiceProperties.class
})
public class WorkflowConfig {

	@Bean
	public WorkflowContext workflowContext(ConnectorProperties connectorProperties, BindingServiceProperties bindingServiceProperties) {
		return new WorkflowContext(connectorProperties, bindingServiceProperties);
	}

	@Bean
	public WorkflowManagementService workflowManagementService(ConnectorProperties connectorProperties, BindingsLifecycleController bindingsLifecycleController) {
		return new WorkflowManagementService(connectorProperties, bindingsLifecycleController);
	}

	@Bean
	public WorkflowActuatorEndpoint workflowActuatorEndpoint(ConnectorProperties connectorProperties,
															 WorkflowManagementService workflowManagementService,
															 LifecycleResolver lifecycleResolver) {
		return new WorkflowActuatorEndpoint(connectorProperties, workflowManagementService, lifecycleResolver);
	}

	@Bean
	public WorkflowDefaultConfigurationHandlerAdvisor workflowConfigurationPropertiesHandlerAdvisor() {
		return new WorkflowDefaultConfigurationHandlerAdvisor();
	}
}
