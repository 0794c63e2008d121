package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.PublishAcknowledgmentProvider;
import com.jalverex.connector.core.endpoint.WorkflowActuatorEndpoint;
import com.jalverex.connector.core.interceptor.CommonCleaningProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.meter.TransformationExecutionMeter;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.support.WorkflowDefaultConfigurationHandlerAdvisor;
import com.jalverex.connector.core.registry.BatchMessageFormatRegistry;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowContext;
import com.jalverex.connector.core.service.WorkflowManagementService;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.workflow.BinderAwareTransformMessageHandler;
import com.jalverex.connector.core.workflow.LegacyHeadersTransformMessageHandler;
import com.jalverex.connector.core.workflow.LegacyPayloadTransformMessageHandler;
import com.jalverex.connector.core.workflow.MessagePipeFactory;
import com.jalverex.connector.core.workflow.MessageSplitterHandler;
import com.jalverex.connector.core.workflow.OutputSendingMessageHandler;
import com.jalverex.connector.core.workflow.ProxyChannelBindingTargetFactory;
import com.jalverex.connector.core.workflow.WorkflowOrchestrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.cloud.stream.binding.CompositeMessageChannelConfigurer;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Auto-configures everything related to the {@link WorkflowOrchestrator} class. Please refer to the javadocs of each
 * of the {@code @Bean} methods for details on what is being provided.
 */
@AutoConfiguration
@EnableConfigurationProperties({
        // BindingServiceProperties is bound here as well, so the bean methods below can inject it
        // by type alongside ConnectorProperties.
        ConnectorProperties.class,
        BindingServiceProperties.class
})
final class WorkflowAutoConfiguration {

    /**
     * Constructs the batch message format registry.
     *
     * @param batchMessageFormats The set of supported batch message formats
     * @return The batch message format registry
     */
    @Bean
    BatchMessageFormatRegistry batchMessageFormatRegistry(Set<BatchMessageFormat> batchMessageFormats) {
        // The formats arrive as a Set, so the registry gets no duplicate instances and no
        // particular order.
        return new BatchMessageFormatRegistry(batchMessageFormats);
    }

    /**
     * Constructs the binding capabilities registry.
     *
     * @param bindingServiceProperties Used to determine the binders in use
     * @param consumerBindingCapabilitiesFactories The list of consumer binding capabilities factories
     * @param producerBindingCapabilitiesFactories The list of producer binding capabilities factories
     * @return The binding capabilities registry
     */
    @Bean
    BindingCapabilitiesRegistry bindingCapabilitiesRegistry(
            BindingServiceProperties bindingServiceProperties,
            List<ConsumerBindingCapabilitiesFactory> consumerBindingCapabilitiesFactories,
            List<ProducerBindingCapabilitiesFactory> producerBindingCapabilitiesFactories
    ) {
        // Consumer and producer capability factories are kept in separate lists, and the binding
        // service properties tell the registry which binders are in use.
        return new BindingCapabilitiesRegistry(
                bindingServiceProperties,
                consumerBindingCapabilitiesFactories,
                producerBindingCapabilitiesFactories
        );
    }

    /**
     * Constructs the workflow context.
     *
     * @param connectorProperties The connector properties
     * @param bindingServiceProperties The binding service properties
     * @return The workflow context
     */
    @Bean
    WorkflowContext workflowContext(
            ConnectorProperties connectorProperties,
            BindingServiceProperties bindingServiceProperties
    ) {
        // The context is built only from bound properties and does not depend on any other bean in
        // this class.
        return new WorkflowContext(connectorProperties, bindingServiceProperties);
    }

    /**
     * Constructs the workflow management service.
     *
     * @param connectorProperties The connector properties
     * @param bindingsLifecycleController Used for lifecycle management of the bindings
     * @return The workflow management service.
     * @see WorkflowManagementService
     */
    @Bean
    WorkflowManagementService workflowManagementService(
            ConnectorProperties connectorProperties,
            BindingsLifecycleController bindingsLifecycleController
    ) {
        // The lifecycle controller lets the service start and stop bindings for a workflow.
        return new WorkflowManagementService(connectorProperties, bindingsLifecycleController);
    }

    /**
     * Constructs the workflow actuator endpoint.
     *
     * @param connectorProperties The connector properties
     * @param workflowManagementService The workflow management service
     * @param lifecycleResolver The lifecycle resolver
     * @return The workflow actuator endpoint
     * @see WorkflowActuatorEndpoint
     */
    @Bean
    WorkflowActuatorEndpoint workflowActuatorEndpoint(
            ConnectorProperties connectorProperties,
            WorkflowManagementService workflowManagementService,
            LifecycleResolver lifecycleResolver
    ) {
        // The endpoint reaches bindings only through the management service and lifecycle
        // resolver, not through the lifecycle controller directly.
        return new WorkflowActuatorEndpoint(connectorProperties, workflowManagementService, lifecycleResolver);
    }

    /**
     * Constructs the workflow default configuration handler advisor.
     *
     * @return The workflow default configuration handler advisor
     * @see WorkflowDefaultConfigurationHandlerAdvisor
     */
    @Bean
    WorkflowDefaultConfigurationHandlerAdvisor workflowConfigurationPropertiesHandlerAdvisor() {
        return new WorkflowDefaultConfigurationHandlerAdvisor();
    }

    /**
     * Constructs the binder aware transform message handler factory.
     *
     * @param transformMessageHandlerFactory The transform message handler factory
     * @param transformationExecutionMeter The transformation execution meter, may be {@code null}
     * @return The binder aware transform message handler factory
     */
    @Bean
    BinderAwareTransformMessageHandler.Factory binderAwareTransformMessageHandlerFactory(
            TransformMessageHandler.Factory transformMessageHandlerFactory,
            @Nullable TransformationExecutionMeter transformationExecutionMeter
    ) {
        // Spring injects null for the @Nullable meter when no such bean exists. The null is passed
        // through unchanged, so the factory must cope without a meter.
        return new BinderAwareTransformMessageHandler.Factory(
                transformMessageHandlerFactory,
                transformationExecutionMeter
        );
    }

    /**
     * Constructs the output sending message handler factory.
     *
     * @param publishAckCounter The publish acknowledgment counter
     * @param publishAcknowledgmentProviders The publish acknowledgment providers
     * @param consumerAcknowledgmentCustomizers The async consumer acknowledgment customizers
     * @return The output sending message handler factory
     * @see OutputSendingMessageHandler
     */
    @Bean
    OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory(
            PublishAckCounter publishAckCounter,
            List<PublishAcknowledgmentProvider> publishAcknowledgmentProviders,
            List<AsyncConsumerAcknowledgmentCustomizer> consumerAcknowledgmentCustomizers
    ) {
        // Both lists are passed in the order Spring injects them.
        return new OutputSendingMessageHandler.Factory(
                publishAckCounter,
                publishAcknowledgmentProviders,
                consumerAcknowledgmentCustomizers
        );
    }

    /**
     * Constructs the message pipe factory.
     *
     * @param workflowContext The workflow context
     * @param binderAwareTransformMessageHandlerFactory The binder aware transform message handler factory
     * @param legacyHeadersTransformMessageHandlerFactory The legacy headers transform message handler factory, may be
     *                                                    {@code null}
     * @param legacyPayloadTransformMessageHandlerFactory The legacy payload transform message handler factory, may be
     *                                                    {@code null}
     * @param outputSendingMessageHandlerFactory The output sending message handler factory
     * @param messageSplitterHandlerFactory The message splitter handler factory, may be {@code null}
     * @return The message pipe factory
     * @see MessagePipeFactory
     */
    @Bean
    MessagePipeFactory messagePipeFactory(
            WorkflowContext workflowContext,
            BinderAwareTransformMessageHandler.Factory binderAwareTransformMessageHandlerFactory,
            LegacyHeadersTransformMessageHandler.@Nullable Factory legacyHeadersTransformMessageHandlerFactory,
            LegacyPayloadTransformMessageHandler.@Nullable Factory legacyPayloadTransformMessageHandlerFactory,
            OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory,
            MessageSplitterHandler.@Nullable Factory messageSplitterHandlerFactory
    ) {
        // Three of these factories are @Nullable and arrive as null when no matching bean is
        // defined. The binder-aware transform factory and the output sending factory are always
        // required.
        return new MessagePipeFactory(
                workflowContext,
                binderAwareTransformMessageHandlerFactory,
                legacyHeadersTransformMessageHandlerFactory,
                legacyPayloadTransformMessageHandlerFactory,
                outputSendingMessageHandlerFactory,
                messageSplitterHandlerFactory
        );
    }

    /**
     * Constructs the proxy channel binding target factory.
     *
     * @param compositeMessageChannelConfigurer The composite message channel configurer for configuring the message
     *                                          channels
     * @param applicationContext The generic application context
     * @return The proxy channel binding target factory
     * @see ProxyChannelBindingTargetFactory
     */
    @Bean
    ProxyChannelBindingTargetFactory proxyChannelBindingTargetFactory(
            CompositeMessageChannelConfigurer compositeMessageChannelConfigurer,
            GenericApplicationContext applicationContext
    ) {
        // This parameter asks for a GenericApplicationContext rather than a plain
        // ApplicationContext, so startup fails if the running context is of another type.
        return new ProxyChannelBindingTargetFactory(compositeMessageChannelConfigurer, applicationContext);
    }

    /**
     * Constructs the bean factory post processor that removes the Spring default channel binding target factory.
     *
     * @return The bean factory post processor
     * @see ProxyChannelBindingTargetFactory.RemoveSpringDefaultBeanFactoryPostProcessor
     */
    @Bean
    ProxyChannelBindingTargetFactory.RemoveSpringDefaultBeanFactoryPostProcessor removeSpringDefaultBeanFactoryPostProcessor() {
        // A BeanFactoryPostProcessor runs before ordinary beans are instantiated. That lets it act
        // on bean definitions before any consumer of the default factory is created.
        return new ProxyChannelBindingTargetFactory.RemoveSpringDefaultBeanFactoryPostProcessor();
    }


    /**
     * Constructs the workflow orchestrator. A {@link CommonCleaningProducerBindingMessageInterceptorFactory} is
     * appended to the given producer interceptor factories.
     *
     * @param applicationContext The application context
     * @param applicationEventPublisher The application event publisher
     * @param bindingServiceProperties The binding service properties
     * @param connectorProperties The connector properties
     * @param messagePipeFactory Provides the message pipes in use for the connector
     * @param workflowContext The workflow context
     * @param batchMessageFormatRegistry Wraps the batch message formats in use
     * @param bindingCapabilitiesRegistry Wraps the capabilities of the binders in use
     * @param consumerInterceptorFactories The consumer binding message interceptor factories
     * @param producerInterceptorFactories The producer binding message interceptor factories
     * @return The workflow orchestrator
     * @see WorkflowOrchestrator
     */
    @Bean
    WorkflowOrchestrator workflowOrchestrator(
            ApplicationContext applicationContext,
            ApplicationEventPublisher applicationEventPublisher,
            BindingServiceProperties bindingServiceProperties,
            ConnectorProperties connectorProperties,
            MessagePipeFactory messagePipeFactory,
            WorkflowContext workflowContext,
            BatchMessageFormatRegistry batchMessageFormatRegistry,
            BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
            List<ConsumerBindingMessageInterceptorFactory> consumerInterceptorFactories,
            List<ProducerBindingMessageInterceptorFactory> producerInterceptorFactories
    ) {
        // The injected list is copied first, so the list Spring supplied is never modified by the
        // append below.
        List<ProducerBindingMessageInterceptorFactory> modifiedProducerInterceptorFactories = new ArrayList<>(producerInterceptorFactories);
        // The cleaning factory is added after every injected producer factory, so it is always the
        // last entry in list order. It shares the same context, registry and properties instances
        // that are handed to the orchestrator.
        modifiedProducerInterceptorFactories.add(new CommonCleaningProducerBindingMessageInterceptorFactory(
                workflowContext,
                batchMessageFormatRegistry,
                connectorProperties,
                bindingServiceProperties
        ));
        // The producer factories go in as an unmodifiable view, so the orchestrator cannot add or
        // remove entries. The consumer factories are passed exactly as injected. The final
        // argument is always true from this bean method.
        return new WorkflowOrchestrator(
                applicationContext,
                applicationEventPublisher,
                bindingServiceProperties,
                connectorProperties,
                messagePipeFactory,
                workflowContext,
                batchMessageFormatRegistry,
                bindingCapabilitiesRegistry,
                consumerInterceptorFactories,
                Collections.unmodifiableList(modifiedProducerInterceptorFactories),
                true
        );
    }
}
