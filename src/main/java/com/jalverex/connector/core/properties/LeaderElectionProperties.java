package com.jalverex.connector.core.properties;

import jakarta.validation.Valid;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Nested under the management properties. Both fields have non-null defaults, so an absent
 * configuration block still yields STANDALONE mode and default fail-over settings.
 */
public final class LeaderElectionProperties {
    /**
     * Configures the mode of leader election.
     */
    private LeaderElectionMode mode = LeaderElectionMode.STANDALONE;

    /**
     * Fail-over properties for this leader election process.
     */
    @NestedConfigurationProperty
    @Valid
    private LeaderElectionFailOverProperties failOver = new LeaderElectionFailOverProperties();

    /**
     * {@link #setMode(LeaderElectionMode) See attribute field}
     */
    public LeaderElectionMode getMode() {
        return mode;
    }

    /**
     * {@link #getMode() See attribute field}
     */
    public void setMode(LeaderElectionMode mode) {
        this.mode = mode;
    }

    /**
     * {@link #setFailOver(LeaderElectionFailOverProperties) See attribute field}
     */
    public LeaderElectionFailOverProperties getFailOver() {
        return failOver;
    }

    /**
     * {@link #getFailOver() See attribute field}
     */
    public void setFailOver(LeaderElectionFailOverProperties failOver) {
        this.failOver = failOver;
    }

    /**
     * ACTIVE_STANDBY is the mode passed to the management queue constraint on
     * ConnectorManagementProperties.
     */
    public enum LeaderElectionMode {
        STANDALONE,
        ACTIVE_ACTIVE,
        ACTIVE_STANDBY;
    }
}
