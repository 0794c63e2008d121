/*
 * Serves the read-only "leaderelection" actuator endpoint. It reports the configured
 * leader-election mode and the current state taken from LifecycleResolver. The response wraps one
 * of two records: ACTIVE_STANDBY mode adds the source queue, host and message VPN from the
 * management properties, and any other mode gives only type and state. Every string is lower-cased
 * with Locale.ENGLISH, so the output does not depend on the server's default locale.
 */
package com.jalverex.connector.core.endpoint;

import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.LeaderElectionProperties;
import com.jalverex.connector.core.service.LifecycleResolver;

import java.util.Locale;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "leaderelection")
final class LeaderElectionActuatorEndpoint {

    final ConnectorManagementProperties connectorManagementProperties;
    final LifecycleResolver lifecycleResolver;

    /**
     * A marker type that lets LeaderElectionStatus carry either mode record.
     */
    private interface LeaderElectionMode {}

    protected record LeaderElectionStatus(LeaderElectionMode mode) {}
    protected record LeaderElectionModeActive(String type, String state) implements LeaderElectionMode {}
    protected record LeaderElectionModeStandby(String type, String state, LeaderElectionSource source) implements LeaderElectionMode {}
    protected record LeaderElectionSource(String queue, String host, String msgVpn) {}

    LeaderElectionActuatorEndpoint(
            ConnectorManagementProperties connectorManagementProperties,
            LifecycleResolver lifecycleResolver
    ) {
        this.connectorManagementProperties = connectorManagementProperties;
        this.lifecycleResolver = lifecycleResolver;
    }


    @ReadOperation
    LeaderElectionStatus getLeaderElectionStatus() {

        // Example: in ACTIVE_STANDBY mode with a resolver state of STANDBY, this yields type
        // "active_standby", state "standby", and the queue, host and msgVpn in lower case.
        return new LeaderElectionStatus(
                connectorManagementProperties.getLeaderElection().getMode().equals(LeaderElectionProperties.LeaderElectionMode.ACTIVE_STANDBY) ?
                        new LeaderElectionModeStandby(connectorManagementProperties.getLeaderElection().getMode().name().toLowerCase(Locale.ENGLISH),
                                lifecycleResolver.getLeaderElectionState().name().toLowerCase(Locale.ENGLISH),
                                new LeaderElectionSource(
                                        connectorManagementProperties.getQueue().toLowerCase(Locale.ENGLISH),
                                        connectorManagementProperties.getSession().getHost().toLowerCase(Locale.ENGLISH),
                                        connectorManagementProperties.getSession().getMsgVpn().toLowerCase(Locale.ENGLISH)
                                )
                        )
                        : new LeaderElectionModeActive(connectorManagementProperties.getLeaderElection().getMode().name().toLowerCase(Locale.ENGLISH),
                                lifecycleResolver.getLeaderElectionState().name().toLowerCase(Locale.ENGLISH))
        );
    }

}
