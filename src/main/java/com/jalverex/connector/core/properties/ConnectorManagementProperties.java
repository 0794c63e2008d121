/*
 * Binds the solace.connector.management settings: an optional queue name plus leader election and
 * session blocks, both nested blocks starting as fresh default instances. @Validated together with
 * @Valid on the nested fields makes Spring Boot check their constraints during binding, while the
 * class-level constraint receives ACTIVE_STANDBY and checks the object as a whole.
 */
package com.jalverex.connector.core.properties;

import com.jalverex.connector.core.constraint.NonBlankManagementQueueForLeaderElection;
import com.jalverex.spring.boot.autoconfigure.SolaceJavaProperties;

import jakarta.validation.Valid;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("solace.connector.management")
@Validated
@NonBlankManagementQueueForLeaderElection(LeaderElectionProperties.LeaderElectionMode.ACTIVE_STANDBY)
public final class ConnectorManagementProperties {
    /**
     * No default, so it stays null until configured.
     */
    private @Nullable String queue;
    @NestedConfigurationProperty
    @Valid
    private LeaderElectionProperties leaderElection = new LeaderElectionProperties();
    @NestedConfigurationProperty
    @Valid
    private SolaceJavaProperties session = new SolaceJavaProperties();

    /**
     * {@link #setQueue(String) See attribute field}
     */
    public @Nullable String getQueue() {
        // Null when no queue was configured.
        return queue;
    }

    /**
     * {@link #getQueue() See attribute field}
     */
    public void setQueue(@Nullable String queue) {
        this.queue = queue;
    }

    /**
     * {@link #setLeaderElection(LeaderElectionProperties) See attribute field}
     */
    public LeaderElectionProperties getLeaderElection() {
        // Returns the live nested object, so changes made through it show here.
        return leaderElection;
    }

    /**
     * {@link #getLeaderElection() See attribute field}
     */
    public void setLeaderElection(LeaderElectionProperties leaderElection) {
        this.leaderElection = leaderElection;
    }

    /**
     * {@link #setSession(SolaceJavaProperties) See attribute field}
     */
    public SolaceJavaProperties getSession() {
        return session;
    }

    /**
     * {@link #getSession() See attribute field}
     */
    public void setSession(SolaceJavaProperties session) {
        this.session = session;
    }
}
