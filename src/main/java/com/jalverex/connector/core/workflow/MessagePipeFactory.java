/*
 * Assembles message pipes from a MessagePipeBlueprint: create builds a BasicMessagePipe, and
 * createBatched builds a BatchMessagePipe. Both methods first check that a failure-pipe routing
 * channel is passed exactly when the blueprint requires one. They then resolve the input and
 * output binder types through the topology and ask each handler factory for its handler. The three
 * legacy handler factories and the splitter factory are optional. If a factory is null, or its
 * createIfNecessary returns null, the pipe gets null for that handler. The factories are held for
 * this object's lifetime and reused for every pipe it builds.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.messaging.MessageChannel;
import org.springframework.util.Assert;

final class MessagePipeFactory {
    /**
     * Used only to turn the blueprint's binding names into binder types.
     */
    private final MicroIntegrationTopology topology;
    private final BinderAwareTransformMessageHandler.Factory transformMessageHandlerFactory;

    /**
     * Null means no pipe built here gets a legacy headers handler.
     */
    private final LegacyHeadersTransformMessageHandler.@Nullable Factory legacyHeadersTransformMessageHandlerFactory;
    private final LegacyPayloadTransformMessageHandler.@Nullable Factory legacyPayloadTransformMessageHandlerFactory;
    /**
     * Unlike the other two legacy factories, this one also receives the producer payload data type
     * policy.
     */
    private final LegacyPayloadNarrowingMessageHandler.@Nullable Factory legacyPayloadNarrowingMessageHandlerFactory;

    private final OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory;

    /**
     * Used only by createBatched; when null, no splitter is attached, whatever splitterEligible
     * says.
     */
    private final MessageSplitterHandler.@Nullable Factory messageSplitterHandlerFactory;

    MessagePipeFactory(
            final MicroIntegrationTopology topology,
            final BinderAwareTransformMessageHandler.Factory transformMessageHandlerFactory,
            final LegacyHeadersTransformMessageHandler.@Nullable Factory legacyHeadersTransformMessageHandlerFactory,
            final LegacyPayloadTransformMessageHandler.@Nullable Factory legacyPayloadTransformMessageHandlerFactory,
            final LegacyPayloadNarrowingMessageHandler.@Nullable Factory legacyPayloadNarrowingMessageHandlerFactory,
            final OutputSendingMessageHandler.Factory outputSendingMessageHandlerFactory,
            final MessageSplitterHandler.@Nullable Factory messageSplitterHandlerFactory
    ) {
        // Stored as given. Nullability is declared on the parameters and is not checked here.
        this.topology = topology;
        this.transformMessageHandlerFactory = transformMessageHandlerFactory;
        this.legacyHeadersTransformMessageHandlerFactory = legacyHeadersTransformMessageHandlerFactory;
        this.legacyPayloadTransformMessageHandlerFactory = legacyPayloadTransformMessageHandlerFactory;
        this.legacyPayloadNarrowingMessageHandlerFactory = legacyPayloadNarrowingMessageHandlerFactory;
        this.outputSendingMessageHandlerFactory = outputSendingMessageHandlerFactory;
        this.messageSplitterHandlerFactory = messageSplitterHandlerFactory;
    }

    /**
     * Builds a non-batched pipe: the output sending handler gets a null batch format, and the
     * transform factory's final flag is true.
     */
    BasicMessagePipe create(
            final MessagePipeBlueprint blueprint,
            final boolean isAsyncConsumer,
            final boolean isAsyncProducer,
            final PayloadDataTypePolicy producerPayloadDataTypePolicy,
            final MessageChannel outputChannel,
            final @Nullable MessageChannel failurePipeRoutingChannel
    ) {
        Assert.notNull(blueprint, "blueprint must not be null");
        Assert.notNull(outputChannel, "outputChannel must not be null");
        // Both mismatches fail with IllegalArgumentException. For example, required=true with a
        // null channel fails, and so does required=false with a channel set.
        Assert.isTrue(blueprint.requiresFailurePipeRoutingChannel() == (failurePipeRoutingChannel != null),
                "failurePipeRoutingChannel should be set if and only if the blueprint requires it for message pipe %s: [required=%s, channelSet=%s]"
                        .formatted(blueprint.id(), blueprint.requiresFailurePipeRoutingChannel(), failurePipeRoutingChannel));

        // The binder type, not the binding name, is what the transform factory and the splitter
        // factory work with.
        final String inputBinderType = this.topology
                .binding(blueprint.inputBindingName()).binder().type();
        final String outputBinderType = this.topology
                .binding(blueprint.outputBindingName()).binder().type();

        // A null factory, or a createIfNecessary that returns null, both end in null, because
        // Optional.map turns a null result into an empty Optional.
        final var legacyHeadersTransformMessageHandler = Optional.ofNullable(legacyHeadersTransformMessageHandlerFactory)
                .map(f -> f.createIfNecessary(blueprint))
                .orElse(null);
        final var legacyPayloadTransformMessageHandler = Optional.ofNullable(legacyPayloadTransformMessageHandlerFactory)
                .map(f -> f.createIfNecessary(blueprint))
                .orElse(null);
        // The same policy also goes to the transform factory, so narrowing and transform see the
        // same producer setting.
        final var legacyPayloadNarrowingMessageHandler = Optional.ofNullable(legacyPayloadNarrowingMessageHandlerFactory)
                .map(f -> f.createIfNecessary(blueprint, producerPayloadDataTypePolicy))
                .orElse(null);

        // Argument order matters: output sending handler, transform handler, then the legacy
        // headers, payload transform and payload narrowing handlers.
        return new BasicMessagePipe(
                this.outputSendingMessageHandlerFactory.create(
                        blueprint,
                        outputChannel,
                        isAsyncConsumer,
                        isAsyncProducer,
                        null,
                        failurePipeRoutingChannel),
                this.transformMessageHandlerFactory.createIfNecessary(
                        blueprint.id(),
                        blueprint.workflowId(),
                        inputBinderType,
                        outputBinderType,
                        producerPayloadDataTypePolicy,
                        blueprint.transformProperties(),
                        true
                ),
                legacyHeadersTransformMessageHandler,
                legacyPayloadTransformMessageHandler,
                legacyPayloadNarrowingMessageHandler
        );
    }

    /**
     * Differs from create in three ways: the output batch format goes to the output sending
     * handler, the transform factory's final flag is false, and a splitter handler may be added.
     */
    BatchMessagePipe createBatched(
            final MessagePipeBlueprint blueprint,
            final boolean isAsyncConsumer,
            final boolean isAsyncProducer,
            final PayloadDataTypePolicy producerPayloadDataTypePolicy,
            final BatchMessageFormat inputBatchMessageFormat,
            final BatchMessageFormat outputBatchMessageFormat,
            final MessageChannel outputChannel,
            final @Nullable MessageChannel failurePipeRoutingChannel,
            final boolean splitterEligible
    ) {
        // Both batch formats are required here, while create passes no format at all.
        Assert.notNull(blueprint, "blueprint must not be null");
        Assert.notNull(inputBatchMessageFormat, "inputBatchMessageFormat must not be null");
        Assert.notNull(outputBatchMessageFormat, "outputBatchMessageFormat must not be null");
        Assert.notNull(outputChannel, "outputChannel must not be null");
        // Same rule as in create: the channel must be present exactly when the blueprint requires
        // it.
        Assert.isTrue(blueprint.requiresFailurePipeRoutingChannel() == (failurePipeRoutingChannel != null),
                "failurePipeRoutingChannel should be set if and only if the blueprint requires it for message pipe %s: [required=%s, channelSet=%s]"
                        .formatted(blueprint.id(), blueprint.requiresFailurePipeRoutingChannel(), failurePipeRoutingChannel));

        final String inputBinderType = this.topology
                .binding(blueprint.inputBindingName()).binder().type();
        final String outputBinderType = this.topology
                .binding(blueprint.outputBindingName()).binder().type();

        // Legacy handlers are resolved the same way as in create, so a batched pipe and a basic
        // pipe from the same blueprint get matching legacy handling.
        final var legacyHeadersTransformMessageHandler = Optional.ofNullable(legacyHeadersTransformMessageHandlerFactory)
                .map(f -> f.createIfNecessary(blueprint))
                .orElse(null);
        final var legacyPayloadTransformMessageHandler = Optional.ofNullable(legacyPayloadTransformMessageHandlerFactory)
                .map(f -> f.createIfNecessary(blueprint))
                .orElse(null);
        final var legacyPayloadNarrowingMessageHandler = Optional.ofNullable(legacyPayloadNarrowingMessageHandlerFactory)
                .map(f -> f.createIfNecessary(blueprint, producerPayloadDataTypePolicy))
                .orElse(null);

        // The splitter needs both a non-null splitter factory and splitterEligible. It is looked
        // up by input binder type, and creation fails if no splitter is registered for that type.
        return new BatchMessagePipe(
                inputBatchMessageFormat,
                outputBatchMessageFormat,
                this.outputSendingMessageHandlerFactory.create(
                        blueprint,
                        outputChannel,
                        isAsyncConsumer,
                        isAsyncProducer,
                        outputBatchMessageFormat,
                        failurePipeRoutingChannel),
                this.transformMessageHandlerFactory.createIfNecessary(
                        blueprint.id(),
                        blueprint.workflowId(),
                        inputBinderType,
                        outputBinderType,
                        producerPayloadDataTypePolicy,
                        blueprint.transformProperties(),
                        false
                ),
                legacyHeadersTransformMessageHandler,
                legacyPayloadTransformMessageHandler,
                legacyPayloadNarrowingMessageHandler,
                this.messageSplitterHandlerFactory != null && splitterEligible
                        ? this.messageSplitterHandlerFactory.create(blueprint.id(), inputBinderType)
                        : null
        );
    }
}
