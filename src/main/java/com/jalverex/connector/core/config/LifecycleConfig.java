/*
 * Wires the lifecycle beans for workflows. A LifecycleResolver is built from the management
 * properties, JCSMP properties derived from the management session, the workflow management
 * service and an optional ManagementFlowEventHandler. That handler bean exists only when the
 * leader-election mode resolves to ACTIVE_STANDBY. Otherwise the resolver receives null in its
 * place. The leader-election actuator endpoint wraps the resolver.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.endpoint.LeaderElectionActuatorEndpoint;
import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.LeaderElectionProperties;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.ManagementFlowEventHandler;
import com.jalverex.connector.core.service.WorkflowManagementService;
import com.jalverex.spring.boot.autoconfigure.SolaceJavaProperties;
import com.solacesystems.jcsmp.JCSMPChannelProperties;
import com.solacesystems.jcsmp.JCSMPProperties;

import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Import;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.lang.Nullable;

@AutoConfiguration
@EnableConfigurationProperties({ConnectorProperties.class, ConnectorManagementProperties.class})
@Import(WorkflowConfig.class)
public class LifecycleConfig {

    // ActiveStandbyCondition is evaluated from the environment when beans are registered, so the
    // handler is absent unless the mode is ACTIVE_STANDBY.
    @Bean
    @Conditional(ActiveStandbyCondition.class)
    public ManagementFlowEventHandler managementFlowEventHandler(ConnectorProperties connectorProperties,
                                                                 ConnectorManagementProperties connectorManagementProperties,
                                                                 WorkflowManagementService workflowManagementService) {
        return new ManagementFlowEventHandler(connectorProperties, connectorManagementProperties, workflowManagementService);
    }

    /**
     * Creates the LifecycleResolver.
     *
     * @param connectorManagementProperties Connector management properties, including the management session properties
     * @param workflowManagementService WorkflowManagementService instance
     * @param managementFlowEventHandler ManagementFlowEventHandler instance, only present in active-standby mode
     * @return new LifecycleResolver instance
     */
    @Bean
    public LifecycleResolver lifecycleResolver(ConnectorManagementProperties connectorManagementProperties,
                                               WorkflowManagementService workflowManagementService,
                                               @Nullable ManagementFlowEventHandler managementFlowEventHandler) {
        // @Nullable lets Spring inject null for the handler when the condition above did not
        // register it. The JCSMP properties are computed once here from
        // connectorManagement.session.
        return new LifecycleResolver(connectorManagementProperties, getJCSMPProperties(connectorManagementProperties.getSession()), workflowManagementService, managementFlowEventHandler);
    }

    @Bean
    public LeaderElectionActuatorEndpoint leaderElectionActuatorEndpoint(ConnectorManagementProperties connectorManagementProperties,
                                                                         LifecycleResolver lifecycleResolver) {
        return new LeaderElectionActuatorEndpoint(connectorManagementProperties, lifecycleResolver);
    }

    /**
     * Generates JCSMPProperties from the connectorManagement.session.*
     * @param properties {@link SolaceJavaProperties} of the management session
     * @return JCSMPProperties
     */
    private JCSMPProperties getJCSMPProperties(SolaceJavaProperties properties) {
        Properties p = new Properties();

        // Each free-form API property is prefixed with "jcsmp." so that
        // JCSMPProperties.fromProperties recognises it. For example, a key
        // GENERATE_SEQUENCE_NUMBERS becomes jcsmp.GENERATE_SEQUENCE_NUMBERS.
        for (var entry : properties.getApiProperties().entrySet()) {
            p.put("jcsmp." + entry.getKey(), entry.getValue());
        }

        JCSMPProperties jcsmpProps = JCSMPProperties.fromProperties(p);

        // Host, VPN, username and password are set after the API map is loaded, so they override
        // same-named entries from that map.
        jcsmpProps.setProperty(JCSMPProperties.HOST, properties.getHost());
        jcsmpProps.setProperty(JCSMPProperties.VPN_NAME, properties.getMsgVpn());
        jcsmpProps.setProperty(JCSMPProperties.USERNAME, properties.getClientUsername());
        jcsmpProps.setProperty(JCSMPProperties.PASSWORD, properties.getClientPassword());

        // The client name is set only when it is non-null and not blank, and otherwise stays as
        // fromProperties left it.
        Optional.ofNullable(properties.getClientName())
                .filter(StringUtils::isNotBlank)
                .ifPresent(cn -> jcsmpProps.setProperty(JCSMPProperties.CLIENT_NAME, cn));

        // The cast assumes the channel properties entry is a JCSMPChannelProperties.
        JCSMPChannelProperties cp = (JCSMPChannelProperties) jcsmpProps.getProperty(JCSMPProperties.CLIENT_CHANNEL_PROPERTIES);

        // The connect and reconnect retry counts, the per-host retries and the reconnect wait are
        // applied here from the session properties.
        cp.setConnectRetries(properties.getConnectRetries());
        cp.setReconnectRetries(properties.getReconnectRetries());
        cp.setConnectRetriesPerHost(properties.getConnectRetriesPerHost());
        cp.setReconnectRetryWaitInMillis(properties.getReconnectRetryWaitInMillis());
        return jcsmpProps;
    }

    // Gates the ManagementFlowEventHandler bean on the configured leader-election mode.
    private static class ActiveStandbyCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // The mode is read as an enum. When the property is unset, it falls back to the mode
            // of a freshly constructed LeaderElectionProperties, so the condition uses the same
            // default as the bound properties.
            var mode = context.getEnvironment().getProperty("solace.connector.management.leader-election.mode",
                    LeaderElectionProperties.LeaderElectionMode.class, (new LeaderElectionProperties()).getMode());

            // For example, mode ACTIVE_STANDBY registers the handler, and any other mode does not.
            return mode.equals(LeaderElectionProperties.LeaderElectionMode.ACTIVE_STANDBY);
        }
    }
}
