/*
 * Registers workflow health with Spring Boot when the HealthIndicator class is present and the
 * "workflows" indicator is enabled. It runs after the binders health auto-configuration, whose
 * binders contributor it needs. All BindingHealthAccessor beans, including the Solace one declared
 * here, are indexed by binder type into the registry. One indicator per topology workflow is
 * grouped under a composite contributor.
 */
package com.jalverex.connector.core.health;

import com.jalverex.connector.core.io.health.BindingHealthAccessor;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowManagementService;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.cloud.stream.config.BindersHealthIndicatorAutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
@ConditionalOnEnabledHealthIndicator("workflows")
@AutoConfigureAfter(BindersHealthIndicatorAutoConfiguration.class)
final class WorkflowsHealthAutoConfiguration {

    @Bean
    BindingHealthAccessorRegistry binderHealthAccessorRegistry(BindersHealthIndicatorAutoConfiguration.BindersHealthContributor bindersHealthContributor,
                                                               MicroIntegrationTopology topology,
                                                               StatusAggregator statusAggregator,
                                                               List<BindingHealthAccessor> bindingHealthAccessors) {
        // toUnmodifiableMap throws IllegalStateException if two accessor beans return the same
        // binder type; the default accessor is not a bean, so its unsupported getBinderType is
        // never called here.
        return new BindingHealthAccessorRegistry(bindersHealthContributor,
                topology,
                statusAggregator,
                bindingHealthAccessors.stream().collect(Collectors.toUnmodifiableMap(BindingHealthAccessor::getBinderType, a -> a)));
    }

    @Bean
    WorkflowsHealthContributor workflowsHealthContributor(WorkflowManagementService workflowManagementService,
                                                          MicroIntegrationTopology topology,
                                                          LifecycleResolver lifecycleResolver,
                                                          BindingHealthAccessorRegistry bindingHealthAccessorRegistry) {
        // Every indicator shares the one registry; a topology without workflows makes the
        // contributor constructor fail.
        return new WorkflowsHealthContributor(topology.workflows().stream()
                .map(workflow -> new WorkflowHealthIndicator(workflow, workflowManagementService, lifecycleResolver, bindingHealthAccessorRegistry))
                .toList());
    }

    @Bean
    SolaceBindingHealthAccessor solaceBindingHealthAccessor(StatusAggregator statusAggregator) {
        return new SolaceBindingHealthAccessor(statusAggregator);
    }
}
