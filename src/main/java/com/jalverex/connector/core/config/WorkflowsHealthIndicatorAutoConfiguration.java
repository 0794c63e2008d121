package com.jalverex.connector.core.config;

import com.jalverex.connector.core.health.BindingHealthAccessorRegistry;
import com.jalverex.connector.core.health.SolaceBindingHealthAccessor;
import com.jalverex.connector.core.health.WorkflowHealthIndicator;
import com.jalverex.connector.core.health.WorkflowsHealthContributor;
import com.jalverex.connector.core.io.health.BindingHealthAccessor;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.service.WorkflowManagementService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.cloud.stream.config.BindersHealthIndicatorAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * Auto-configures everything associated to the workflow health indicator support for the connector, including the
 * {@link SolaceBindingHealthAccessor}.
 */
@AutoConfiguration
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
@ConditionalOnEnabledHealthIndicator("workflows")
@AutoConfigureAfter({BindersHealthIndicatorAutoConfiguration.class})
final class WorkflowsHealthIndicatorAutoConfiguration {

    /**
     * Provides the registry of all binding health accessors.
     *
     * @param bindersHealthContributor The Spring Cloud Stream binders health contributor
     * @param workflowContext The workflow context
     * @param statusAggregator The Spring Boot status aggregator for health indicators
     * @param bindingHealthAccessors The available binding health accessors
     * @return A registry of {@link BindingHealthAccessor} instances keyed by their binder type
     * @see BindingHealthAccessorRegistry
     * @see BindingHealthAccessor
     */
    @Bean
    BindingHealthAccessorRegistry binderHealthAccessorRegistry(
            BindersHealthIndicatorAutoConfiguration.BindersHealthContributor bindersHealthContributor,
            WorkflowContext workflowContext,
            StatusAggregator statusAggregator,
            List<BindingHealthAccessor> bindingHealthAccessors
    ) {
        // The accessors are keyed by binder type. toUnmodifiableMap throws IllegalStateException
        // when two accessors report the same binder type, and NullPointerException for a null
        // type. Either case fails creation of this bean, and an empty accessor list yields an
        // empty map.
        return new BindingHealthAccessorRegistry(
                bindersHealthContributor,
                workflowContext,
                statusAggregator,
                bindingHealthAccessors.stream().collect(Collectors.toUnmodifiableMap(
                        BindingHealthAccessor::getBinderType,
                        bindingHealthAccessor -> bindingHealthAccessor
                ))
        );
    }

    /**
     * Constructs the workflows health contributor, holding a {@link WorkflowHealthIndicator} for each enabled
     * workflow.
     *
     * @param connectorProperties Used to generate the {@link WorkflowHealthIndicator} instances per-workflow
     * @param workflowManagementService The workflow management service
     * @param workflowContext The workflow context
     * @param lifecycleResolver The lifecycle resolver
     * @param bindingHealthAccessorRegistry The binding health accessor registry
     * @return The workflows health contributor
     * @see WorkflowsHealthContributor
     * @see WorkflowHealthIndicator
     */
    @Bean
    WorkflowsHealthContributor workflowsHealthContributor(
            ConnectorProperties connectorProperties,
            WorkflowManagementService workflowManagementService,
            WorkflowContext workflowContext,
            LifecycleResolver lifecycleResolver,
            BindingHealthAccessorRegistry bindingHealthAccessorRegistry
    ) {
        // Only workflows whose properties are enabled get an indicator. Disabled workflows are
        // left out entirely rather than reported with a status. Each indicator is named by its
        // workflow map key. With no enabled workflows, the contributor receives an empty list.
        return new WorkflowsHealthContributor(connectorProperties.getWorkflows()
                .entrySet()
                .stream()
                .filter(workflowEntry -> workflowEntry.getValue().isEnabled())
                .map(workflowEntry -> new WorkflowHealthIndicator(
                                workflowEntry.getKey(),
                                workflowManagementService,
                                workflowContext,
                                workflowEntry.getValue(),
                                lifecycleResolver,
                                bindingHealthAccessorRegistry
                        )
                )
                .toList()
        );
    }

    /**
     * Provides the binding health accessor for the Solace binder.
     *
     * @param statusAggregator The Spring Boot status aggregator
     * @return A Solace binding health accessor
     * @see SolaceBindingHealthAccessor
     */
    @Bean
    SolaceBindingHealthAccessor solaceBindingHealthAccessor(StatusAggregator statusAggregator) {
        // This accessor is built with the same StatusAggregator bean that the registry above
        // receives.
        return new SolaceBindingHealthAccessor(statusAggregator);
    }
}
