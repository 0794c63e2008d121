package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;

import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * Handles payload/header transform and {@link OutputSendingMessageHandler output sending}.
 * <p/>
 * Gets instantiated when a pipeline is built:
 *
 * <ul>
 *   <li>{@link AbstractBuilder} handles registering and hooking-up the input channel, the output channel, and the
 *     optional failure pipe routing channel. The builder is ready to build once both its input and its output
 *     have been marked ready.
 *   <li>Upon a successful {@link Builder#buildIfReady() build}, the builder subscribes the message pipe to the
 *     pipeline's {@link InputProxyMessageChannel input channel}
 * </ul>
 */
sealed abstract class AbstractMessagePipe implements MessageHandler permits BasicMessagePipe, BatchMessagePipe {

    /**
     * When this handler is non-null, it takes precedence and the legacy handlers below are never
     * applied.
     */
    private final @Nullable BinderAwareTransformMessageHandler transformMessageHandler;
    private final @Nullable LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler;
    private final @Nullable LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler;
    private final @Nullable LegacyPayloadNarrowingMessageHandler legacyPayloadNarrowingMessageHandler;
    private final OutputSendingMessageHandler outputSender;

    AbstractMessagePipe(
            OutputSendingMessageHandler outputSender,
            @Nullable BinderAwareTransformMessageHandler transformMessageHandler,
            @Nullable LegacyHeadersTransformMessageHandler legacyHeadersTransformMessageHandler,
            @Nullable LegacyPayloadTransformMessageHandler legacyPayloadTransformMessageHandler,
            @Nullable LegacyPayloadNarrowingMessageHandler legacyPayloadNarrowingMessageHandler) {
        this.outputSender = outputSender;
        this.transformMessageHandler = transformMessageHandler;
        this.legacyHeadersTransformMessageHandler = legacyHeadersTransformMessageHandler;
        this.legacyPayloadTransformMessageHandler = legacyPayloadTransformMessageHandler;
        this.legacyPayloadNarrowingMessageHandler = legacyPayloadNarrowingMessageHandler;
    }

    /**
     * Transforms and then sends. If the transform throws, the exception propagates and nothing is
     * sent. This method is final, so subclasses only vary how the message is transformed.
     */
    @Override
    public final void handleMessage(final Message<?> message) throws MessagingException {
        Message<?> resultMessage = buildTransformedMessage(message);
        outputSender.send(resultMessage);
    }

    /**
     * Returns the input that has been transformed to output format.
     *
     * @param message Input message.
     * @return Transformed Output message.
     */
    abstract Message<?> buildTransformedMessage(final Message<?> message);

    /**
     * Applies transformations to the given message in its entirety. The message has not been split yet, in case of
     * batch mode.
     *
     * @param message A message or message batch.
     * @return A transformed version of the given message.
     */
    protected final Message<?> applyTransformations(final Message<?> message) {
        // The new transform and the legacy transforms never both run on one message, even if both
        // kinds of handler are set.
        if (transformMessageHandler != null) {
            return transformMessageHandler.handleMessage(message.getPayload(), message.getHeaders());
        } else {
            return applyLegacyTransforms(message);
        }
    }

    /**
     * Applies transformations to the given message in its entirety. The message has not been split yet, in case of
     * batch mode.
     *
     * @param payload The message or batch payload.
     * @param headers The message or batch headers.
     * @return A transformed version of the given message.
     */
    protected final Message<?> applyTransformations(final Object payload, final MessageHeaders headers) {
        if (transformMessageHandler != null) {
            return transformMessageHandler.handleMessage(payload, headers);
        } else {
            // The legacy path works on a Message, so the separate payload and headers are wrapped
            // first.
            var asMessage = MessageBuilder.createMessage(payload, headers);
            return applyLegacyTransforms(asMessage);
        }
    }

    private Message<?> applyLegacyTransforms(final Message<?> message) {
        // With no legacy handler present, the same message instance is returned untouched and no
        // new headers are built.
        if (legacyHeadersTransformMessageHandler == null
                && legacyPayloadTransformMessageHandler == null
                && legacyPayloadNarrowingMessageHandler == null) {
            return message;
        }

        // The accessor stays mutable while the header transform changes it. It is sealed below
        // before its headers go into the new message, so later changes cannot reach that message.
        var headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        headerAccessor.setLeaveMutable(true);

        // Header transform runs first and sees the original, untransformed payload.
        if (legacyHeadersTransformMessageHandler != null) {
            legacyHeadersTransformMessageHandler.mutateHeaders(headerAccessor, message.getPayload());
        }

        Object newPayload;
        if (legacyPayloadTransformMessageHandler != null) {
            newPayload = legacyPayloadTransformMessageHandler.mapPayload(message.getPayload(), headerAccessor.getMessageHeaders());
        } else {
            newPayload = message.getPayload();
        }

        // Narrowing always runs last, on the transformed payload if there is one, otherwise on the
        // original.
        if (legacyPayloadNarrowingMessageHandler != null) {
            newPayload = legacyPayloadNarrowingMessageHandler.narrow(newPayload);
        }

        // Must come after all header mutation and before the message is created.
        headerAccessor.setImmutable();
        return MessageBuilder.createMessage(newPayload, headerAccessor.getMessageHeaders());
    }

    /**
     * Builder for non-batch pipes.
     */
    static Builder createBasicBuilder(MessagePipeBlueprint blueprint, MessagePipeFactory messagePipeFactory) {
        return new BasicBuilder(blueprint, messagePipeFactory);
    }

    /**
     * Builder for batch pipes. Both batch formats are required (non-null).
     */
    static Builder createBatchedBuilder(
            MessagePipeBlueprint blueprint, MessagePipeFactory messagePipeFactory,
            BatchMessageFormat inputBatchMessageFormat,
            BatchMessageFormat outputBatchMessageFormat,
            boolean splitterEligible) {
        return new BatchedBuilder(
                blueprint, messagePipeFactory, inputBatchMessageFormat, outputBatchMessageFormat, splitterEligible);
    }

    /**
     * Configures a {@link AbstractMessagePipe message pipe}:
     * <ul>
     *   <li>Consumer/producer async support status
     *   <li>Channels
     * </ul>
     *
     * The builder is marked as built upon a successful {@link #buildIfReady() build}.
     * <p>
     * {@link #buildIfReady()} instantiates and subscribes a new
     * {@link AbstractMessagePipe message pipe} to the input channel.
     *
     * @see MessagePipeFactory
     */
    sealed interface Builder permits AbstractBuilder {

        /**
         * Returns the pipeline ID this builder is for.
         */
        String getId();

        /**
         * Sets whether the consumer supports async mode.
         * <p/>
         * Used by {@link MessagePipeFactory} implementations.
         */
        void setIsAsyncConsumer(boolean isAsyncConsumer);

        /**
         * Sets whether the producer supports async mode.
         * <p/>
         * Used by {@link MessagePipeFactory} implementations.
         */
        void setIsAsyncProducer(boolean isAsyncProducer);

        /**
         * Sets the producer {@link PayloadDataTypePolicy policy} for payload formats.
         * <p/>
         * Used by {@link MessagePipeFactory} implementations.
         */
        void setProducerPayloadDataTypePolicy(PayloadDataTypePolicy payloadDataTypePolicy);

        /**
         * Registers the input channel.
         * <p/>
         * Messages fed to this channel will then be fed to the corresponding {@link AbstractMessagePipe message pipe}.
         */
        void setInputChannel(InputProxyMessageChannel inputChannel);

        /**
         * Registers the {@link AbstractMessagePipe message pipe} output channel.
         * <p/>
         * Used by {@link AbstractMessagePipe message pipes} to send to the producer binding.
         */
        void setOutputChannel(MessageChannel outputChannel);

        /**
         * Sets the Failure-Pipe-Routing channel. Only allowed if the blueprint for this message pipe requires it.
         */
        void setFailurePipeRoutingChannel(MessageChannel failurePipeRoutingChannel);

        /**
         * Marks input as configured and ready.
         * <p/>
         * Readiness is two-fold, regardless of order:
         * <ol>
         *   <li>Input must be configured (which this method marks done)
         *   <li>Output must be configured
         * </ol>
         */
        void inputReady();

        /**
         * Marks output as configured and ready.
         * <p/>
         * Readiness is two-fold, regardless of order:
         * <ol>
         *   <li>Output must be configured (which this method marks done)
         *   <li>Input must be configured
         * </ol>
         */
        void outputReady();

        /**
         * Instantiates and subscribes a new {@link AbstractMessagePipe message pipe} to the input channel if the
         * blueprint is ready. It is ready if input and output are ready. The input channel is registered via
         * {@link #setInputChannel(InputProxyMessageChannel)}; the
         * output channel via {@link #setOutputChannel(MessageChannel)}.
         * <p/>
         * Does nothing and returns false if input and output are not both ready.
         *
         * @return Whether the build was successful.
         * @throws IllegalStateException If the builder is already built.
         * @throws IllegalArgumentException If the input channel already has a subscription.
         * @see #inputReady()
         * @see #outputReady()
         */
        boolean buildIfReady();
    }

    /**
     * Every setting is held in a WriteOnce, so each can be set at most once. Readiness is tracked
     * separately and does not check that the channels were actually set.
     */
    private abstract static sealed class AbstractBuilder<T extends AbstractMessagePipe> implements Builder
            permits BasicBuilder, BatchedBuilder {

        private final MessagePipeBlueprint blueprint;
        private final MessagePipeFactory messagePipeFactory;

        private final WriteOnce<Boolean> isAsyncConsumerHolder;
        private final WriteOnce<Boolean> isAsyncProducerHolder;
        private final WriteOnce<PayloadDataTypePolicy> producerPayloadDataTypePolicyHolder;
        private final WriteOnce<InputProxyMessageChannel> inputChannelHolder;
        private final WriteOnce<MessageChannel> outputChannelHolder;
        /**
         * This is null exactly when the blueprint does not require a failure-pipe-routing channel.
         * It is then never set and is passed as null.
         */
        private final @Nullable WriteOnce<MessageChannel> failurePipeRoutingChannelHolder;
        private final PipeReadiness readiness;

        private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBuilder.class);

        private AbstractBuilder(MessagePipeBlueprint blueprint, MessagePipeFactory messagePipeFactory) {
            Assert.notNull(blueprint, "blueprint cannot be null");
            Assert.notNull(messagePipeFactory, "messagePipeFactory cannot be null");
            this.blueprint = blueprint;
            this.messagePipeFactory = messagePipeFactory;
            // The pipe ID is added to every holder description, e.g. "Input channel for message
            // pipe p1", so that errors name the pipe.
            final String descriptionSuffix = " for message pipe " + blueprint.id();
            isAsyncConsumerHolder = new WriteOnce<>("isAsyncConsumer" + descriptionSuffix);
            isAsyncProducerHolder = new WriteOnce<>("isAsyncProducer" + descriptionSuffix);
            producerPayloadDataTypePolicyHolder = new WriteOnce<>("producerPayloadDataTypePolicy" + descriptionSuffix);
            inputChannelHolder = new WriteOnce<>("Input channel" + descriptionSuffix);
            outputChannelHolder = new WriteOnce<>("Output channel" + descriptionSuffix);
            failurePipeRoutingChannelHolder = blueprint.requiresFailurePipeRoutingChannel()
                    ? new WriteOnce<>("Failure-Pipe-Routing channel" + descriptionSuffix)
                    : null;
            readiness = new PipeReadiness(blueprint.id());
        }

        abstract T createMessagePipe(MessagePipeBlueprint blueprint,
                MessagePipeFactory messagePipeFactory,
                boolean isAsyncConsumer,
                boolean isAsyncProducer,
                PayloadDataTypePolicy producerPayloadDataTypePolicy,
                MessageChannel outputChannel,
                @Nullable MessageChannel failurePipeRoutingChannel);

        @Override
        public final String getId() {
            return blueprint.id();
        }

        @Override
        public final void setIsAsyncConsumer(boolean isAsyncConsumer) {
            LOGGER.trace("Setting isAsyncConsumer={} for message pipe {}",
                    isAsyncConsumer,
                    blueprint.id());
            isAsyncConsumerHolder.set(isAsyncConsumer);
        }

        @Override
        public final void setIsAsyncProducer(boolean isAsyncProducer) {
            LOGGER.trace("Setting isAsyncProducer={} for message pipe {}",
                    isAsyncProducer,
                    blueprint.id());
            isAsyncProducerHolder.set(isAsyncProducer);
        }

        @Override
        public final void setProducerPayloadDataTypePolicy(PayloadDataTypePolicy payloadDataTypePolicy) {
            LOGGER.trace("Setting producer payload data type policy {} for message pipe {}",
                    payloadDataTypePolicy,
                    blueprint.id());
            producerPayloadDataTypePolicyHolder.set(payloadDataTypePolicy);
        }

        @Override
        public final void setInputChannel(InputProxyMessageChannel inputChannel) {
            LOGGER.info("Registering input channel {} for message pipe {}",
                    inputChannel,
                    blueprint.id());
            inputChannelHolder.set(inputChannel);
        }

        @Override
        public final void setOutputChannel(MessageChannel outputChannel) {
            LOGGER.info("Registering output channel {} for message pipe {}",
                    outputChannel,
                    blueprint.id());
            outputChannelHolder.set(outputChannel);
        }

        @Override
        public final void setFailurePipeRoutingChannel(MessageChannel failurePipeRoutingChannel) {
            // Fails with IllegalArgumentException if the blueprint does not require this channel.
            Assert.notNull(failurePipeRoutingChannelHolder,
                    "Failure pipe routing channel should be set if and only if the blueprint requires it for "
                    + "message pipe " + blueprint.id());
            LOGGER.trace("Registering failure pipe routing channel {} for message pipe {}",
                    failurePipeRoutingChannel,
                    blueprint.id());
            failurePipeRoutingChannelHolder.set(failurePipeRoutingChannel);
        }

        @Override
        public final void inputReady() {
            readiness.markInputReady();
            LOGGER.trace("Input for message pipe {} is configured and ready, phase: {}",
                    blueprint.id(),
                    readiness.get());
        }

        @Override
        public final void outputReady() {
            readiness.markOutputReady();
            LOGGER.trace("Output for message pipe {} is configured and ready, phase: {}",
                    blueprint.id(),
                    readiness.get());
        }

        /**
         * Instantiates and subscribes a new {@link AbstractMessagePipe message pipe} to the input channel: builds if
         * both input and output are ready, otherwise: does nothing.
         *
         * @return Whether the build was successful.
         * @throws IllegalStateException If the builder is already built.
         * @throws IllegalArgumentException If the input channel already has a subscription.
         * @see #inputReady()
         * @see #outputReady()
         */
        @Override
        public final boolean buildIfReady() {
            // Checked before the claim so that building again fails loudly instead of quietly
            // returning false.
            if (readiness.isBuilt()) {
                throw new IllegalStateException("Message pipe %s is already built".formatted(blueprint.id()));
            }
            // The claim is atomic. Only one caller moves BUILD_READY to BUILT, and any other
            // caller sees false or, later, the exception above.
            if (!readiness.tryClaimBuild()) {
                LOGGER.trace("Message pipe {} is not ready to build yet (phase: {}), skipping build",
                        blueprint.id(),
                        readiness.get());
                return false;
            }
            LOGGER.debug("Building message pipe {}", blueprint.id());
            final InputProxyMessageChannel inputChannel = inputChannelHolder.get();
            final MessageChannel outputChannel = outputChannelHolder.get();
            final var failurePipeRoutingChannel = failurePipeRoutingChannelHolder != null
                    ? failurePipeRoutingChannelHolder.get()
                    : null;
            final var messagePipe = createMessagePipe(
                    blueprint,
                    messagePipeFactory,
                    isAsyncConsumerHolder.get(),
                    isAsyncProducerHolder.get(),
                    producerPayloadDataTypePolicyHolder.get(),
                    outputChannel,
                    failurePipeRoutingChannel);
            LOGGER.trace("Subscribing message pipe {} to input channel {}",
                    blueprint.id(),
                    inputChannel);
            // The phase is already BUILT here, so if subscription fails, the builder cannot be
            // retried. Any later buildIfReady throws IllegalStateException.
            Assert.isTrue(inputChannel.subscribe(messagePipe),
                    () -> "Failed to subscribe message pipe %s to input channel %s: Input channel "
                          .formatted(blueprint.id(), inputChannel)
                          + "already has a subscription");
            // Wired only after a successful subscription. It is absent when the blueprint does not
            // require it.
            if (failurePipeRoutingChannel != null) {
                LOGGER.trace("Wiring failure pipe routing channel {} to input channel {}",
                        failurePipeRoutingChannel,
                        inputChannel);
                inputChannel.setFailurePipeRoutingChannel(failurePipeRoutingChannel);
            }
            LOGGER.info("Message pipe {} successfully configured", blueprint.id());
            return true;
        }
    }

    /**
     * Produces a BasicMessagePipe through MessagePipeFactory.create. No batch formats are
     * involved.
     */
    private static final class BasicBuilder extends AbstractBuilder<BasicMessagePipe> {

        private static final Logger LOGGER = LoggerFactory.getLogger(BasicBuilder.class);

        BasicBuilder(MessagePipeBlueprint blueprint, MessagePipeFactory messagePipeFactory) {
            super(blueprint, messagePipeFactory);
        }

        @Override
        BasicMessagePipe createMessagePipe(
                MessagePipeBlueprint blueprint,
                MessagePipeFactory messagePipeFactory,
                boolean isAsyncConsumer,
                boolean isAsyncProducer,
                PayloadDataTypePolicy producerPayloadDataTypePolicy,
                MessageChannel outputChannel,
                @Nullable MessageChannel failurePipeRoutingChannel) {
            LOGGER.trace("Detected non-batch mode for message pipe {}, using basic message pipe", blueprint.id());
            return messagePipeFactory.create(
                    blueprint,
                    isAsyncConsumer,
                    isAsyncProducer,
                    producerPayloadDataTypePolicy,
                    outputChannel,
                    failurePipeRoutingChannel);
        }
    }

    /**
     * Produces a BatchMessagePipe. The input and output batch formats and splitter eligibility are
     * fixed at construction and passed unchanged to the factory.
     */
    private static final class BatchedBuilder extends AbstractBuilder<BatchMessagePipe> {

        private final BatchMessageFormat inputBatchMessageFormat;
        private final BatchMessageFormat outputBatchMessageFormat;
        private final boolean splitterEligible;

        private static final Logger LOGGER = LoggerFactory.getLogger(BatchedBuilder.class);

        BatchedBuilder(
                MessagePipeBlueprint blueprint, MessagePipeFactory messagePipeFactory,
                BatchMessageFormat inputBatchMessageFormat,
                BatchMessageFormat outputBatchMessageFormat, boolean splitterEligible) {
            super(blueprint, messagePipeFactory);
            Assert.notNull(inputBatchMessageFormat, "inputBatchMessageFormat cannot be null");
            Assert.notNull(outputBatchMessageFormat, "outputBatchMessageFormat cannot be null");
            this.inputBatchMessageFormat = inputBatchMessageFormat;
            this.outputBatchMessageFormat = outputBatchMessageFormat;
            this.splitterEligible = splitterEligible;
        }

        @Override
        BatchMessagePipe createMessagePipe(
                MessagePipeBlueprint blueprint,
                MessagePipeFactory messagePipeFactory,
                boolean isAsyncConsumer,
                boolean isAsyncProducer,
                PayloadDataTypePolicy producerPayloadDataTypePolicy,
                MessageChannel outputChannel,
                @Nullable MessageChannel failurePipeRoutingChannel) {
            LOGGER.trace("Detected batch mode for message pipe {}, using batch message pipe", blueprint.id());
            return messagePipeFactory.createBatched(
                    blueprint,
                    isAsyncConsumer,
                    isAsyncProducer,
                    producerPayloadDataTypePolicy,
                    inputBatchMessageFormat,
                    outputBatchMessageFormat,
                    outputChannel,
                    failurePipeRoutingChannel,
                    splitterEligible);
        }
    }

    /**
     * State machine: NONE, then INPUT_READY or OUTPUT_READY, then BUILD_READY, then BUILT. Every
     * step is a compare-and-set, so input and output may be marked in either order, even from
     * different threads, and each side counts exactly once.
     */
    private static final class PipeReadiness {

        private final String pipeId;

        enum Phase {

            /**
             * Neither input nor output is configured.
             */
            NONE,

            /**
             * Input is configured, output isn't.
             */
            INPUT_READY,

            /**
             * Output is configured, input isn't.
             */
            OUTPUT_READY,

            /**
             * Both input and output are configured.
             */
            BUILD_READY,

            /**
             * Pipe building has been claimed, no more input/output are allowed to be configured.
             */
            BUILT
        }

        private final AtomicReference<Phase> phase = new AtomicReference<>(Phase.NONE);

        private PipeReadiness(String pipeId) {
            Assert.hasText(pipeId, "pipeId cannot be null or empty");
            this.pipeId = pipeId;
        }

        /**
         * The first transition is for input-first order and the second for output-first. In any
         * other phase the call throws. For example, calling this twice, or calling it after
         * BUILD_READY or BUILT, throws IllegalArgumentException.
         */
        void markInputReady() {
            if (phase.compareAndSet(Phase.NONE, Phase.INPUT_READY)) {
                return;
            }
            if (phase.compareAndSet(Phase.OUTPUT_READY, Phase.BUILD_READY)) {
                return;
            }
            throw new IllegalArgumentException("Input cannot be configured again for message pipe " + pipeId);
        }

        /**
         * This mirrors markInputReady. Marking output a second time, or after the build, throws.
         */
        void markOutputReady() {
            if (phase.compareAndSet(Phase.NONE, Phase.OUTPUT_READY)) {
                return;
            }
            if (phase.compareAndSet(Phase.INPUT_READY, Phase.BUILD_READY)) {
                return;
            }
            throw new IllegalArgumentException("Output cannot be configured again for message pipe " + pipeId);
        }

        /**
         * Succeeds only from BUILD_READY. It returns false in NONE, INPUT_READY and OUTPUT_READY,
         * and also in BUILT.
         */
        boolean tryClaimBuild() {
            return phase.compareAndSet(Phase.BUILD_READY, Phase.BUILT);
        }

        boolean isBuilt() {
            return phase.get() == Phase.BUILT;
        }

        Phase get() {
            return phase.get();
        }
    }
}
