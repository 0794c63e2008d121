/*
 * Registers the connector services as beans. The workflow service and the binding cache are always
 * created. The flow event handler is created only when the leader election mode property is
 * ACTIVE_STANDBY; otherwise the lifecycle resolver receives null in its place. The resolver also
 * gets JCSMP session properties built from the management session settings.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.LeaderElectionProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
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
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

@AutoConfiguration
@EnableConfigurationProperties({ConnectorProperties.class, ConnectorManagementProperties.class})
final class ServiceAutoConfiguration {

    @Bean
    WorkflowManagementService workflowManagementService(
        ConnectorProperties connectorProperties,
        MicroIntegrationTopology topology,
        BindingsLifecycleController bindingsLifecycleController
    ) {
        return new WorkflowManagementService(connectorProperties, topology, bindingsLifecycleController);
    }

    @Bean
    @Conditional(ActiveStandbyCondition.class)
    ManagementFlowEventHandler managementFlowEventHandler(
        MicroIntegrationTopology topology,
        ConnectorManagementProperties connectorManagementProperties,
        WorkflowManagementService workflowManagementService
    ) {
        return new ManagementFlowEventHandler(topology, connectorManagementProperties, workflowManagementService);
    }

    @Bean
    LifecycleResolver lifecycleResolver(
        ConnectorManagementProperties connectorManagementProperties,
        WorkflowManagementService workflowManagementService,
        @Nullable ManagementFlowEventHandler managementFlowEventHandler
    ) {
        return new LifecycleResolver(connectorManagementProperties,
            getJCSMPProperties(connectorManagementProperties.getSession()), workflowManagementService,
            managementFlowEventHandler);
    }

    @Bean
    BindingStateCachingProxy bindingStateCachingProxy() {
        return new BindingStateCachingProxy();
    }

    private JCSMPProperties getJCSMPProperties(SolaceJavaProperties properties) {
        Properties p = new Properties();
        // Each free-form API property gets a jcsmp. prefix for fromProperties, so the key x
        // becomes jcsmp.x.
        for (Map.Entry<String, String> entry : properties.getApiProperties().entrySet()) {
            p.put("jcsmp." + entry.getKey(), entry.getValue());
        }

        JCSMPProperties jcsmpProps = JCSMPProperties.fromProperties(p);
        // These are set after fromProperties, so they override any API property with the same
        // name.
        jcsmpProps.setProperty(JCSMPProperties.HOST, properties.getHost());
        jcsmpProps.setProperty(JCSMPProperties.VPN_NAME, properties.getMsgVpn());
        jcsmpProps.setProperty(JCSMPProperties.USERNAME, properties.getClientUsername());
        jcsmpProps.setProperty(JCSMPProperties.PASSWORD, properties.getClientPassword());
        // A null or blank client name leaves whatever value the API properties gave.
        Optional.ofNullable(properties.getClientName())
            .filter(StringUtils::isNotBlank).ifPresent(cn -> {
                jcsmpProps.setProperty(JCSMPProperties.CLIENT_NAME, cn);
            });

        // Connect and reconnect retry settings are applied to the channel properties object read
        // from jcsmpProps.
        JCSMPChannelProperties cp = (JCSMPChannelProperties) jcsmpProps.getProperty(JCSMPProperties.CLIENT_CHANNEL_PROPERTIES);
        cp.setConnectRetries(properties.getConnectRetries());
        cp.setReconnectRetries(properties.getReconnectRetries());
        cp.setConnectRetriesPerHost(properties.getConnectRetriesPerHost());
        cp.setReconnectRetryWaitInMillis(properties.getReconnectRetryWaitInMillis());

        return jcsmpProps;
    }

    private static final class ActiveStandbyCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Reads the mode straight from the environment, because the result decides whether the
            // handler bean exists at all. When the property is unset, it falls back to the default
            // mode of a fresh LeaderElectionProperties.
            return context.getEnvironment()
                .getProperty("solace.connector.management.leader-election.mode",
                    LeaderElectionProperties.LeaderElectionMode.class, new LeaderElectionProperties().getMode())
                .equals(LeaderElectionProperties.LeaderElectionMode.ACTIVE_STANDBY);
        }
    }
}
