/*
 * Wires the beans for error handling of connector workflows: a dead-message handler factory and
 * three per-workflow registrars that each work from the connector properties, the binding
 * capabilities registry and the binder factory. The router and sender that the DMQ handler factory
 * wraps come from two factory beans defined at the end of the class, which Spring creates first
 * and injects as parameters.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.error.handling.PerWorkflowAsyncRetryRegistrar;
import com.jalverex.connector.core.error.handling.PerWorkflowErrorsRegistrar;
import com.jalverex.connector.core.error.handling.PerWorkflowSyncRetryRegistrar;
import com.jalverex.connector.core.error.handling.dmq.DMQMessageHandlerFactory;
import com.jalverex.connector.core.error.handling.dmq.DMQRoutingFactory;
import com.jalverex.connector.core.error.handling.dmq.DMQSenderFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.dsl.context.IntegrationFlowContext;

@AutoConfiguration
final class ErrorHandlingAutoConfiguration {

    /**
     * Builds the router from the connector properties and the sender from the bean factory up
     * front, so the handler factory receives both already made.
     */
    @Bean
    DMQMessageHandlerFactory dmqMessageHandlerFactory(ConnectorProperties connectorProperties,
                                                      ConfigurableListableBeanFactory bf,
                                                      DMQRoutingFactory dmqRoutingFactory,
                                                      DMQSenderFactory dmqSenderFactory) {
        // The factories are only used here; the handler factory keeps the router and sender they
        // produce.
        return new DMQMessageHandlerFactory(dmqRoutingFactory.dmqRouter(connectorProperties), dmqSenderFactory.dmqSender(bf));
    }

    /**
     * The bean is named perBindingErrorsRegistrar, so that is the name other beans must use to
     * refer to it, whatever its type is called.
     */
    @Bean
    PerWorkflowErrorsRegistrar perBindingErrorsRegistrar(ConfigurableListableBeanFactory beans,
                                                         IntegrationFlowContext ctx,
                                                         ConnectorProperties connectorProperties,
                                                         DMQMessageHandlerFactory dmqMessageHandlerFactory,
                                                         BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                                                         BinderFactory binderFactory) {
        // Receives the DMQ handler factory from the bean above, so Spring creates that bean first.
        return new PerWorkflowErrorsRegistrar(beans, ctx, connectorProperties, dmqMessageHandlerFactory, bindingCapabilitiesRegistry, binderFactory);
    }

    /**
     * Takes the same collaborators as the async registrar except for the DMQ handler factory,
     * which it does not receive.
     */
    @Bean
    PerWorkflowSyncRetryRegistrar perWorkflowSyncRetryRegistrar(IntegrationFlowContext ctx,
                                                                ConfigurableListableBeanFactory beans,
                                                                ConnectorProperties connectorProperties,
                                                                BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                                                                BinderFactory binderFactory) {
        return new PerWorkflowSyncRetryRegistrar(ctx, beans, connectorProperties, bindingCapabilitiesRegistry, binderFactory);
    }

    /**
     * The async registrar reacts to workflow creation events; without this bean no async publish
     * retry flows are registered.
     */
    @Bean
    PerWorkflowAsyncRetryRegistrar perWorkflowAsyncRetryRegistrar(ConfigurableListableBeanFactory beans,
                                                                  IntegrationFlowContext ctx,
                                                                  ConnectorProperties connectorProperties,
                                                                  BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                                                                  BinderFactory binderFactory) {
        return new PerWorkflowAsyncRetryRegistrar(beans, ctx, connectorProperties, bindingCapabilitiesRegistry, binderFactory);
    }

    /**
     * Has no dependencies; the DMQ handler factory bean reads its sender through this bean.
     */
    @Bean
    DMQSenderFactory dmqSenderFactory() {
        return new DMQSenderFactory();
    }

    @Bean
    DMQRoutingFactory dmqRoutingFactory() {
        return new DMQRoutingFactory();
    }
}
