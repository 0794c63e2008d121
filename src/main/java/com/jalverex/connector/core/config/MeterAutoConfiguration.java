/*
 * Registers the connector's Micrometer meters and meter filters, and only does so when
 * MeterRegistry is on the classpath. The publish-ack counter and the transformation meters are
 * built from the connector properties or the registry. The health gauge exists only under two
 * profiles and is seeded with the names of the workflow health contributors. Three MeterFilter
 * beans are defined: the message-size filter takes no dependencies, the process filter reads the
 * binding state cache, and the error filter also reads the workflow context, binding capabilities,
 * binding and connector properties, and the binder factory. An IntegrationGraphServer is supplied
 * only when the application defines none of its own.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.health.WorkflowsHealthContributor;
import com.jalverex.connector.core.meter.HealthGauge;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.meter.TransformationExecutionMeter;
import com.jalverex.connector.core.meter.TransformationExpressionCountGauge;
import com.jalverex.connector.core.meter.filter.SolaceConnectorErrorProcessMeterFilter;
import com.jalverex.connector.core.meter.filter.SolaceConnectorMessageSizeMeterFilter;
import com.jalverex.connector.core.meter.filter.SolaceConnectorProcessMeterFilter;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.service.BindingStateCachingProxy;
import com.jalverex.connector.core.service.WorkflowContext;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.actuate.endpoint.HttpCodeStatusMapper;
import org.springframework.boot.health.contributor.HealthContributors;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.integration.graph.IntegrationGraphServer;

@AutoConfiguration
@ConditionalOnClass(MeterRegistry.class)
final class MeterAutoConfiguration {

    @Bean
    PublishAckCounter publishAckCounter() {
        return new PublishAckCounter();
    }

    @Bean
    TransformationExpressionCountGauge transformationExpressionCountGauge(
            ConnectorProperties connectorProperties) {
        return new TransformationExpressionCountGauge(connectorProperties);
    }

    @Bean
    TransformationExecutionMeter transformationExecutionMeter(MeterRegistry meterRegistry) {
        return new TransformationExecutionMeter(meterRegistry);
    }

    /**
     * The gauge is created if at least one of the two listed profiles is active; with neither
     * active, the bean does not exist.
     */
    @Bean
    @Profile({
            "solaceCloud",
            "selfManagedInsights"
    })
    HealthGauge healthGauge(HealthEndpoint healthEndpoint, HttpCodeStatusMapper httpCodeStatusMapper,
            @Nullable WorkflowsHealthContributor workflowsHealthContributor) {
        // When there is no workflows contributor, the Optional is empty and the set is empty.
        // Otherwise the set holds each direct child contributor's name; for example, children
        // named w1 and w2 give {w1, w2}. The set is built once and cannot be modified, so
        // contributors added later are not included.
        Set<String> workflowIds = Optional.ofNullable(workflowsHealthContributor)
                .stream()
                .flatMap(HealthContributors::stream)
                .map(HealthContributors.Entry::name)
                .collect(Collectors.toUnmodifiableSet());
        return new HealthGauge(healthEndpoint, httpCodeStatusMapper, workflowIds);
    }

    /**
     * All three filter beans share the MeterFilter return type, so they are told apart only by
     * their method names.
     */
    @Bean
    MeterFilter solaceConnectorProcessMeterFilter(BindingStateCachingProxy bindingStateCachingProxy) {
        return new SolaceConnectorProcessMeterFilter(bindingStateCachingProxy);
    }

    @Bean
    MeterFilter solaceConnectorErrorProcessMeterFilter(
            BindingStateCachingProxy bindingStateCachingProxy, BindingServiceProperties bindingServiceProperties,
            BindingCapabilitiesRegistry bindingCapabilitiesRegistry, WorkflowContext workflowContext,
            ConnectorProperties connectorProperties, BinderFactory binderFactory) {
        // The constructor's argument order differs from this method's parameter order. Keep the
        // two in step when adding or reordering dependencies.
        return new SolaceConnectorErrorProcessMeterFilter(workflowContext, bindingCapabilitiesRegistry,
                bindingStateCachingProxy, bindingServiceProperties, connectorProperties, binderFactory);
    }

    @Bean
    MeterFilter solaceConnectorMessageSizeMeterFilter() {
        return new SolaceConnectorMessageSizeMeterFilter();
    }

    /**
     * This bean is created only when no other IntegrationGraphServer bean is defined, so an
     * application-supplied server replaces it.
     */
    @Bean
    @ConditionalOnMissingBean
    IntegrationGraphServer integrationGraphServer() {
        return new IntegrationGraphServer();
    }
}
