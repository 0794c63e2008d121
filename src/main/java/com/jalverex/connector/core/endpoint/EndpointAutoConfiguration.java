/*
 * Wires the actuator beans for the connector: a shared sanitizing function, a bindings endpoint
 * that adds workflow and leader-election checks, and the workflow and leader-election endpoints.
 * All of them share the same LifecycleResolver, so every endpoint sees one leader-election state.
 * The nested import filter rejects Spring Cloud Stream's own BindingsEndpointAutoConfiguration by
 * class name, so the bindings endpoint comes only from this class.
 */
package com.jalverex.connector.core.endpoint;

import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowManagementService;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationImportFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationMetadata;
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.cloud.stream.endpoint.BindingsEndpoint;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
final class EndpointAutoConfiguration {
    /**
     * The bean joins every other SanitizingFunction bean in the list that is injected into the
     * bindings endpoint below.
     */
    @Bean
    SanitizingFunction sanitizingFunction() {
        return new EndpointSanitizingFunction();
    }

    /**
     * The bindings endpoint is created only when it is enabled and exposed. The injected list
     * holds every SanitizingFunction bean in the context, including the one declared above.
     */
    @ConditionalOnAvailableEndpoint
    @Bean
    BindingsEndpoint bindingsEndpoint(
            ConnectorProperties connectorProperties,
            BindingsLifecycleController bindingsLifecycleController,
            LifecycleResolver lifecycleResolver,
            List<SanitizingFunction> sanitizingFunctions) {
        return new ExtendedBindingsEndpoint(
                connectorProperties, bindingsLifecycleController, lifecycleResolver, sanitizingFunctions);
    }

    @Bean
    WorkflowActuatorEndpoint workflowActuatorEndpoint(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties,
            WorkflowManagementService workflowManagementService,
            LifecycleResolver lifecycleResolver) {
        return new WorkflowActuatorEndpoint(
                topology, connectorProperties, workflowManagementService, lifecycleResolver);
    }

    @Bean
    LeaderElectionActuatorEndpoint leaderElectionActuatorEndpoint(
            ConnectorManagementProperties connectorManagementProperties, LifecycleResolver lifecycleResolver) {
        return new LeaderElectionActuatorEndpoint(connectorManagementProperties, lifecycleResolver);
    }

    static final class AutoConfigurationExclusionFilter implements AutoConfigurationImportFilter {

        /**
         * Holds the fully qualified names of auto-configurations to veto. Only exact string
         * matches are vetoed.
         */
        private static final Set<String> SHOULD_SKIP = new HashSet<>(
                List.of("org.springframework.cloud.stream.config.BindingsEndpointAutoConfiguration"));

        @Override
        public boolean[] match(@Nullable String[] classNames, AutoConfigurationMetadata metadata) {
            final boolean[] matches = new boolean[classNames.length];
            for (int i = 0; i < classNames.length; i++) {
                matches[i] = !SHOULD_SKIP.contains(classNames[i]);
            }
            return matches;
        }
    }
}
