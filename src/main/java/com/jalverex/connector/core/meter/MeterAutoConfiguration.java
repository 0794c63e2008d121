/*
 * Registers the connector's metric beans only when Micrometer is on the classpath. Three metric
 * beans are built from the connector properties and the topology. The health gauge is added only
 * under the solaceCloud or selfManagedInsights profiles, and an integration graph server is
 * supplied when none exists.
 */
package com.jalverex.connector.core.meter;

import com.jalverex.connector.core.health.WorkflowsHealthContributor;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import io.micrometer.core.instrument.MeterRegistry;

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
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.integration.graph.IntegrationGraphServer;

@AutoConfiguration
@ConditionalOnClass(MeterRegistry.class)
final class MeterAutoConfiguration {

    /**
     * This bean and the expression count gauge are MeterBinders, so they receive the registry
     * later through bindTo rather than as a constructor argument.
     */
    @Bean
    PublishAckCounter publishAckCounter(MicroIntegrationTopology topology, ConnectorProperties connectorProperties) {
        return new PublishAckCounter(topology, connectorProperties);
    }

    @Bean
    TransformationExpressionCountGauge transformationExpressionCountGauge(ConnectorProperties connectorProperties,
            MicroIntegrationTopology topology) {
        return new TransformationExpressionCountGauge(connectorProperties, topology);
    }

    /**
     * This bean takes the registry directly because it builds its timer provider in its
     * constructor.
     */
    @Bean
    TransformationExecutionMeter transformationExecutionMeter(MeterRegistry meterRegistry,
            ConnectorProperties connectorProperties) {
        return new TransformationExecutionMeter(meterRegistry, connectorProperties);
    }

    @Bean
    @Profile({"solaceCloud", "selfManagedInsights"})
    HealthGauge healthGauge(HealthEndpoint healthEndpoint, HttpCodeStatusMapper httpCodeStatusMapper,
            @Nullable WorkflowsHealthContributor workflowsHealthContributor) {

        // Workflow ids are taken from the workflows health contributor, if present
        Set<String> workflowIds = Optional.ofNullable(workflowsHealthContributor).stream()
                .flatMap(HealthContributors::stream)
                .map(HealthContributors.Entry::name)
                .collect(Collectors.toUnmodifiableSet());

        // The id set cannot be modified. With no workflows contributor, the Optional yields an
        // empty stream, so the gauge covers only the root and the binders.
        return new HealthGauge(healthEndpoint, httpCodeStatusMapper, workflowIds);
    }

    /**
     * Backs off if the application already defines an IntegrationGraphServer bean.
     */
    @Bean
    @ConditionalOnMissingBean
    IntegrationGraphServer integrationGraphServer() {
        return new IntegrationGraphServer();
    }
}
