/*
 * Registers the workflow hook registry and a factory for handlers that inject the workflow ID. The
 * registry is built from the function properties, the stream function properties, the connector
 * properties and the application context. The factory combines that registry with the default
 * mutable message handler. The auto-configuration is ordered before the function catalog
 * auto-configuration, so these bean definitions exist before the catalog is configured.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.message.DefaultMutableMessageHandler;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.WorkflowHookRegistry;
import com.jalverex.connector.core.service.WorkflowIdInjectionHandlerFactory;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.function.context.FunctionProperties;
import org.springframework.cloud.function.context.config.ContextFunctionCatalogAutoConfiguration;
import org.springframework.cloud.stream.function.StreamFunctionConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@EnableConfigurationProperties({FunctionProperties.class, StreamFunctionConfigurationProperties.class, ConnectorProperties.class})
@AutoConfigureBefore(ContextFunctionCatalogAutoConfiguration.class) // must run before the function catalog is configured
public class WorkflowHookAutoConfiguration {

	@Bean
	public WorkflowHookRegistry workflowHookRegistry(FunctionProperties functionProperties,
													 StreamFunctionConfigurationProperties streamFunctionProperties,
													 ConnectorProperties connectorProperties,
													 ApplicationContext applicationContext) {
		return new WorkflowHookRegistry(functionProperties, streamFunctionProperties, connectorProperties, applicationContext);
	}

	@Bean
	public WorkflowIdInjectionHandlerFactory workflowIdInjectionHandlerFactory(WorkflowHookRegistry workflowHookRegistry, DefaultMutableMessageHandler defaultMutableMessageHandler) {
		return new WorkflowIdInjectionHandlerFactory(workflowHookRegistry, defaultMutableMessageHandler);
	}
}
