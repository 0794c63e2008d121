/*
 * Registers one gauge per workflow whose transform is enabled, reporting how many transformation
 * expressions that workflow's properties define. Workflows come from the topology, while the
 * enabled flag, the expression list and the name come from the connector properties, keyed by
 * workflow id. Registration happens once, in bindTo; workflows without an enabled transform get no
 * gauge.
 */
package com.jalverex.connector.core.meter;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Reports the number of transformation expressions used by each workflow with an enabled transform.
 */
final class TransformationExpressionCountGauge implements MeterBinder {

    private static final String METER_NAME = "solace.connector.transform.expressions.count";
    private static final String METER_DESCRIPTION = "Transformation expressions count";
    private static final String BASE_UNIT = "expressions";
    private static final String TAG_WORKFLOW_ID = "workflow.id";
    private static final String TAG_WORKFLOW_NAME = "workflow.name";
    private static final Logger LOGGER = LoggerFactory.getLogger(TransformationExpressionCountGauge.class);

    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    TransformationExpressionCountGauge(ConnectorProperties connectorProperties, MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // Fails fast with a NullPointerException if no registry is passed.
        Objects.requireNonNull(registry, "Meter registry must be set");

        // Every workflow id in the topology must have a properties entry; otherwise the enabled
        // check throws a NullPointerException.
        topology.workflows().stream()
                .filter(this::isTransformEnabled)
                .forEach(workflow -> {
                    LOGGER.trace("Registering gauge for workflow: {}", workflow.id());
                    List<TransformProperties.ExpressionProperties> expressions = connectorProperties.getWorkflows().get(workflow.id()).getTransform().getExpressions();
                    // The gauge keeps the list and applies List::size on each sample, so it
                    // reports the list's size at read time; for example, three configured
                    // expressions read as 3.
                    Gauge.Builder<List<TransformProperties.ExpressionProperties>> builder = Gauge.builder(METER_NAME, expressions, List::size)
                            .description(METER_DESCRIPTION)
                            .baseUnit(BASE_UNIT)
                            .tag(TAG_WORKFLOW_ID, workflow.id());
                    // A non-blank name adds a workflow.name tag beside workflow.id; a blank or
                    // null name leaves it out.
                    String workflowName = connectorProperties.getWorkflows().get(workflow.id()).getName();
                    if (StringUtils.hasText(workflowName)) {
                        builder.tag(TAG_WORKFLOW_NAME, workflowName);
                    }
                    builder.register(registry);
                });
    }

    private boolean isTransformEnabled(WorkflowNode workflowNode) {
        return connectorProperties.getWorkflows().get(workflowNode.id()).getTransform().isEnabled();
    }
}
