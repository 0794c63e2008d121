/*
 * Publishes component health as Micrometer gauges whose value is the HTTP status code mapped from
 * a health status. Gauges for the root and for each enabled workflow are created when a registry
 * binds, and one gauge per binder is added when a binder-context event arrives. Each gauge queries
 * the health endpoint when it is sampled, so its value follows live health. The stored registry is
 * shared between these paths: the event handler needs bindTo to have run first, or registration
 * fails with a NullPointerException.
 */
package com.jalverex.connector.core.meter;

import com.jalverex.connector.core.event.BinderContextInitializedEvent;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Objects;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.actuate.endpoint.HealthDescriptor;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.actuate.endpoint.HttpCodeStatusMapper;
import org.springframework.context.event.EventListener;

/**
 * Binds a health gauge for root and any additional health components.
 */
final class HealthGauge implements MeterBinder {

    private final HealthEndpoint healthEndpoint;
    private final HttpCodeStatusMapper httpCodeStatusMapper;
    /**
     * Each workflow id gets a gauge tagged "workflows/<id>" at bind time; an empty set leaves only
     * the root gauge.
     */
    private final Set<String> enabledWorkflowIds;

    /**
     * Null until bindTo stores the registry; every later gauge registration, including those from
     * events, reads it.
     */
    private @Nullable MeterRegistry registry;

    private static final String METER_NAME = "solace.connector.health";
    private static final String METER_DESCRIPTION = "Component health status";
    private static final String TAG_COMPONENT = "component";
    private static final String TAG_COMPONENT_ROOT = "root";
    private static final Logger LOGGER = LoggerFactory.getLogger(HealthGauge.class);

    HealthGauge(HealthEndpoint healthEndpoint, HttpCodeStatusMapper httpCodeStatusMapper,
            Set<String> enabledWorkflowIds) {
        this.healthEndpoint = healthEndpoint;
        this.httpCodeStatusMapper = httpCodeStatusMapper;
        this.enabledWorkflowIds = enabledWorkflowIds;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        LOGGER.debug("Binding to meter registry {}", registry);
        this.registry = registry;

        // Bind any available health components
        createHealthGauge();
        for (var workflowId : enabledWorkflowIds) {
            createHealthGauge("workflows", workflowId);
        }
    }

    @EventListener
    void onBinderContextInitializedEvent(BinderContextInitializedEvent event) {
        LOGGER.debug("Received binder context initialized event {}", event);
        // For example, binder "b1" gives the path ("binders", "b1") and the tag
        // component=binders/b1.
        createHealthGauge("binders", event.getBinderName());
    }

    /**
     * An empty path means the root; otherwise the segments are joined with "/" for the tag, so
     * ("workflows", "w1") gives component=workflows/w1.
     */
    private void createHealthGauge(String... healthComponentPath) {
        var gauge = Gauge.builder(METER_NAME, healthEndpoint, getStatusCode(healthComponentPath))
                .description(METER_DESCRIPTION)
                .tag(TAG_COMPONENT, isRootComponent(healthComponentPath) ? TAG_COMPONENT_ROOT : String.join("/", healthComponentPath))
                .strongReference(true) // ensure the gauge isn't GC-ed
                .register(Objects.requireNonNull(registry, "Meter registry must be set"));
        LOGGER.debug("Creating health gauge {}", gauge.getId());
    }

    private ToDoubleFunction<HealthEndpoint> getStatusCode(String... healthComponentPath) {
        // The function runs on every sample, not at registration; if no component exists at the
        // path, sampling throws a NullPointerException naming the joined path.
        return healthEndpoint -> {
            var healthDescriptor = isRootComponent(healthComponentPath)
                    ? healthEndpoint.health()
                    : Objects.requireNonNull(healthEndpoint.healthForPath(healthComponentPath), () -> "Could not find health component at path " + String.join("/", healthComponentPath));
            return httpCodeStatusMapper.getStatusCode(healthDescriptor.getStatus());
        };
    }

    private boolean isRootComponent(String... healthComponentPath) {
        return healthComponentPath.length == 0;
    }
}
