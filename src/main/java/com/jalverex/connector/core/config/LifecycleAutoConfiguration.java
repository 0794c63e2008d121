/*
 * Wires connector lifecycle management from the bound connector and management properties. A
 * LifecycleResolver is built from the management properties, a JCSMPProperties assembled from the
 * management session settings, the workflow management service, and an optional flow event
 * handler. The handler bean exists only when the leader-election mode resolves to active-standby;
 * in any other mode the resolver receives null. The leader-election actuator endpoint depends on
 * the resolver, so the container creates the handler (when present) first, then the resolver, then
 * the endpoint.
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

import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

@AutoConfiguration
@EnableConfigurationProperties({ConnectorProperties.class, ConnectorManagementProperties.class})
final class LifecycleAutoConfiguration {

    // ActiveStandbyCondition is evaluated against the environment before this bean is registered.
    // When it fails, no bean of this type exists anywhere in the context.
    @Bean
    @Conditional(ActiveStandbyCondition.class)
    ManagementFlowEventHandler managementFlowEventHandler(ConnectorProperties connectorProperties,
            ConnectorManagementProperties connectorManagementProperties,
            WorkflowManagementService workflowManagementService) {
        return new ManagementFlowEventHandler(connectorProperties, connectorManagementProperties,
                workflowManagementService);
    }

    // Marking the handler parameter @Nullable lets the container pass null when
    // ActiveStandbyCondition excluded the handler, instead of failing startup on a missing
    // dependency.
    @Bean
    LifecycleResolver lifecycleResolver(ConnectorManagementProperties connectorManagementProperties,
            WorkflowManagementService workflowManagementService,
            @Nullable ManagementFlowEventHandler managementFlowEventHandler) {
        // The JCSMP session properties are assembled once, when this bean is created. Changing the
        // session settings later has no effect on the resolver that already exists.
        return new LifecycleResolver(connectorManagementProperties,
                getJCSMPProperties(connectorManagementProperties.getSession()),
                workflowManagementService, managementFlowEventHandler);
    }

    @Bean
    LeaderElectionActuatorEndpoint leaderElectionActuatorEndpoint(
            ConnectorManagementProperties connectorManagementProperties,
            LifecycleResolver lifecycleResolver) {
        return new LeaderElectionActuatorEndpoint(connectorManagementProperties, lifecycleResolver);
    }

    // Converts the Spring-bound session settings into a JCSMPProperties. It applies the free-form
    // API property map first, then the explicit host, VPN and credentials, then an optional client
    // name, and finally the retry settings of the client channel.
    private JCSMPProperties getJCSMPProperties(SolaceJavaProperties properties) {
        Properties p = new Properties();
        for (Map.Entry<String, String> entry : properties.getApiProperties().entrySet()) {
            // Each key gets a "jcsmp." prefix before being passed to
            // JCSMPProperties.fromProperties. For example, a map entry with key "x" and value "1"
            // goes in as "jcsmp.x" = "1".
            p.put("jcsmp." + entry.getKey(), entry.getValue());
        }
        JCSMPProperties jcsmpProps = JCSMPProperties.fromProperties(p);
        // These four settings are written after fromProperties. For the same property, the
        // explicit session setting is therefore the last value written.
        jcsmpProps.setProperty("host", properties.getHost());
        jcsmpProps.setProperty("vpn_name", properties.getMsgVpn());
        jcsmpProps.setProperty("username", properties.getClientUsername());
        jcsmpProps.setProperty("password", properties.getClientPassword());
        // A client name is set only if it is non-null and not blank. A value such as "  " is
        // skipped exactly like null, so no client_name is written here.
        Optional.ofNullable(properties.getClientName()).filter(StringUtils::isNotBlank)
                .ifPresent(cn -> jcsmpProps.setProperty("client_name", cn));

        // The cast assumes the client_channel property holds a JCSMPChannelProperties. The four
        // retry settings below are written onto the object this call returns.
        JCSMPChannelProperties cp =
                (JCSMPChannelProperties) jcsmpProps.getProperty("client_channel");
        cp.setConnectRetries(properties.getConnectRetries());
        cp.setReconnectRetries(properties.getReconnectRetries());
        cp.setConnectRetriesPerHost(properties.getConnectRetriesPerHost());
        cp.setReconnectRetryWaitInMillis(properties.getReconnectRetryWaitInMillis());
        return jcsmpProps;
    }

    // This condition reads the mode directly from the environment because it runs before the
    // properties beans are bound. When the property is unset, it falls back to the mode that a
    // newly constructed LeaderElectionProperties reports, so the default matches the bound class.
    // For example, setting solace.connector.management.leader-election.mode to ACTIVE_STANDBY
    // makes matches return true and registers the handler.
    private static final class ActiveStandbyCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return context.getEnvironment()
                    .getProperty("solace.connector.management.leader-election.mode",
                            LeaderElectionProperties.LeaderElectionMode.class,
                            new LeaderElectionProperties().getMode())
                    .equals(LeaderElectionProperties.LeaderElectionMode.ACTIVE_STANDBY);
        }
    }
}
