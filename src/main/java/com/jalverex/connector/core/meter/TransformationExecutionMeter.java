/*
 * Supplies timers for transformation runs, split by workflow and by success or failure. The
 * constructor binds the timer name and description to one registry and works out in advance the
 * names of named workflows. Each call to successTimer or failureTimer then asks the provider for
 * the timer with the matching tags.
 */
package com.jalverex.connector.core.meter;

import com.jalverex.connector.core.properties.ConnectorProperties;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Measures execution time, success and failure count.
 */
public final class TransformationExecutionMeter {

    private static final String METER_NAME = "solace.connector.transform.time";
    private static final String METER_DESCRIPTION = "Transformation execution stats";
    private static final String TAG_WORKFLOW_ID = "workflow.id";
    private static final String TAG_WORKFLOW_NAME = "workflow.name";
    private static final String TAG_STATUS = "result";
    private static final String TAG_STATUS_SUCCESS = "success";
    private static final String TAG_STATUS_FAILURE = "failure";

    private final Meter.MeterProvider<Timer> meterProvider;
    private final Map<String, String> workflowNameByWorkflowId;

    TransformationExecutionMeter(MeterRegistry registry, ConnectorProperties connectorProperties) {
        // Both arguments are checked first; a null throws an IllegalArgumentException with these
        // messages.
        Assert.notNull(registry, "Meter registry cannot be null");
        Assert.notNull(connectorProperties, "Connector properties cannot be null");

        // Workflows with blank or null names are left out, so their timers carry no workflow.name
        // tag.
        Map<String, String> workflowNames = new HashMap<>(connectorProperties.getWorkflows().size());
        connectorProperties.getWorkflows().forEach((workflowId, workflow) -> {
            String workflowName = workflow.getName();
            if (StringUtils.hasText(workflowName)) {
                workflowNames.put(workflowId, workflowName);
            }
        });

        this.workflowNameByWorkflowId = Collections.unmodifiableMap(workflowNames);

        // The provider is built once and reused; the registry returns the same timer for identical
        // tags, so repeated lookups share one series.
        this.meterProvider = Timer.builder(METER_NAME)
            .description(METER_DESCRIPTION)
            .withRegistry(registry);
    }

    public Timer successTimer(String workflowId) {
        return this.meterProvider.withTags(tags(workflowId, TAG_STATUS_SUCCESS));
    }

    public Timer failureTimer(String workflowId) {
        return this.meterProvider.withTags(tags(workflowId, TAG_STATUS_FAILURE));
    }

    /**
     * Returns alternating key/value pairs. For example, workflow "w1" named "Orders" with
     * "success" gives workflow.id=w1, workflow.name=Orders, result=success, while an unnamed "w2"
     * gets only workflow.id and result.
     */
    private String[] tags(String workflowId, String status) {
        var workflowName = workflowNameByWorkflowId.get(workflowId);
        if (workflowName != null) {
            return new String[] {TAG_WORKFLOW_ID, workflowId, TAG_WORKFLOW_NAME, workflowName, TAG_STATUS, status};
        }
        return new String[] {TAG_WORKFLOW_ID, workflowId, TAG_STATUS, status};
    }
}
