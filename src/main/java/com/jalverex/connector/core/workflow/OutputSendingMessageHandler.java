/*
 * Chooses and builds the component that hands each pipe message to its output binding, and holds
 * the steps both send variants share. The nested factory reads the pipe's blueprint and
 * acknowledgment settings and picks a synchronous or an asynchronous handler. It fills in default
 * acknowledgment hooks when the binding registry supplies none, and it keeps each asynchronous
 * handler's recovery handler so they can all be stopped together when the factory is destroyed.
 * The base class strips consumer-side headers before a send, counts attempted messages per binding
 * and wraps send failures in a MessagingException that names the binding. The default publish
 * acknowledgment provider ties a header callback to a future, which the synchronous handler then
 * waits on.
 */
package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.customizer.BatchMessageFormat;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.connector.core.io.provider.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.io.provider.AsyncPublishAcknowledgmentProvider;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.properties.AcknowledgmentProperties;
import com.jalverex.connector.core.registry.BindingCapabilitiesRegistry;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

/**
 * This component writes messages to the message pipe's output binding.
 */
abstract sealed class OutputSendingMessageHandler
        permits AsyncOutputSendingMessageHandler, SyncOutputSendingMessageHandler {

    /**
     * Package-visible so subclasses can use it; it keys the publish ack counter and appears in
     * every wrapped send failure.
     */
    final String bindingName;
    private final PublishAckCounter publishAckCounter;
    /**
     * Null means messages are not batches, so each send counts as exactly one message.
     */
    private final @Nullable BatchMessageFormat batchMessageFormat;

    /**
     * Only the batch format may be null; a null binding name or counter fails here instead of at
     * the first send.
     */
    OutputSendingMessageHandler(String bindingName, PublishAckCounter publishAckCounter, @Nullable BatchMessageFormat batchMessageFormat) {
        Assert.notNull(bindingName, "bindingName must not be null");
        Assert.notNull(publishAckCounter, "publishAckCounter must not be null");
        this.bindingName = bindingName;
        this.publishAckCounter = publishAckCounter;
        this.batchMessageFormat = batchMessageFormat;
    }

    /**
     * Send a message to the output binding for this handler.
     *
     * @param message The message to send
     * @throws MessagingException if the message send fails
     */
    abstract void send(Message<?> message);

    /**
     * Creates a {@link MessageHeaderAccessor} of the message to allow temporarily modifying the
     * headers of the source message without mutating it.
     * <p>
     * Removes sensitive headers like {@code acknowledgmentCallback} from the returned accessor.
     */
    final MessageHeaderAccessor createSanitizedMessageHeaderAccessor(Message<?> message) {
        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.fromMessageHeaders(message.getHeaders());
        // Without these removals, the consumer's acknowledgment callback and the source message
        // context would travel with the rebuilt outgoing message to the producer binding.
        headerAccessor.removeHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK);
        headerAccessor.removeHeader(SourceMessageContext.HEADER_NAME);
        return headerAccessor;
    }

    /**
     * Increment the publish ack counter.
     *
     * @param numMessages The number of messages that were attempted to be sent
     * @param e The exception thrown during send, or {@code null} if the send was successful
     */
    final void incrementPublishAckCounter(int numMessages, @Nullable Throwable e) {
        // The count comes from getNumActualMessages, so a failed send of a 10-payload batch is
        // reported as 10 messages together with its cause, while a null e marks them as sent.
        publishAckCounter.increment(bindingName, numMessages, e);
    }

    final int getNumActualMessages(Message<?> message) {
        // With a batch format, a message holding 5 payloads counts as 5 and an empty batch counts
        // as 0; without one, the result is always 1.
        return batchMessageFormat != null ? batchMessageFormat.getBatchPayloads(message).size() : 1;
    }

    /**
     * Never returns normally; callers invoke it from a catch so the original failure becomes the
     * cause of the MessagingException.
     */
    final void rethrowSendException(Throwable t) {
        throw new MessagingException("failed to send message to binding " + bindingName, t);
    }

    /**
     * Shared by all pipes: one counter and registry serve every handler it creates, and it
     * remembers the recovery handlers that must be stopped at shutdown.
     */
    static final class Factory {

        private final PublishAckCounter publishAckCounter;
        private final BindingCapabilitiesRegistry bindingCapabilitiesRegistry;

        /**
         * A copy-on-write list lets shutdown iterate over it while create adds entries, without a
         * ConcurrentModificationException.
         */
        private final List<AsyncPublishRecoveryHandler> recoveryHandlers = new CopyOnWriteArrayList<>();

        private static final Logger LOGGER = LoggerFactory.getLogger(Factory.class);
        /**
         * A single instance serves every handler; it keeps no fields and makes a new callback on
         * each call.
         */
        private static final DefaultAsyncPublishAcknowledgmentProvider DEFAULT_PUBLISHER_ACK_PROVIDER =
                new DefaultAsyncPublishAcknowledgmentProvider();
        private static final DefaultAsyncConsumerAcknowledgmentCustomizer DEFAULT_CONSUMER_ACK_CUSTOMIZER =
                new DefaultAsyncConsumerAcknowledgmentCustomizer();

        Factory(PublishAckCounter publishAckCounter, BindingCapabilitiesRegistry bindingCapabilitiesRegistry) {
            this.publishAckCounter = publishAckCounter;
            this.bindingCapabilitiesRegistry = bindingCapabilitiesRegistry;
        }

        OutputSendingMessageHandler create(
                MessagePipeBlueprint blueprint,
                MessageChannel outputChannel,
                boolean isAsyncConsumer,
                boolean isAsyncProducer,
                @Nullable BatchMessageFormat batchMessageFormat,
                @Nullable MessageChannel failurePipeRoutingChannel) {
            String pipeId = blueprint.id();
            String bindingName = blueprint.outputBindingName();
            AcknowledgmentProperties ackProperties = blueprint.acknowledgmentProperties();
            boolean isAsyncRequested = ackProperties.isPublishAsync();

            // Only an async producer gets a provider, and the default header-callback provider is
            // used when the registry's producer capabilities offer none. For a sync producer the
            // value is null, and the sync handler then sends without waiting for acks.
            AsyncPublishAcknowledgmentProvider publishAckProvider = isAsyncProducer ?
                    Objects.requireNonNullElse(
                            bindingCapabilitiesRegistry.getProducerCapabilities(bindingName).getAsyncAcknowledgmentProvider(),
                            DEFAULT_PUBLISHER_ACK_PROVIDER) :
                    null;

            LOGGER.info("Creating output sending message handler for message pipe {} on binding {}. isAsyncRequested={} isAsyncConsumer={}, isAsyncProducer={}",
                    pipeId, bindingName, isAsyncRequested, isAsyncConsumer, isAsyncProducer);

            // Async sending needs all three flags. For example, publishAsync=true with an async
            // producer but a sync consumer ends up here and gets a sync handler.
            if (!isAsyncRequested || !isAsyncConsumer || !isAsyncProducer) {
                if (isAsyncRequested) {
                    LOGGER.warn("Message pipe {} is configured with publishAsync=true, but async output sending requires both an async " +
                            "consumer (actual: {}) and an async producer (actual: {}). Falling back to synchronous output sending to binding {}.",
                            pipeId,
                            isAsyncConsumer ? "async" : "sync",
                            isAsyncProducer ? "async" : "sync",
                            bindingName);
                }

                LOGGER.info("Creating sync output sending message handler for message pipe {} on binding {}", pipeId, bindingName);

                // The provider is non-null in this branch, so the sync handler waits on an ack
                // future for every message.
                if (isAsyncProducer) {
                    LOGGER.info("Async producer detected. Message pipe {} will block on messages to wait for publish acknowledgments", pipeId);
                }

                return new SyncOutputSendingMessageHandler(
                        bindingName,
                        outputChannel,
                        publishAckCounter,
                        ackProperties,
                        blueprint.retryProperties(),
                        batchMessageFormat,
                        publishAckProvider);
            }

            // The customizer is looked up on the pipe's input binding, not its output binding,
            // because it shapes how the consumed message is acknowledged.
            AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer = Objects.requireNonNullElse(
                            bindingCapabilitiesRegistry.getConsumerCapabilities(blueprint.inputBindingName()).getAsyncAcknowledgmentCustomizer(),
                            DEFAULT_CONSUMER_ACK_CUSTOMIZER);

            LOGGER.info("Creating async output sending message handler for message pipe {} on binding {}", pipeId, bindingName);
            AsyncOutputSendingMessageHandler handler = new AsyncOutputSendingMessageHandler(
                    bindingName,
                    outputChannel,
                    publishAckCounter,
                    batchMessageFormat,
                    failurePipeRoutingChannel,
                    ackProperties,
                    blueprint.retryProperties(),
                    publishAckProvider,
                    consumerAckCustomizer);
            // Register recovery handler so it can be shut down on app shutdown
            Optional.ofNullable(handler.getPublishRecoveryHandler()).ifPresent(recoveryHandlers::add);
            // A handler without a recovery handler was not added above, so shutdown has nothing of
            // it to stop.
            return handler;
        }

        @PreDestroy
        void shutdown() {
            // Stops every recovery handler that create has gathered; sync handlers never
            // contribute one.
            recoveryHandlers.forEach(AsyncPublishRecoveryHandler::shutdown);
        }
    }

    /**
     * A default implementation of {@link AsyncPublishAcknowledgmentProvider} that creates a basic {@link CompletableFuture}
     * and adds a callback completing it to the message headers. The producer notifies publish success/failure through
     * that callback.
     */
    static final class DefaultAsyncPublishAcknowledgmentProvider implements AsyncPublishAcknowledgmentProvider {
        @Override
        public CompletableFuture<@Nullable Void> createFuture(MessageHeaderAccessor headerAccessor, Object payload) {
            var publishAckCallback = new FuturePublishAcknowledgmentCallback();
            // The future completes only when whatever receives the message under this header
            // invokes the callback; if nobody does, only the sync handler's publish timeout ends
            // the wait.
            headerAccessor.setHeader("solace_connector_scst_publishAcknowledgmentCallback", publishAckCallback);
            return publishAckCallback.getFuture();
        }
    }

    /**
     * Implementation of {@link PublishAcknowledgmentCallback} that fulfills a {@link CompletableFuture}.
     * Callers should wait on the future to get notified of publish success/failure.
     */
    static final class FuturePublishAcknowledgmentCallback implements PublishAcknowledgmentCallback {

        /**
         * Completes at most once: after the first success or failure, later calls leave the result
         * unchanged, as CompletableFuture guarantees.
         */
        private final CompletableFuture<@Nullable Void> future = new CompletableFuture<>();

        private FuturePublishAcknowledgmentCallback() {
        }

        @Override
        public void onPublishSuccess(){
            future.complete(null);
        }

        @Override
        public void onPublishFailure(Throwable cause) {
            future.completeExceptionally(cause);
        }

        CompletableFuture<@Nullable Void> getFuture() {
            return future;
        }
    }

    /**
     * Has no body, so whatever the interface provides by default applies unchanged when the
     * registry offers no consumer customizer.
     */
    static final class DefaultAsyncConsumerAcknowledgmentCustomizer implements AsyncConsumerAcknowledgmentCustomizer {

    }

}
