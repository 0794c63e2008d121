/*
 * Spring Boot auto-configuration that wires the workflow runtime: it registers factories for the
 * message handlers, feeds them into a MessagePipeFactory, and hands that pipe factory, the
 * topology and the registries to the WorkflowOrchestrator. The legacy transform and splitter
 * handler factories are created only when some bean carries EnableLegacyMessageTransform or
 * EnableMessageSplitter; otherwise their slots reach MessagePipeFactory as null. The orchestrator
 * also receives the consumer and producer interceptor factories found in the context, plus one
 * cleaning producer interceptor factory that this class adds.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.capability.EnableLegacyMessageTransform;
import com.jalverex.connector.core.capability.EnableMessageSplitter;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.MessageSplitter;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.meter.TransformationExecutionMeter;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.registry.BatchMessageFormatRegistry;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.cloud.stream.binding.CompositeMessageChannelConfigurer;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.GenericApplicationContext;

@AutoConfiguration
final class WorkflowRuntimeAutoConfiguration {

    /**
     * The execution meter is optional, so this factory is still built when no
     * TransformationExecutionMeter bean exists.
     */
    @Bean
    BinderAwareTransformMessageHandler.Factory binderAwareTransformMessageHandlerFactory(
            final TransformMessageHandler.Factory transformMessageHandlerFactory,
            @Nullable final TransformationExecutionMeter transformationExecutionMeter) {
        return new BinderAwareTransformMessageHandler.Factory(transformMessageHandlerFactory,
                transformationExecutionMeter);
    }

    /**
     * Registered only when a bean annotated with EnableLegacyMessageTransform is present; the same
     * condition guards the payload transform and narrowing factories below, so the three legacy
     * factories are present or absent together.
     */
    @Bean
    @ConditionalOnBean(annotation = EnableLegacyMessageTransform.class)
    LegacyHeadersTransformMessageHandler.Factory legacyHeadersTransformMessageHandlerFactory() {
        return new LegacyHeadersTransformMessageHandler.Factory();
    }

    @Bean
    @ConditionalOnBean(annotation = EnableLegacyMessageTransform.class)
    LegacyPayloadTransformMessageHandler.Factory legacyPayloadTransformMessageHandlerFactory() {
        return new LegacyPayloadTransformMessageHandler.Factory();
    }

    @Bean
    @ConditionalOnBean(annotation = EnableLegacyMessageTransform.class)
    LegacyPayloadNarrowingMessageHandler.Factory legacyPayloadNarrowingMessageHandlerFactory(
            final MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        return new LegacyPayloadNarrowingMessageHandler.Factory(mimeTypeObjectMapperRegistry);
    }

    /**
     * Registered only when a bean annotated with EnableMessageSplitter is present; all
     * MessageSplitter beans in the context are passed in as one set.
     */
    @Bean
    @ConditionalOnBean(annotation = EnableMessageSplitter.class)
    MessageSplitterHandler.Factory messageSplitterHandlerFactory(final Set<MessageSplitter> messageSplitters) {
        return new MessageSplitterHandler.Factory(messageSplitters);
    }

    /**
     * Unconditional, so MessagePipeFactory always gets a sending factory, built from the ack
     * counter and binding capabilities registry.
     */
    @Bean
    OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory(
            final PublishAckCounter publishAckCounter,
            final BindingCapabilitiesRegistry bindingCapabilitiesRegistry) {
        return new OutputSendingMessageHandler.Factory(publishAckCounter, bindingCapabilitiesRegistry);
    }

    @Bean
    MessagePipeFactory messagePipeFactory(
            final MicroIntegrationTopology topology,
            final BinderAwareTransformMessageHandler.Factory binderAwareTransformMessageHandlerFactory,
            final LegacyHeadersTransformMessageHandler.@Nullable Factory legacyHeadersTransformMessageHandlerFactory,
            final LegacyPayloadTransformMessageHandler.@Nullable Factory legacyPayloadTransformMessageHandlerFactory,
            final LegacyPayloadNarrowingMessageHandler.@Nullable Factory legacyPayloadNarrowingMessageHandlerFactory,
            final OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory,
            final MessageSplitterHandler.@Nullable Factory messageSplitterHandlerFactory) {
        return new MessagePipeFactory(topology, binderAwareTransformMessageHandlerFactory,
                legacyHeadersTransformMessageHandlerFactory, legacyPayloadTransformMessageHandlerFactory,
                legacyPayloadNarrowingMessageHandlerFactory, outputSendingMessageHandlerFactory,
                messageSplitterHandlerFactory);
    }

    @Bean
    ProxyChannelBindingTargetFactory proxyChannelBindingTargetFactory(
            final CompositeMessageChannelConfigurer compositeMessageChannelConfigurer,
            final GenericApplicationContext applicationContext) {
        return new ProxyChannelBindingTargetFactory(compositeMessageChannelConfigurer, applicationContext);
    }

    @Bean
    ProxyChannelBindingTargetFactory.RemoveSpringDefaultBeanFactoryPostProcessor removeSpringDefaultBeanFactoryPostProcessor() {
        return new ProxyChannelBindingTargetFactory.RemoveSpringDefaultBeanFactoryPostProcessor();
    }

    /**
     * Builds the orchestrator from the topology, registries, properties and pipe factory; the
     * consumer interceptor factories are passed on as injected, while the producer list is
     * extended first.
     */
    @Bean
    WorkflowOrchestrator workflowOrchestrator(
            final ApplicationContext applicationContext,
            final ApplicationEventPublisher applicationEventPublisher,
            final BindingServiceProperties bindingServiceProperties,
            final ConnectorProperties connectorProperties,
            final MessagePipeFactory messagePipeFactory,
            final MicroIntegrationTopology topology,
            final BatchMessageFormatRegistry batchMessageFormatRegistry,
            final BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
            final List<ConsumerBindingMessageInterceptorFactory> consumerInterceptorFactories,
            final List<ProducerBindingMessageInterceptorFactory> producerInterceptorFactories) {
        // Copying into a new ArrayList leaves the injected list untouched and gives a list that
        // can be appended to.
        final List<ProducerBindingMessageInterceptorFactory> modifiedProducerInterceptorFactories =
                new ArrayList<>(producerInterceptorFactories);
        // Appended last, the cleaning factory follows every injected producer interceptor factory
        // in list order; it uses the topology, batch format registry and both property sets that
        // the orchestrator also gets.
        modifiedProducerInterceptorFactories.add(
                new CommonCleaningProducerBindingMessageInterceptorFactory(topology, batchMessageFormatRegistry,
                        connectorProperties, bindingServiceProperties));
        // Wrapping the list as unmodifiable keeps the orchestrator from adding to or removing from
        // the producer factory list.
        return new WorkflowOrchestrator(applicationContext, applicationEventPublisher, bindingServiceProperties,
                connectorProperties, messagePipeFactory, topology, batchMessageFormatRegistry,
                bindingCapabilitiesRegistry, consumerInterceptorFactories,
                Collections.unmodifiableList(modifiedProducerInterceptorFactories), true);
    }
}
