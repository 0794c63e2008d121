/*
 * Counts publish acknowledgments per output binding and tags each count as success or failure,
 * along with the exception type. The constructor works out once which binding belongs to which
 * named workflow. increment uses that map to add an optional workflow.name tag. bindTo must run
 * before increment, since increment registers against the stored registry.
 */
package com.jalverex.connector.core.meter;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.BindingNode;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

/**
 * Counter of publishing acknowledgments received for messages being published back to the broker.
 */
public final class PublishAckCounter implements MeterBinder {

    /**
     * Set by bindTo and null until then; increment throws a NullPointerException if it is still
     * null.
     */
    @Nullable MeterRegistry registry;

    static final String METER_NAME = "solace.connector.publish.ack";
    static final String METER_DESCRIPTION = "Publish acknowledgment count";
    static final String BASE_UNIT_ACKNOWLEDGMENTS = "acknowledgments";
    static final String TAG_NAME = "name";
    static final String TAG_WORKFLOW_NAME = "workflow.name";
    static final String TAG_STATUS = "status";
    static final String TAG_EXCEPTION = "exception";
    static final String TAG_STATUS_SUCCESS = "success";
    static final String TAG_STATUS_FAILURE = "failure";
    static final String TAG_EXCEPTION_NONE = "none";

    /**
     * Holds only bindings whose workflow has a non-blank name, so a failed lookup means the tag is
     * left off.
     */
    private final Map<String, String> workflowNameByBinding;

    PublishAckCounter(MicroIntegrationTopology topology, ConnectorProperties connectorProperties) {
        Map<String, String> workflowNamesMap = new HashMap<>(topology.bindings().size());
        for (BindingNode binding : topology.bindings()) {
            // Each binding's workflow id must have an entry in the workflow properties; a missing
            // entry makes this line throw a NullPointerException.
            String workflowName = connectorProperties.getWorkflows().get(binding.workflowId()).getName();
            if (StringUtils.hasText(workflowName)) {
                workflowNamesMap.put(binding.name(), workflowName);
            }
        }
        this.workflowNameByBinding = Collections.unmodifiableMap(workflowNamesMap);
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Increments the publish acknowledgment counter for the given output binding.
     */
    public void increment(String outputBindingName, int increment, @Nullable Throwable exception) {
        // A counter is built on each call. The registry returns the existing counter for the same
        // name and tags, so repeated calls with equal tags add to one series.
        Counter.Builder builder = Counter.builder(METER_NAME)
                .description(METER_DESCRIPTION)
                .baseUnit(BASE_UNIT_ACKNOWLEDGMENTS)
                .tag(TAG_NAME, outputBindingName);

        // Conditionally add the workflow.name tag if it is specified
        String workflowName = workflowNameByBinding.get(outputBindingName);
        if (workflowName != null) {
            builder.tag(TAG_WORKFLOW_NAME, workflowName);
        }
        // For example, binding "out-0" failing with an IOException gives status=failure and
        // exception=IOException; a null exception gives status=success and exception=none.
        if (exception != null) {
            builder.tag(TAG_STATUS, TAG_STATUS_FAILURE)
                .tag(TAG_EXCEPTION, exception.getClass().getSimpleName());
        } else {
            builder.tag(TAG_STATUS, TAG_STATUS_SUCCESS)
                    .tag(TAG_EXCEPTION, TAG_EXCEPTION_NONE);
        }
        // The int is added as a double; an increment of 0 still registers the series without
        // changing its count.
        builder.register(Objects.requireNonNull(registry, "Meter registry must be set")).increment(increment);
    }
}
