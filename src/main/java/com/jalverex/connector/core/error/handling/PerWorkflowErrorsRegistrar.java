/*
 * Wires binder error channels to dead-message-queue handlers when a workflow is created. On each
 * WorkflowCreatedEvent for a workflow whose DMQ is enabled, it takes the first input binding and
 * the first output binding. It asks the binding capabilities registry for each binder's errors
 * channel name. It then subscribes a DMQ handler, built for the input binding, to that channel.
 * Consumer errors are attached whenever the DMQ is on; producer errors are attached only when the
 * workflow's retry is off. Each errors channel gets at most one flow, identified by the channel
 * name in the IntegrationFlowContext, so a repeated event adds nothing.
 */
package com.jalverex.connector.core.error.handling;

import com.jalverex.connector.core.error.handling.dmq.DMQMessageHandlerFactory;
import com.jalverex.connector.core.event.WorkflowCreatedEvent;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

public class PerWorkflowErrorsRegistrar {

    /**
     * Bean factory used only to look up errors channels by bean name.
     */
    private final ConfigurableListableBeanFactory beans;
    /**
     * Dynamic flow registry. It also serves as the record of which errors channels already have a
     * handler flow.
     */
    private final IntegrationFlowContext ctx;
    private final ConnectorProperties connectorProperties;

    /**
     * Builds the DMQ message handler for a given input binding name.
     */
    private final DMQMessageHandlerFactory dmqMessageHandlerFactory;
    private final BindingCapabilitiesRegistry bindingCapabilitiesRegistry;
    private final BinderFactory binderFactory;

    public PerWorkflowErrorsRegistrar(ConfigurableListableBeanFactory beans,
                                      IntegrationFlowContext ctx,
                                      ConnectorProperties connectorProperties,
                                      DMQMessageHandlerFactory dmqMessageHandlerFactory,
                                      BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                                      BinderFactory binderFactory) {
        this.beans = beans;
        this.ctx = ctx;
        this.connectorProperties = connectorProperties;
        this.dmqMessageHandlerFactory = dmqMessageHandlerFactory;
        this.bindingCapabilitiesRegistry = bindingCapabilitiesRegistry;
        this.binderFactory = binderFactory;
    }

    /**
     * When the DMQ is enabled, attach consumer-side errors (input binding) to the workflow and
     * producer-side errors (output binding) to workflows without retry.
     */
    @EventListener
    @Order(Ordered.LOWEST_PRECEDENCE - 10)
    public void onWorkflowCreated(WorkflowCreatedEvent event)  {

        // Workflow settings looked up by the event's workflow id. The DMQ and retry flags tested
        // below come from here.
        WorkflowProperties wf = connectorProperties.getWorkflows().get(event.getWorkflowId());
        List<Binding<?>> inputBindings = event.getInputBindings();
        List<Binding<?>> outputBindings = event.getOutputBindings();

        // Only the first input binding and the first output binding are used. The event must carry
        // at least one of each, or get(0) throws.
        Binding<?> inputBinding = inputBindings.get(0);
        Binding<?> outputBinding = outputBindings.get(0);
        String inputBindingName = inputBinding.getBindingName();
        String outputBindingName = outputBinding.getBindingName();

        if (wf.getDeadMessageQueue().isEnabled()) {

            // Only a DefaultBinding exposes the consumer group that the errors channel name needs.
            // Other binding types get no consumer-side handler.
            if (inputBinding instanceof DefaultBinding<?>) {
                DefaultBinding<?> defaultInputBinding = (DefaultBinding<?>) inputBinding;
                String inputBinderName = inputBinding.getBinderName();

                // Vendor defaults: consumer base names for errors/DMQ
                // IMPORTANT: Binder name must match a configured *binder* in your YAML (e.g., "solace")
                Binder<?, ?, ?> inputBinder = binderFactory.getBinder(inputBinderName, MessageChannel.class);
                // vendor consumer capabilities
                ConsumerBindingCapabilities cbc = bindingCapabilitiesRegistry.getConsumerCapabilities(inputBindingName);
                // The errors channel name depends on the binder, the binding name and the group,
                // so the vendor capabilities compute it.
                String inputErrorChannel = cbc.getErrorsBaseName(defaultInputBinding.getBindingName(),
                        defaultInputBinding.getGroup(),
                        inputBinder);
                // --- CONSUMER-side: DLQ/errors handler on the input binding --------------
                attachErrorsFlow(inputBindingName, inputErrorChannel);
            }

            // With retry on, producer errors are not attached here. In that case the retry flow of
            // PerWorkflowSyncRetryRegistrar can forward exhausted sends to the input errors
            // channel instead.
            if(!wf.getRetry().isEnabled()) {
                if (outputBinding instanceof DefaultBinding<?>) {
                    DefaultBinding<?> defaultOutputBinding = (DefaultBinding<?>) outputBinding;
                    String outputBinderName = outputBinding.getBinderName();

                    // Vendor defaults: producer base name for errors
                    // vendor producer capabilities
                    Binder<?, ?, ?> outputBinder = binderFactory.getBinder(outputBinderName, MessageChannel.class);
                    ProducerBindingCapabilities pbc = bindingCapabilitiesRegistry.getProducerCapabilities(outputBindingName);
                    // The producer errors name needs only the binding name and the binder. The
                    // handler below is still created for the input binding name, so producer
                    // failures reach the same DMQ as consumer failures.
                    String outputErrorsChannel = pbc.getErrorsBaseName(defaultOutputBinding.getBindingName(), outputBinder);

                    // --- PRODUCER-side: output binding errors go to the input binding's DMQ handler ---
                    attachErrorsFlow(inputBindingName, outputErrorsChannel);
                }
            }

        }
    }

    /**
     * Subscribes a DMQ handler for the given binding to the named errors channel. It does nothing
     * if the channel bean is missing or not subscribable, or if a flow already exists for it. For
     * example, channel "X" gives flow id "X.consumer.errors.flow" and handler id
     * "X.consumer.errors.handler", so distinct channels never share an id.
     */
    private void attachErrorsFlow(String binding, String errorChannel) {

        SubscribableChannel errorsCh = findChannelByName(errorChannel);

        if (errorsCh == null) return;

        String flowId = errorChannel + ".consumer.errors.flow";

        // Ensures each errors channel gets at most one handler flow, even if the same event
        // arrives twice.
        if (ctx.getRegistrationById(flowId) != null) {
            return;
        }

        IntegrationFlow flow = IntegrationFlow.from(errorsCh)
                .handle(dmqMessageHandlerFactory.create(binding),
                        h -> h.id(errorChannel + ".consumer.errors.handler")
                                .autoStartup(true)
                )
                .get();

        // Registers and starts the flow at once, so errors published after this point reach the
        // DMQ handler.
        ctx.registration(flow)
                .id(flowId)
                .autoStartup(true)
                .register();
    }

    /**
     * Returns the bean only if it exists and is a SubscribableChannel. Otherwise it returns null,
     * which callers treat as nothing to attach.
     */
    private SubscribableChannel findChannelByName(String name) {
        if (beans.containsBean(name)) {
            Object bean = beans.getBean(name);
            if (bean instanceof SubscribableChannel) {
                return (SubscribableChannel) bean;
            }
        }
        return null;
    }

}
