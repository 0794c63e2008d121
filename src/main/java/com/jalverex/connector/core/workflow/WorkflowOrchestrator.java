/*
 * Precomputes, for every workflow in the topology, a pipe builder per intent and the number of
 * binding-created events expected per binding name, then consumes Spring Cloud Stream binding
 * events to fill those builders in. Each event is matched to every workflow that lists the binding
 * as an input or output; only the first event for a binding name wires its channel into a builder,
 * attaching an optional MDC interceptor and any customizer interceptors, while later events only
 * count down. When a workflow's counts all reach zero, each of its builders must build and a
 * WorkflowCreatedEvent is published once. Any failure while handling an event is logged and the
 * Spring application is exited with code 1.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.event.WorkflowCreatedEvent;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.registry.BatchMessageFormatRegistry;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;
import com.jalverex.connector.core.support.BindingPropertiesUtils;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.BindingCreatedEvent;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.InterceptableChannel;
import org.springframework.util.Assert;

/**
 * Listens to binding created events and orchestrates the configuration and build process of message pipes for workflows.
 * <p>
 * Binding creation events for different channel types (input or output bindings) may arrive at different times and in
 * any order, so the configuration of a workflow is done incrementally as its bindings become available.
 * </p>
 * <p>
 * This orchestrator gets all the parts required to build the message pipes:
 * <ul>
 *     <li>blueprint objects, which define the configuration for each intent</li>
 *     <li>message pipe builder objects, which store the binding channels for each intent</li>
 * </ul>
 * and configures the channels of the correct message pipe builder as bindings become available. Once all
 * events for a workflow have been received, the builders build the message pipes and a workflow created event is published.
 * </p>
 * <p>
 * The result is that workflows can be instantiated regardless of whether all bindings to a workflow are loaded yet.
 * </p>
 */
final class WorkflowOrchestrator {
    /**
     * Used to look up each binding's MessageChannel bean by binding name, and passed to
     * SpringApplication.exit when configuration fails.
     */
    private final ApplicationContext applicationContext;
    /**
     * Combined with a binding's extension to derive the consumer or producer properties that are
     * handed to each interceptor factory.
     */
    private final BindingServiceProperties bindingServiceProperties;
    private final BindingCapabilitiesRegistry bindingCapabilitiesRegistry;
    /**
     * Each factory is offered every configured input channel, including a dead-message sibling
     * channel, and may return null to attach nothing.
     */
    private final List<ConsumerBindingMessageInterceptorFactory> consumerInterceptorFactories;
    private final List<ProducerBindingMessageInterceptorFactory> producerInterceptorFactories;
    /**
     * When true, every configured input channel gets a workflow_id MDC interceptor at index 0.
     */
    private final boolean isMdcInterceptorsEnabled;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Keyed by workflow id; the map itself is unmodifiable, but each WorkflowInfo value changes as
     * events arrive, so it is only touched from the synchronized listener.
     */
    private final Map<String, WorkflowInfo> workflows;

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowOrchestrator.class);

    /**
     * Does all per-workflow setup up front so event handling only looks things up; any exception
     * here, including the WorkflowInfo validations, fails construction.
     */
    WorkflowOrchestrator(ApplicationContext applicationContext,
                         ApplicationEventPublisher applicationEventPublisher,
                         BindingServiceProperties bindingServiceProperties,
                         ConnectorProperties connectorProperties,
                         MessagePipeFactory messagePipeFactory,
                         MicroIntegrationTopology topology,
                         BatchMessageFormatRegistry batchMessageFormatRegistry,
                         BindingCapabilitiesRegistry bindingCapabilitiesRegistry,
                         List<ConsumerBindingMessageInterceptorFactory> consumerInterceptorFactories,
                         List<ProducerBindingMessageInterceptorFactory> producerInterceptorFactories,
                         boolean isMdcInterceptorsEnabled) {
        this.applicationContext = applicationContext;
        this.bindingServiceProperties = bindingServiceProperties;
        this.bindingCapabilitiesRegistry = bindingCapabilitiesRegistry;
        this.consumerInterceptorFactories = consumerInterceptorFactories;
        this.producerInterceptorFactories = producerInterceptorFactories;
        this.isMdcInterceptorsEnabled = isMdcInterceptorsEnabled;
        this.applicationEventPublisher = applicationEventPublisher;

        // Collectors.toUnmodifiableMap throws IllegalStateException if two topology workflows
        // share an id.
        this.workflows = topology.workflows().stream()
                .collect(Collectors.toUnmodifiableMap(WorkflowNode::id, workflowNode -> {
                    String workflowId = workflowNode.id();
                    WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);

                    Map<MessagePipeIntent, AbstractMessagePipe.Builder> pipeBuilders = new HashMap<>();
                    Map<String, Integer> expectedEventCounts = new HashMap<>(); // Number of expected binding events per binding name
                    // One blueprint per required intent; WorkflowInfo asserts that MAIN is among
                    // them.
                    for (Map.Entry<MessagePipeIntent, MessagePipeBlueprint> intentBlueprint :
                            MessagePipeIntent.getRequiredBlueprints(workflowId, workflowProperties).entrySet()) {
                        MessagePipeIntent intent = intentBlueprint.getKey();
                        MessagePipeBlueprint blueprint = intentBlueprint.getValue();
                        String inputBindingName = blueprint.inputBindingName();
                        String outputBindingName = blueprint.outputBindingName();
                        // Binder types of both sides are resolved here so the batched builder
                        // below can get a batch message format for each.
                        String inputBinderType = topology.binding(inputBindingName).binder().type();
                        String outputBinderType = topology.binding(outputBindingName).binder().type();
                        // Expected counts are keyed by binding name with putIfAbsent, so a binding
                        // shared by two intents keeps the first count; a null or blank destination
                        // counts as 1, and the -1 split limit keeps empty segments, so "a,,b"
                        // counts as 3.
                        BindingProperties inputBindingProperties = bindingServiceProperties.getBindings().get(inputBindingName);
                        // For example, "my-queue" will have 1 expected events, but "my-topic1,my-topic2" will have 2 expected events
                        expectedEventCounts.putIfAbsent(inputBindingName, Optional.ofNullable(inputBindingProperties.getDestination())
                                .filter(StringUtils::isNotBlank)
                                .map(d -> d.split(",", -1).length)
                                .orElse(1));
                        expectedEventCounts.putIfAbsent(outputBindingName, 1); // Always only 1 producer channel per binding

                        // Batch mode is decided by the input binding's consumer properties alone;
                        // the final flag passed to the batched builder is true only for the MAIN
                        // intent.
                        if (inputBindingProperties.getConsumer().isBatchMode()) {
                            pipeBuilders.put(intent, AbstractMessagePipe.createBatchedBuilder(
                                    blueprint, messagePipeFactory,
                                    batchMessageFormatRegistry.getFormat(inputBinderType),
                                    batchMessageFormatRegistry.getFormat(outputBinderType),
                                    intent == MessagePipeIntent.MAIN));
                        } else {
                            pipeBuilders.put(intent, AbstractMessagePipe.createBasicBuilder(blueprint, messagePipeFactory));
                        }
                    }

                    // MAIN-builder and dead-message-queue checks run in this constructor, so a
                    // misconfigured workflow stops the orchestrator from being created at all.
                    return new WorkflowInfo(workflowProperties, pipeBuilders, expectedEventCounts);
                }));
    }

    /**
     * Synchronized because WorkflowInfo is not thread-safe and binding events may be published
     * from different threads; this serializes tracking, channel configuration and publishing
     * across all workflows.
     */
    @EventListener
    synchronized void onBindingCreatedEvent(BindingCreatedEvent event) {
        // The source of a BindingCreatedEvent is the Binding that was created.
        Binding<?> binding = (Binding<?>) event.getSource();
        // Exceptions are not rethrown to the event publisher; any failure, including the
        // IllegalStateException and IllegalArgumentException thrown by configuration and tracking,
        // ends the application with exit code 1.
        try {
            configureWorkflowForBinding(binding);
        } catch (Exception e) {
            LOGGER.error("Error configuring workflow for binding {}", binding.getBindingName(), e);
            SpringApplication.exit(applicationContext, () -> 1); // exit with code 1
        }
    }

    /**
     * One binding may belong to several workflows, and each matching workflow tracks and
     * configures it independently; a binding that no workflow lists is ignored after the trace
     * log. Input and output sets are checked separately, so a name is matched only on the side
     * given by binding.isInput().
     */
    void configureWorkflowForBinding(Binding<?> binding) {
        LOGGER.trace("received binding created event for {}", binding.getBindingName());
        workflows.entrySet().stream()
                .filter(e -> binding.isInput() ?
                        e.getValue().getAllInputBindings().contains(binding.getBindingName()) :
                        e.getValue().getAllOutputBindings().contains(binding.getBindingName()))
                .forEach(e -> {
                    String workflowId = e.getKey();
                    WorkflowInfo workflowInfo = e.getValue();
                    String bindingName = binding.getBindingName();
                    String bindingType = binding.isInput() ? "input" : "output";
                    LOGGER.trace("Processing {} binding event for binding {} in workflow {}",
                            bindingType, bindingName, workflowId);
                    // getBean throws if no MessageChannel bean has the binding's name, which the
                    // listener turns into an exit.
                    MessageChannel messageChannel = applicationContext.getBean(bindingName, MessageChannel.class);

                    // Tracking runs before any configuration, so a different channel instance or
                    // one event too many throws before the channel is touched again.
                    boolean isFirst = workflowInfo.trackBindingEvent(bindingName, bindingType, workflowId, messageChannel);

                    // Only the first event per binding name configures the channel; later events
                    // for the other destinations of a multi-destination binding carry the same
                    // channel, so interceptors are not attached twice.
                    if (isFirst) {
                        if (binding.isInput()) {
                            // The dead-message sibling is created from the main channel and
                            // configured before the main channel gets its own interceptors; it is
                            // null when the workflow has no DEAD_MESSAGE builder.
                            @Nullable MessageChannel deadMessageInputChannel = configureDeadMessageInputChannelIfNecessary(
                                    messageChannel, binding, workflowId, workflowInfo.getBuilder(MessagePipeIntent.DEAD_MESSAGE));
                            configureInputMessageChannel(messageChannel, binding, workflowId, workflowInfo.getBuilder());
                            if (deadMessageInputChannel != null) {
                                // The main pipe is given the dead-message pipe's input channel as
                                // its failure routing target, linking the two pipes.
                                workflowInfo.getBuilder().setFailurePipeRoutingChannel(deadMessageInputChannel);
                            }
                        } else {
                            // grab the correct message pipe builder for this output binding
                            MessagePipeIntent intent = workflowInfo.getMessagePipeIntentForOutputBinding(bindingName);
                            // Output bindings from the workflow properties map to MAIN and the
                            // dead-message-queue binding maps to DEAD_MESSAGE; requireNonNull
                            // throws if no builder was created for that intent.
                            AbstractMessagePipe.Builder builder = Objects.requireNonNull(workflowInfo.getBuilder(intent));
                            configureOutputMessageChannel(messageChannel, binding, workflowId, builder);
                        }
                    }

                    // Once all expected binding events have been received, finish building the workflow and create the
                    // MessagePipe objects. (The builders are ready to run the workflow now, but we don't actually run yet.)
                    // Ensure that this is only published once
                    if (workflowInfo.allEventsReceived() && workflowInfo.claimPublish()) {
                        LOGGER.debug("All binding events received for workflow {}, building pipes...", workflowId);
                        // Every builder must report built; a false result makes Assert.isTrue
                        // throw IllegalArgumentException, which the listener turns into an exit.
                        // Once all counts are zero, any further event for this workflow fails the
                        // "too many events" check before reaching here.
                        for (AbstractMessagePipe.Builder builder : workflowInfo.getBuilders()) {
                            boolean isBuilt = builder.buildIfReady();
                            Assert.isTrue(isBuilt, () -> "Unexpectedly failed to build message pipe %s".formatted(builder.getId()));
                        }
                        LOGGER.info("Workflow {} is ready", workflowId);
                        applicationEventPublisher.publishEvent(new WorkflowCreatedEvent(workflowId));
                    }
        });
    }

    /**
     * Configure the input (consuming) message channel. This can be the main input for the workflow, or the input for the
     * dead message queue.
     *
     * @param messageChannel the channel associated with binding.
     * @param binding the Spring Cloud Stream binding for the input channel.
     * @param workflowId the ID of the workflow associated with this event, for logging purposes.
     * @param messagePipeBuilder the builder, which accumulates the input channels and builds the message pipe.
     *
     * @throws IllegalStateException if the input binding is not a {@link InputProxyMessageChannel}, or if the channel
     * for the input binding is not interceptable.
     */
    private void configureInputMessageChannel(MessageChannel messageChannel, Binding<?> binding,
                                              String workflowId, AbstractMessagePipe.Builder messagePipeBuilder) {
        // Capabilities and properties are looked up by binding name, so a dead-message sibling
        // channel configured through this method uses the main input binding's settings.
        ConsumerBindingCapabilities bindingCapabilities =
                bindingCapabilitiesRegistry.getConsumerCapabilities(binding.getBindingName());
        ConsumerProperties consumerProperties = BindingPropertiesUtils.createConsumerProperties(
                binding.getBindingName(), binding.getExtension(), bindingServiceProperties);

        // Configure the message channel
        if (messageChannel instanceof InterceptableChannel interceptableChannel) {
            // add MDC interceptor first so all other interceptors have logging context
            if (isMdcInterceptorsEnabled) {
                LOGGER.debug("Attaching MDC logging consumer interceptor to binding {} for workflow {}",
                        binding.getBindingName(), workflowId);
                // Index 0 places it before any interceptor already on the channel, not only before
                // the customizer interceptors added below.
                interceptableChannel.addInterceptor(0, new LoggingContextChannelInterceptor(workflowId));
            }

            // add customizer interceptors
            consumerInterceptorFactories.stream()
                    .map(factory -> factory.createIfNecessary(binding.getBinderType(), consumerProperties))
                    .filter(Objects::nonNull) // not every factory will create an interceptor per application config
                    .map(ConsumerBindingChannelInterceptor::new)
                    .forEach(i -> {
                        LOGGER.debug("Attaching consumer interceptor {} to binding {} for workflow {}",
                                i, binding.getBindingName(), workflowId);
                        interceptableChannel.addInterceptor(i);
                    });

            if (messageChannel instanceof InputProxyMessageChannel inputProxyMessageChannel) {
                // The main and dead-message pipes each receive their own proxy channel here, so
                // each builder's input is set exactly once per workflow.
                messagePipeBuilder.setInputChannel(inputProxyMessageChannel);
                // The switch expression over the acknowledgment enum has no default, so adding a
                // constant fails compilation until it is mapped here.
                boolean isAsyncConsumer = switch (bindingCapabilities.getAcknowledgmentMode()) {
                    case AUTO_ACK -> false;
                    case CLIENT_ACK_BY_CALLBACK_HEADER -> true;
                };
                messagePipeBuilder.setIsAsyncConsumer(isAsyncConsumer);
                // Called last, after the input channel and consumer mode have been set on the
                // builder.
                messagePipeBuilder.inputReady();
            } else {
                throw new IllegalStateException(
                        "Input binding %s is not a %s channel, cannot attach workflow %s".formatted(
                                binding.getBindingName(), InputProxyMessageChannel.class.getSimpleName(), workflowId));
            }
        } else {
            throw new IllegalStateException(
                    "Input binding %s is not an interceptable channel, cannot attach interceptors for workflow %s".formatted(
                            binding.getBindingName(), workflowId));
        }
    }

    /**
     * Configure the output (producing) message channel.
     *
     * @param messageChannel the channel associated with binding.
     * @param binding the Spring Cloud Stream binding for the output channel.
     * @param workflowId the ID of the workflow associated with this event, for logging purposes.
     * @param messagePipeBuilder the builder, which accumulates the output channels and builds the message pipe.
     *
     * @throws IllegalStateException if the channel for the output binding is not interceptable.
     */
    private void configureOutputMessageChannel(MessageChannel messageChannel, Binding<?> binding,
                                               String workflowId, AbstractMessagePipe.Builder messagePipeBuilder) {
        // Producer capabilities supply both the acknowledgment mode and the payload data type
        // policy set on the builder below.
        ProducerBindingCapabilities bindingCapabilities =
                bindingCapabilitiesRegistry.getProducerCapabilities(binding.getBindingName());
        ProducerProperties producerProperties = BindingPropertiesUtils.createProducerProperties(
                binding.getBindingName(), binding.getExtension(), bindingServiceProperties);

        if (messageChannel instanceof InterceptableChannel interceptableChannel) {
            // add customizer interceptors
            producerInterceptorFactories.stream()
                    .map(factory -> factory.createIfNecessary(binding.getBinderType(), producerProperties))
                    .filter(Objects::nonNull) // not every factory will create an interceptor per application config
                    .map(ProducerBindingChannelInterceptor::new)
                    .forEach(i -> {
                        LOGGER.debug("Attaching producer interceptor {} to binding {} for workflow {}",
                                i, binding.getBindingName(), workflowId);
                        interceptableChannel.addInterceptor(i);
                    });

            // The raw channel is stored, because the output side only needs an interceptable
            // channel, not an InputProxyMessageChannel.
            messagePipeBuilder.setOutputChannel(messageChannel);
            // SYNC maps to a synchronous producer and ASYNC_BY_CALLBACK_HEADER to an asynchronous
            // one; the exhaustive switch expression must be extended for any new mode.
            boolean isAsyncProducer = switch (bindingCapabilities.getAcknowledgmentMode()) {
                case SYNC -> false;
                case ASYNC_BY_CALLBACK_HEADER -> true;
            };
            messagePipeBuilder.setIsAsyncProducer(isAsyncProducer);
            messagePipeBuilder.setProducerPayloadDataTypePolicy(bindingCapabilities.payloadDataTypePolicy());
            // Called last, after the channel, producer mode and payload policy have been set.
            messagePipeBuilder.outputReady();
        } else {
            throw new IllegalStateException(
                    "Output binding %s is not an interceptable channel, cannot attach interceptors for workflow %s".formatted(
                            binding.getBindingName(), workflowId));
        }
    }

    /**
     * Returns null when the workflow has no dead-message builder; otherwise it derives a sibling
     * of the main proxy channel under a fresh synthetic name, configures it as that builder's
     * input, and returns it so the caller can route main-pipe failures to it.
     */
    private @Nullable MessageChannel configureDeadMessageInputChannelIfNecessary(
                                                          MessageChannel mainInputChannel,
                                                          Binding<?> mainInputBinding,
                                                          String workflowId,
                                                          AbstractMessagePipe.@Nullable Builder deadMessagePipeBuilder) {
        if (deadMessagePipeBuilder == null) {
            return null;
        }

        // Only an InputProxyMessageChannel can produce a sibling, so any other main input channel
        // type throws IllegalStateException.
        if (mainInputChannel instanceof InputProxyMessageChannel mainInputProxyChannel) {
            String dmqInputChannelName = createSyntheticChannelName("dead-message", mainInputBinding.getBindingName());
            LOGGER.trace("Creating dead message input channel for workflow {} with DMQ binding {}", workflowId, dmqInputChannelName);
            InputProxyMessageChannel deadMessageInputChannel = mainInputProxyChannel.createParitySibling(dmqInputChannelName);
            LOGGER.debug("Configuring dead message input channel {} for workflow {}", dmqInputChannelName, workflowId);
            // The main input binding is passed, so the sibling gets the main binding's consumer
            // capabilities, properties and interceptors.
            configureInputMessageChannel(deadMessageInputChannel, mainInputBinding, workflowId, deadMessagePipeBuilder);
            return deadMessageInputChannel;
        } else {
            throw new IllegalStateException(
                    "Input binding %s is not a %s channel, cannot attach workflow %s".formatted(
                            mainInputBinding.getBindingName(), InputProxyMessageChannel.class.getSimpleName(), workflowId));
        }
    }

    /**
     * Builds a fixed prefix, then the purpose, then "synthetic-" with a random UUID, then each
     * suffix part preceded by a dot. For example, purpose "dead-message" with part "in-0" yields
     * the prefix, ".dead-message.synthetic-<uuid>.in-0"; with no parts the name ends at the UUID.
     */
    private String createSyntheticChannelName(String purpose, String... suffixParts) {
        return "solace-mi.%s.synthetic-%s%s".formatted(
                purpose,
                UUID.randomUUID(),
                suffixParts.length > 0 ? "." + String.join(".", suffixParts) : "");
    }

    /**
     * Packages metadata about a workflow and its message pipe builders.
     * <p>
     * This class tracks binding created events as they arrive, so that the workflow is considered
     * complete once every expected binding event of every binding has been seen.
     * </p>
     * <p>
     * This class is not threadsafe.
     * </p>
     */
    private static final class WorkflowInfo {
        /**
         * Copied with Set.copyOf, so it is immutable and keeps no link to the workflow properties.
         */
        private final Set<String> allInputBindings;
        private final Map<MessagePipeIntent, AbstractMessagePipe.Builder> pipeBuilders;
        /**
         * Its key set is the workflow's full set of output bindings, including the
         * dead-message-queue binding when the queue is enabled.
         */
        private final Map<String, MessagePipeIntent> outputBindingToIntents;
        /**
         * Starts as a copy of the expected counts and is decremented by one per tracked event; a
         * workflow is complete when every value is zero.
         */
        private final Map<String, Integer> remainingEvents;
        /**
         * Holds the first channel seen per binding name, so later events can be checked against it
         * by identity.
         */
        private final Map<String, MessageChannel> seenChannels = new HashMap<>();
        /**
         * Flipped once by claimPublish so pipes are built and the workflow event is published a
         * single time.
         */
        private final AtomicBoolean published = new AtomicBoolean(false);

        private WorkflowInfo(WorkflowProperties workflowProperties,
                             Map<MessagePipeIntent, AbstractMessagePipe.Builder> pipeBuilders,
                             Map<String, Integer> expectedEventCounts) {
            // Every workflow needs a MAIN builder; getBuilder() depends on this check.
            Assert.notNull(pipeBuilders.get(MessagePipeIntent.MAIN), "Message pipe builder for MAIN message pipe is required");

            Map<String, MessagePipeIntent> outputBindingToMessagePipeIntentMap = new HashMap<>();
            workflowProperties.getOutputBindings().forEach(b -> outputBindingToMessagePipeIntentMap
                    .put(b, MessagePipeIntent.MAIN));
            if (workflowProperties.getDeadMessageQueue().isEnabled()) {
                String dmqBinding = workflowProperties.getDeadMessageQueue().getBinding();
                Assert.isTrue(StringUtils.isNotBlank(dmqBinding), "Dead message queue binding must be provided when DMQ is enabled");
                // putIfAbsent detects a dead-message-queue binding that is also a regular output
                // binding and rejects it, because one binding cannot feed two intents.
                MessagePipeIntent prevIntent = outputBindingToMessagePipeIntentMap.putIfAbsent(dmqBinding, MessagePipeIntent.DEAD_MESSAGE);
                if (prevIntent != null) {
                    throw new IllegalStateException(
                            "Dead message queue binding %s conflicts with existing output binding for %s workflow".formatted(
                                    dmqBinding, prevIntent));
                }
            }
            this.outputBindingToIntents = Collections.unmodifiableMap(outputBindingToMessagePipeIntentMap);

            this.allInputBindings = Set.copyOf(workflowProperties.getInputBindings());
            this.pipeBuilders = Collections.unmodifiableMap(pipeBuilders);
            this.remainingEvents = new HashMap<>(expectedEventCounts);
        }

        /**
         * Records the channel for the first event of a binding name, requires later events to
         * carry the same instance, and decrements that name's remaining count. Example:
         * destination "t1,t2" expects 2 events; the first returns true and leaves 1, the second
         * returns false and leaves 0, and a third drops to -1 and throws. A name with no expected
         * count is merged as -1 and throws the same way.
         */
        boolean trackBindingEvent(String bindingName, String bindingType, String workflowId, MessageChannel channel) {
            boolean isFirst = seenChannels.putIfAbsent(bindingName, channel) == null;
            // Identity comparison: an equal but distinct channel object is still rejected.
            if (!isFirst && seenChannels.get(bindingName) != channel) {
                throw new IllegalArgumentException(
                        "%s binding %s received a different channel instance for workflow %s".formatted(
                                bindingType, bindingName, workflowId));
            }

            // The channel is recorded before this check, so a rejected event has still updated
            // seenChannels.
            int remaining = remainingEvents.merge(bindingName, -1, Integer::sum);
            if (remaining < 0) {
                throw new IllegalArgumentException(
                        "%s binding %s received too many events for workflow %s".formatted(
                                bindingType, bindingName, workflowId));
            }

            if (isFirst) {
                LOGGER.trace("First {} binding event for binding {} in workflow {}",
                        bindingType, bindingName, workflowId);
            } else {
                LOGGER.debug("Duplicate {} binding event for binding {} in workflow {}, skipping configuration",
                        bindingType, bindingName, workflowId);
            }
            return isFirst;
        }

        /**
         * True only when every remaining count is exactly zero.
         */
        boolean allEventsReceived() {
            return remainingEvents.values().stream().allMatch(v -> v == 0);
        }

        /**
         * compareAndSet returns true only for the first caller, so a workflow is built and
         * published once.
         */
        boolean claimPublish() {
            return published.compareAndSet(false, true);
        }

        Set<String> getAllInputBindings() {
            return allInputBindings;
        }

        /**
         * Backed by the unmodifiable intent map, so the set is read-only.
         */
        Set<String> getAllOutputBindings() {
            return outputBindingToIntents.keySet();
        }

        /**
         * Returns an immutable copy; if the same builder were stored under two intents, Set.copyOf
         * would keep it only once.
         */
        Set<AbstractMessagePipe.Builder> getBuilders() {
            return Set.copyOf(pipeBuilders.values());
        }

        AbstractMessagePipe.Builder getBuilder() {
            return Objects.requireNonNull(getBuilder(MessagePipeIntent.MAIN)); // the main intent will always be present
        }

        /**
         * Returns null for an intent with no builder; configureDeadMessageInputChannelIfNecessary
         * uses that null to skip dead-message setup.
         */
        AbstractMessagePipe.@Nullable Builder getBuilder(MessagePipeIntent intent) {
            return pipeBuilders.get(intent);
        }

        /**
         * Throws NullPointerException with the binding name when the binding is not one of this
         * workflow's output bindings.
         */
        MessagePipeIntent getMessagePipeIntentForOutputBinding(String outputBinding) {
            return Objects.requireNonNull(outputBindingToIntents.get(outputBinding),
                    "No message pipe intent found for output binding %s".formatted(outputBinding));
        }
    }

    /**
     * Puts workflow_id into the MDC of the thread that sends to the channel, so later interceptors
     * and handlers log with it.
     */
    private record LoggingContextChannelInterceptor(String workflowId) implements ChannelInterceptor {
        @Override
        public Message<?> preSend(Message<?> message, MessageChannel channel) {
            MDC.put("workflow_id", workflowId);
            return message;
        }

        /**
         * Called by the channel after the send finishes, with ex set when the send failed.
         */
        public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, @Nullable Exception ex) {
            if (ex == null) {
                // Removes only workflow_id, and only when the send completed without an exception;
                // after a failure the error logging removes it.
                MDC.remove("workflow_id");
            }
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", LoggingContextChannelInterceptor.class.getSimpleName() + "[", "]")
                    .add("workflowId='" + workflowId + "'")
                    .toString();
        }
    }

    /**
     * Adapts a consumer customizer to a ChannelInterceptor that works on the proxy channel's
     * envelope messages.
     */
    private static final class ConsumerBindingChannelInterceptor implements ChannelInterceptor {
        private final ConsumerBindingMessageInterceptor bindingInterceptor;

        private ConsumerBindingChannelInterceptor(ConsumerBindingMessageInterceptor bindingInterceptor) {
            this.bindingInterceptor = bindingInterceptor;
        }

        @Override
        public Message<?> preSend(Message<?> message, MessageChannel channel) {
            // potentially mutate the envelope, but do not mutate the original object
            InputProxyMessageChannel.EnvelopeMessage<?> envelope = (InputProxyMessageChannel.EnvelopeMessage<?>) message;
            // A new envelope is built from the old envelope and the interceptor's result, so the
            // incoming envelope object itself is not changed.
            return new InputProxyMessageChannel.EnvelopeMessage<>(envelope, bindingInterceptor.after(envelope));
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", ConsumerBindingChannelInterceptor.class.getSimpleName() + "[", "]")
                    .add("bindingInterceptor=" + bindingInterceptor)
                    .toString();
        }
    }

    /**
     * Adapts a producer customizer to a ChannelInterceptor: its before step runs ahead of the send
     * and its after step follows completion.
     */
    private static final class ProducerBindingChannelInterceptor implements ChannelInterceptor {
        private final ProducerBindingMessageInterceptor bindingInterceptor;

        private ProducerBindingChannelInterceptor(ProducerBindingMessageInterceptor bindingInterceptor) {
            this.bindingInterceptor = bindingInterceptor;
        }

        @Override
        public Message<?> preSend(Message<?> message, MessageChannel channel) {
            // Whatever before returns is sent in place of the original; under the
            // ChannelInterceptor contract, a null return stops the send.
            return bindingInterceptor.before(message);
        }

        @Override
        public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, @Nullable Exception ex) {
            // Passes on whether the message was sent and any exception, so the customizer can
            // react to both success and failure.
            bindingInterceptor.after(message, sent, ex);
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", ProducerBindingChannelInterceptor.class.getSimpleName() + "[", "]")
                    .add("bindingInterceptor=" + bindingInterceptor)
                    .toString();
        }
    }
}
