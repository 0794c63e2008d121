/*
 * Binds solace.connector.workflows as a map from key to workflow settings. Each value is validated
 * on its own through the type-use @Valid, while two map-level constraints check the entries as a
 * whole.
 */
package com.jalverex.connector.core.properties;

import com.jalverex.connector.core.constraint.MinEnabledWorkflows;
import com.jalverex.connector.core.constraint.UniqueWorkflowNames;

import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("solace.connector")
@Validated
public final class ConnectorProperties {
    @MinEnabledWorkflows(1)
    @UniqueWorkflowNames
    private Map<String, @Valid WorkflowProperties> workflows = new HashMap<>();

    /**
     * {@link #setWorkflows(Map) See attribute field}
     */
    public Map<String, WorkflowProperties> getWorkflows() {
        // Returns the map itself, not a copy, so callers' changes show in this object.
        return workflows;
    }

    /**
     * {@link #getWorkflows() See attribute field}
     */
    public void setWorkflows(Map<String, WorkflowProperties> workflows) {
        this.workflows = workflows;
    }
}
