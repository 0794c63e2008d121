/*
 * Renames the Solace payload-size and total-size meters to connector-scoped names and adds a
 * workflow.name tag, looked up from the binding named by each meter's name tag. The constructor
 * builds the binding-to-workflow table once from the topology and connector properties; map only
 * reads it, and every other meter passes through unchanged.
 */
package com.jalverex.connector.core.meter.filter;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.BindingNode;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

final class SolaceConnectorMessageSizeMeterFilter implements MeterFilter {

    final static String METER_NAME_PAYLOAD_SIZE = "solace.connector.message.size.payload";
    final static String METER_NAME_TOTAL_SIZE = "solace.connector.message.size.total";
    final static String SOLACE_MESSAGE_SIZE_PAYLOAD_METER_NAME = "solace.message.size.payload";
    final static String SOLACE_MESSAGE_SIZE_TOTAL_METER_NAME = "solace.message.size.total";

    private final static String TAG_WORKFLOW_NAME = "workflow.name";

    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceConnectorMessageSizeMeterFilter.class);
    /**
     * Only bindings whose workflow has a non-blank name appear here.
     */
    private final Map<String, String> workflowNameByBinding;

    SolaceConnectorMessageSizeMeterFilter(MicroIntegrationTopology topology, ConnectorProperties connectorProperties) {
        Map<String, String> workflowNamesMap = new HashMap<>(topology.bindings().size());
        for (BindingNode binding : topology.bindings()) {
            String workflowName = connectorProperties.getWorkflows().get(binding.workflowId()).getName();
            if (StringUtils.hasText(workflowName)) {
                workflowNamesMap.put(binding.name(), workflowName);
            }
        }
        this.workflowNameByBinding = Collections.unmodifiableMap(workflowNamesMap);
    }

    @Override
    public Meter.Id map(Meter.Id id) {
        // Each incoming name maps to exactly one connector name, for example
        // solace.message.size.total to solace.connector.message.size.total.
        if (id.getName().equals(SOLACE_MESSAGE_SIZE_PAYLOAD_METER_NAME)) {
            return applyAdditionalTags(id.withName(METER_NAME_PAYLOAD_SIZE));
        } else if (id.getName().equals(SOLACE_MESSAGE_SIZE_TOTAL_METER_NAME)) {
            return applyAdditionalTags(id.withName(METER_NAME_TOTAL_SIZE));
        }

        return MeterFilter.super.map(id);
    }

    private Meter.Id applyAdditionalTags(final Meter.Id originalId) {
        Meter.Id id = originalId;
        // Every Solace size meter is expected to carry a name tag naming its binding; a meter
        // without one fails with NullPointerException instead of passing through.
        String bindingName = Objects.requireNonNull(id.getTag("name"));
        String workflowName = workflowNameByBinding.get(bindingName);
        // Bindings without a workflow name get only the new meter name.
        if (workflowName != null) {
            id = id.withTag(Tag.of(TAG_WORKFLOW_NAME, workflowName));
        }
        LOGGER.trace("Mapped meter: {} -> {}", originalId, id);
        return id;
    }
}
