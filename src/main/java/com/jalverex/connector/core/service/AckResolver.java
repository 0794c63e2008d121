/*
 * Links each outbound publish to the acknowledgment of the input message it came from. While the
 * outbound message is built, enrichMessageWithPublishAckCallback obtains a publish-ack future from
 * a per-binder provider and counts its outcome. resolveAck must be called after that. If async
 * publish is enabled and the input carries an acknowledgment callback, it defers the ack or nack
 * until the future settles. Otherwise, or if the callback refuses manual ack, it blocks in
 * syncAck. The handler map and timeout counter are shared by every call on one instance, so
 * in-flight counts per output binding add up across workflows.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.customizer.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.customizer.PublishAcknowledgmentProvider;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.connector.core.meter.PublishAckCounter;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

public class AckResolver {

    /**
     * Keyed by output binding name and created lazily, so calls naming the same binding share one
     * in-flight counter. The threshold is fixed by whichever workflowProperties first created the
     * entry.
     */
    private final ConcurrentHashMap<String, BlockingBackpressureHandler> outputBindingBackoffHandlers = new ConcurrentHashMap<>();

    /**
     * Counts async publish timeouts only, for the warning log. It is never reset.
     */
    private final AtomicInteger numCancelled = new AtomicInteger();

    private final Map<String, PublishAcknowledgmentProvider> binderPublishAckProviders;
    private final Map<String, AsyncConsumerAcknowledgmentCustomizer> binderConsumerAckCustomizers;

    private static final DefaultPublishAcknowledgmentProvider DEFAULT_PUBLISH_ACKNOWLEDGMENT_PROVIDER = new DefaultPublishAcknowledgmentProvider();
    private static final DefaultAsyncConsumerAcknowledgmentCustomizer DEFAULT_CONSUMER_ACKNOWLEDGMENT_CUSTOMIZER = new DefaultAsyncConsumerAcknowledgmentCustomizer();

    private static final Logger LOGGER = LoggerFactory.getLogger(AckResolver.class);

    public AckResolver(List<PublishAcknowledgmentProvider> publishAcknowledgmentProviders,
                       List<AsyncConsumerAcknowledgmentCustomizer> consumerAcknowledgmentCustomizers) {

        // toUnmodifiableMap throws IllegalStateException on a duplicate key, so two providers
        // reporting the same binderType make construction fail.
        this.binderPublishAckProviders = publishAcknowledgmentProviders.stream().collect(
                Collectors.toUnmodifiableMap(
                        PublishAcknowledgmentProvider::binderType, i -> i
                )
        );

        this.binderConsumerAckCustomizers = consumerAcknowledgmentCustomizers.stream().collect(
                Collectors.toUnmodifiableMap(
                        AsyncConsumerAcknowledgmentCustomizer::binderType, consumerAckCustomizer -> consumerAckCustomizer
                )
        );
    }

    public CompletableFuture<?> enrichMessageWithPublishAckCallback(MessageBuilder<?> messageBuilder, Message<?> inputMessage, String binder, String outputBinding, int numActualMessages, boolean publishAsync, PublishAckCounter publishAckCounter) {
        // Binders with no registered provider use the default, which attaches a callback header to
        // the outbound message and returns that callback's future.
        final CompletableFuture<?> publishAckFuture = binderPublishAckProviders.getOrDefault(
                binder,
                DEFAULT_PUBLISH_ACKNOWLEDGMENT_PROVIDER
        ).createFuture(messageBuilder, inputMessage, publishAsync);

        // Counts the batch on success (e is null) or failure. The original future is returned
        // rather than this stage, so an exception thrown by the counter never reaches the caller.
        publishAckFuture.whenComplete((v, e) ->
                publishAckCounter.increment(outputBinding, numActualMessages, e)
        );

        return publishAckFuture;
    }

    public void resolveAck(
            CompletableFuture<?> publishAckFuture,
            Message<?> msg,
            String binder,
            int numActualMessages,
            WorkflowProperties workflowProperties
    ) {
        // Null when the input message carries no acknowledgment callback header, which forces the
        // synchronous path.
        final AcknowledgmentCallback acknowledgmentCallback = StaticMessageHeaderAccessor.getAcknowledgmentCallback(msg);

        if (workflowProperties.getAcknowledgment().isPublishAsync() && acknowledgmentCallback != null) {
            // async publish wait supported
            try {
                // noAutoAck is the first call inside, so a callback that cannot disable auto-ack
                // fails before any handler or completion stage is set up, and the message is acked
                // synchronously instead.
                registerAsyncAcknowledgment(acknowledgmentCallback, publishAckFuture, numActualMessages, workflowProperties, binder);
            } catch (UnsupportedOperationException e) {
                LOGGER.trace("Acknowledgment callback for binder {} does not support client ack, doing synchronous ack...", binder, e);
                syncAck(msg, publishAckFuture, workflowProperties);
            }
        } else {
            syncAck(msg, publishAckFuture, workflowProperties);
        }
    }

    void registerAsyncAcknowledgment(
            AcknowledgmentCallback consumerAcknowledgmentCallback,
            CompletableFuture<?> publishAckFuture,
            int numActualMessages,
            WorkflowProperties workflowProperties,
            String binder
    ) {
        // Disables the binder's automatic ack so the input stays unacknowledged until the
        // completion stage below explicitly acks or nacks it.
        consumerAcknowledgmentCallback.noAutoAck();

        LOGGER.trace("Submitting async acknowledgment task");

        // Only the first output binding keys the backpressure handler, even when the workflow has
        // several.
        final String outputBindingName = workflowProperties.getOutputBindings().get(0);
        final BlockingBackpressureHandler blockingBackpressureHandler = this.outputBindingBackoffHandlers.computeIfAbsent(
                outputBindingName,
                k -> new BlockingBackpressureHandler(k, workflowProperties.getAcknowledgment().getBackPressureThreshold())
        );

        // A derived stage is needed because orTimeout completes the future it is applied to.
        // Timing out this proxy leaves publishAckFuture itself untouched. A failure of the
        // original arrives here wrapped in CompletionException.
        CompletableFuture<?> publishAckProxyFuture = CompletableFuture.allOf(publishAckFuture)
                .thenAccept(v -> publishAckFuture.join());

        // A negative timeout such as -1 means wait indefinitely. Any value of 0 or more arms a
        // timeout in milliseconds.
        if (workflowProperties.getAcknowledgment().getPublishTimeout() > -1) {
            publishAckProxyFuture = publishAckProxyFuture.orTimeout(workflowProperties.getAcknowledgment().getPublishTimeout(), TimeUnit.MILLISECONDS);
        }

        // Runs exactly once, for success, failure or timeout. orTimeout completes this stage
        // directly with a bare TimeoutException, which is why the instanceof check can tell
        // timeouts apart from wrapped upstream failures.
        publishAckProxyFuture.handle((p, e) -> {
            try {
                if (e != null) {
                    if (e instanceof TimeoutException) {
                        LOGGER.warn("Resolving async publish with failure due to publish timeout exception. Num acks timed out: {}", numCancelled.incrementAndGet());
                    } else {
                        // The stack trace is attached only when debug logging is on.
                        LOGGER.atWarn()
                                .setCause(LOGGER.isDebugEnabled() ? e : null)
                                .log("Resolving async publish with failure: {}", e.getMessage());
                    }

                    try {
                        // Ack and nack exceptions are swallowed so the finally block still runs.
                        // If the decrement were skipped, the counter would never drop and
                        // producers could block forever.
                        binderConsumerAckCustomizers.getOrDefault(
                                        binder,
                                        DEFAULT_CONSUMER_ACKNOWLEDGMENT_CUSTOMIZER
                                )
                                .doNack(consumerAcknowledgmentCallback, e);
                    } catch (Exception exception) {
                        LOGGER.warn("Failed to NACK a message", exception);
                    }

                } else {
                    try {
                        LOGGER.trace("Resolving async publish with success");
                        binderConsumerAckCustomizers.getOrDefault(
                                        binder,
                                        DEFAULT_CONSUMER_ACKNOWLEDGMENT_CUSTOMIZER
                                )
                                .doAck(consumerAcknowledgmentCallback);
                    } catch (Exception exception) {
                        LOGGER.warn("Failed to ACCEPT a message", exception);
                    }
                }
            } finally {
                // Releases the slots taken by increment below, waking one blocked producer if the
                // count falls under the threshold.
                blockingBackpressureHandler.decrement(numActualMessages);
            }

            return null;
        });

        // The increment comes after the stage is registered. If the future had already settled,
        // the decrement ran first and the pair nets to zero. Example: threshold 100 with 99 in
        // flight and a batch of 1 gives 100 ≥ 100, so this thread blocks until a decrement brings
        // the count below 100.
        blockingBackpressureHandler.increment(numActualMessages);
    }

    /**
     * Blocks the caller until the publish ack settles. A failure, timeout or interrupt is rethrown
     * as MessagingException naming the message id.
     */
    void syncAck(Message<?> msg, CompletableFuture<?> publishAckFuture, WorkflowProperties workflowProperties) {
        LOGGER.trace("msg {} : Doing synchronous publish", StaticMessageHeaderAccessor.getId(msg));

        try {
            final long publishTimeout = workflowProperties.getAcknowledgment().getPublishTimeout();

            if (publishTimeout > -1) {
                LOGGER.trace("msg {} : Waiting for publish ack, timeout={}ms", StaticMessageHeaderAccessor.getId(msg), publishTimeout);

                publishAckFuture.get(publishTimeout, TimeUnit.MILLISECONDS);
            } else {
                LOGGER.trace("msg {} : Waiting for publish ack", StaticMessageHeaderAccessor.getId(msg));

                publishAckFuture.get();
            }

            LOGGER.trace("msg {} : Resolved synchronous publish", StaticMessageHeaderAccessor.getId(msg));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new MessagingException(String.format("Failed to ack message %s", StaticMessageHeaderAccessor.getId(msg)), e);
        }
    }

    /**
     * Tracks in-flight message counts for one output binding. The counter is atomic, so increments
     * need no lock. The lock exists only to pair waiting in increment with signalling in
     * decrement.
     */
    private static class BlockingBackpressureHandler {
        private final String key;
        private final long backpressureThreshold;
        private final AtomicLong bufferSize = new AtomicLong(0);
        private final ReentrantLock backpressureLock = new ReentrantLock();
        private final Condition backpressureCondition = backpressureLock.newCondition();

        private BlockingBackpressureHandler(String key, long backpressureThreshold) {
            this.key = key;
            this.backpressureThreshold = backpressureThreshold;
        }

        /**
         * signal wakes a single waiter. Any other blocked producers rely on the 5-second await
         * timeout to recheck the count.
         */
        public void decrement(long delta) {
            this.backpressureLock.lock();
            try {
                if (this.bufferSize.addAndGet(-delta) < this.backpressureThreshold) {
                    this.backpressureCondition.signal();
                }
            } finally {
                // Ensure the lock is released
                this.backpressureLock.unlock();
            }
        }

        /**
         * The batch is counted before any blocking. The loop exits when the count is below the
         * threshold or when await returns true after a signal. A timed-out await returns false, so
         * the count is rechecked. An interrupt ends the wait, restores the interrupt flag and lets
         * the caller continue.
         */
        public void increment(long delta) {
            if (this.bufferSize.addAndGet(delta) >= this.backpressureThreshold) {
                LOGGER.warn("{}: Producer backoff threshold reached ({}), blocking...", key, this.backpressureThreshold);

                this.backpressureLock.lock();

                try {
                    do {
                        LOGGER.debug("{}: Waiting for backpressure to decrease (size: {})", key, this.bufferSize.get());
                    } while (
                            this.bufferSize.get() >= this.backpressureThreshold
                            && !this.backpressureCondition.await(5, TimeUnit.SECONDS)
                    );
                } catch (InterruptedException e) {
                    LOGGER.info("{}: Backpressure guard interrupted", key);
                    Thread.currentThread().interrupt();
                } finally {
                    // Ensure the lock is released
                    this.backpressureLock.unlock();
                }

                LOGGER.info("{}: Backpressure has sufficiently decreased (size: {})", key, this.bufferSize.get());
            }
        }
    }

    /**
     * Bridges the binder's publish callback to a future. As with any CompletableFuture, only the
     * first success or failure call takes effect.
     */
    static class FuturePublishAcknowledgmentCallback implements PublishAcknowledgmentCallback {
        private final CompletableFuture<Void> future = new CompletableFuture<>();

        private final boolean publishAsync;

        public FuturePublishAcknowledgmentCallback(boolean publishAsync) {
            this.publishAsync = publishAsync;
        }

        @Override
        public void onPublishSuccess() {
            this.future.complete(null);
        }

        @Override
        public void onPublishFailure(Throwable cause) {
            this.future.completeExceptionally(cause);
        }

        @Override
        public boolean isPublishAsync() {
            return publishAsync;
        }

        public CompletableFuture<Void> getFuture() {
            return future;
        }
    }

    /**
     * Reached only through getOrDefault and never stored in the provider map, so binderType is not
     * expected to be called.
     */
    static class DefaultPublishAcknowledgmentProvider implements PublishAcknowledgmentProvider {

        @Override
        public String binderType() {
            throw new UnsupportedOperationException("method was unexpectedly called");
        }

        @Override
        public CompletableFuture<Void> createFuture(MessageBuilder<?> messageBuilder, Message<?> message, boolean publishAsync) {

            final FuturePublishAcknowledgmentCallback callback = new FuturePublishAcknowledgmentCallback(publishAsync);
            // The callback travels with the outbound message under this header. The returned
            // future completes only when something invokes onPublishSuccess or onPublishFailure on
            // it.
            messageBuilder.setHeader("solace_connector_scst_publishAcknowledgmentCallback", callback);

            return callback.getFuture();
        }
    }

    /**
     * Overrides only binderType, so doAck and doNack come from the interface itself.
     */
    static class DefaultAsyncConsumerAcknowledgmentCustomizer implements AsyncConsumerAcknowledgmentCustomizer {

        @Override
        public String binderType() {
            throw new UnsupportedOperationException("method was unexpectedly called");
        }
    }
}
