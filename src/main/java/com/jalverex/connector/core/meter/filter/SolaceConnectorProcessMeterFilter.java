/*
 * Renames spring.integration.send meters that belong to a ready binding into
 * solace.connector.process meters, adding the binding's workflow name as a workflow.name tag when
 * one is configured. Workflow names are resolved once in the constructor. Each map call asks the
 * binding-state proxy whether the meter's name tag names a binding with resolved state, so send
 * meters for other channels, and for bindings that are not yet ready, keep their original id.
 */
package com.jalverex.connector.core.meter.filter;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.BindingStateCachingProxy;
import com.jalverex.connector.core.topology.BindingNode;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * {@link MeterFilter} for re-naming {@code spring.integration.send} meters which measure
 * rate of bindings to {@code solace.connector.process}. The workflow.name
 * tag is added on such meters.
 */
final class SolaceConnectorProcessMeterFilter implements MeterFilter {

    private final BindingStateCachingProxy bindingStateCachingProxy;
    private final Map<String, String> workflowNameByBinding;

    final static String METER_NAME = "solace.connector.process";


    private final static String TAG_WORKFLOW_NAME = "workflow.name";

    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceConnectorProcessMeterFilter.class);

    SolaceConnectorProcessMeterFilter(
            BindingStateCachingProxy bindingStateCachingProxy,
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties) {
        this.bindingStateCachingProxy = bindingStateCachingProxy;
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
    public Meter.Id map(final Meter.Id originalId) {
        if (!originalId.getName().equals("spring.integration.send")) {
            return MeterFilter.super.map(originalId);
        }

        // A missing name tag and a name with no resolved bindings both become null, which sends
        // the meter down the unchanged path below.
        String bindingName = Optional.ofNullable(originalId.getTag("name"))
                .filter(n -> !bindingStateCachingProxy.queryState(n).isEmpty()).orElse(null);
        if (bindingName == null) {
            return MeterFilter.super.map(originalId);
        }

        // Only the meter name changes; all original tags, including name, are kept.
        Meter.Id id = originalId.withName(METER_NAME);
        String workflowName = workflowNameByBinding.get(bindingName);
        // Bindings whose workflow name was blank were never added to the table, so they get no
        // workflow.name tag.
        if (workflowName != null) {
            id = id.withTag(Tag.of(TAG_WORKFLOW_NAME, workflowName));
        }
        LOGGER.trace("Mapped meter: {} -> {}", originalId, id);
        return id;
    }
}
