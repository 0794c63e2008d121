package com.jalverex.connector.core.workflow;

import com.jalverex.connector.core.io.provider.AsyncConsumerAcknowledgmentCustomizer;
import com.jalverex.connector.core.properties.WorkflowRetryProperties;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.util.Assert;

/**
 * Handles async publish failures by scheduling failure tasks asynchronously.
 *
 * <p>
 *   To do this it maintains:
 *   <ol>
 *     <li>A binding specific single-threaded
 *     {@linkplain java.util.concurrent.ScheduledExecutorService} scheduler.</li>
 *     <li>A counter of in-progress failure tasks (backed by {@linkplain HierarchicalPhaser}).</li>
 *   </ol>
 * </p>
 *
 * <p>
 *   On a failure event it schedules either a {@linkplain RetryTask} or a
 *   {@linkplain BlockingSendFailureRerouteTask}. Each task either Acks or Nacks the consumed message.
 * </p>
 */
@SuppressWarnings("NullAway")
final class AsyncPublishRecoveryHandler {
    private final String bindingName;
    private final AsyncFailureExecutor executor;

    @Nullable
    private final RetryConfig retryConfig;

    @Nullable
    private final MessageChannel failurePipeRoutingChannel;
    private final AsyncConsumerAcknowledgmentCustomizer ackCustomizer;
    private final BiFunction<Message<?>, Integer, CompletionStage<@Nullable Void>> retrySender;
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncPublishRecoveryHandler.class);

    /**
     * Default Constructor.
     * @param bindingName see {@link #bindingName} for more information.
     * @param retryProperties see {@link #retryConfig} for more information.
     * @param failurePipeRoutingChannel see {@link #failurePipeRoutingChannel} for more information.
     * @param ackCustomizer see {@link #ackCustomizer} for more information.
     * @param retrySender see {@link #retrySender} for more information.
     */
    AsyncPublishRecoveryHandler(
        String bindingName,
        WorkflowRetryProperties retryProperties,
        @Nullable MessageChannel failurePipeRoutingChannel,
        AsyncConsumerAcknowledgmentCustomizer ackCustomizer,
        BiFunction<Message<?>, Integer, CompletionStage<@Nullable Void>> retrySender) {
        // Built this way, each handler gets its own phaser and scheduler thread, so the
        // waitIfWorkInProgress gate applies to this binding only.
        this(bindingName, retryProperties, failurePipeRoutingChannel,
            ackCustomizer, retrySender, new AsyncFailureExecutor(bindingName, new HierarchicalPhaser(bindingName)));
    }

    /**
     * Constructor with an explicit executor.
     * @param bindingName see {@link #bindingName} for more information.
     * @param retryProperties see {@link #retryConfig} for more information.
     * @param failurePipeRoutingChannel see {@link #failurePipeRoutingChannel} for more information.
     * @param ackCustomizer see {@link #ackCustomizer} for more information.
     * @param retrySender see {@link #retrySender} for more information.
     * @param executor see {@link #executor} for more information.
     */
    AsyncPublishRecoveryHandler(
        String bindingName,
        WorkflowRetryProperties retryProperties,
        @Nullable MessageChannel failurePipeRoutingChannel,
        AsyncConsumerAcknowledgmentCustomizer ackCustomizer,
        BiFunction<Message<?>, Integer, CompletionStage<@Nullable Void>> retrySender,
        AsyncFailureExecutor executor) {
        Assert.isTrue(StringUtils.isNotBlank(bindingName), "bindingName must not be blank");
        Assert.notNull(retryProperties, "retryProperties must not be null");
        Assert.notNull(ackCustomizer, "ackCustomizer must not be null");
        Assert.notNull(retrySender, "retrySender must not be null");
        Assert.notNull(executor, "executor must not be null");

        this.bindingName = bindingName;
        this.executor = executor;
        this.failurePipeRoutingChannel = failurePipeRoutingChannel;
        this.ackCustomizer = ackCustomizer;
        this.retrySender = retrySender;

        // RetryConfig validates the values, so enabled retries with, for example, maxAttempts 0
        // fail here at construction. When retries are disabled, retryConfig is null and
        // tryHandleRetry always returns null.
        if (retryProperties.isEnabled()) {
            LOGGER.debug("Initializing retry mechanism for async publish to binding {} with "
                    + "maxAttempts={}, backOffInitialInterval={}ms, backOffMaxInterval={}ms, backOffMultiplier={}",
                bindingName,
                retryProperties.getMaxAttempts(),
                retryProperties.getBackOffInitialInterval(),
                retryProperties.getBackOffMaxInterval(),
                retryProperties.getBackOffMultiplier());

            this.retryConfig = new RetryConfig(
                bindingName,
                retryProperties.getMaxAttempts(),
                retryProperties.getBackOffInitialInterval(),
                retryProperties.getBackOffMaxInterval(),
                retryProperties.getBackOffMultiplier());
        } else {
            this.retryConfig = null;
        }
    }

    /**
     * A "Gate" to allow new message sends by blocking new message sends while there is error
     * handling work in progress (i.e. the phaser is non-empty).
     *
     * @return {@code true} iff the current thread was blocked waiting for the phaser to be empty.
     */
    boolean waitIfWorkInProgress() {
        return executor.waitIfWorkInProgress();
    }

    /**
     * Schedules a retry after a backoff when retries are enabled and the failure qualifies. Null
     * means nothing was scheduled, and this class has neither acked nor nacked the message.
     */
    @Nullable
    CompletionStage<@Nullable Void> tryHandleRetry(
        Message<?> message,
        AcknowledgmentCallback consumerAckCallback,
        int deliveryAttempt,
        Throwable throwable) {
        if (this.retryConfig != null && this.retryConfig.shouldRetry(deliveryAttempt, throwable)) {
            var delay = this.retryConfig.calculateDelay(deliveryAttempt);
            // The logged number is the attempt about to be sent, the same number RetryTask passes
            // to retrySender.
            LOGGER.debug("Scheduling delivery attempt {} for binding {} with {}ms delay",
                deliveryAttempt + 1, this.bindingName, delay);
            var handler = new RetryTask(
                message,
                consumerAckCallback,
                throwable,
                deliveryAttempt,
                this.retrySender,
                this.ackCustomizer,
                this.bindingName);

            return this.executor.schedule(handler, delay);
        } else {
            return null;
        }
    }

    /**
     * Schedules rerouting to the failure pipe with no delay. Null means no failure pipe channel is
     * configured, and nothing has been acked or nacked.
     */
    @Nullable
    CompletionStage<@Nullable Void> tryRerouteToFailureMessagePipe(
        SourceMessageContext messageContext,
        AcknowledgmentCallback consumerAckCallback,
        Throwable throwable) {
        if (this.failurePipeRoutingChannel == null) {
            return null;
        }

        LOGGER.debug("Scheduling failure pipe rerouting for binding {}", this.bindingName);

        var handler = new BlockingSendFailureRerouteTask(
            messageContext.sourceMessage(),
            consumerAckCallback,
            throwable,
            this.failurePipeRoutingChannel,
            this.ackCustomizer,
            this.bindingName);

        // No delay, but it runs on the same single thread, so it waits behind any failure task
        // already running.
        return this.executor.execute(handler);
    }

    /**
     * Gracefully shuts down the async failure handler executor, waiting for in-progress
     * failure tasks to complete before terminating.
     */
    void shutdown() {
        executor.shutdown();
    }

    /**
     * Specialized Executor for async failure handling which internally manages scheduling as well
     * as phaser registration and deregistration.
     */
    static final class AsyncFailureExecutor {
        private final String bindingName;
        private final HierarchicalPhaser phaser;
        private final ScheduledExecutorService executor;
        private static final Logger LOGGER = LoggerFactory.getLogger(AsyncFailureExecutor.class);

        /**
         * Default Constructor.
         * @param bindingName see {@link #bindingName} for more information.
         * @param phaser see {@link #phaser} for more information.
         */
        AsyncFailureExecutor(String bindingName, HierarchicalPhaser phaser) {
            this.bindingName = bindingName;
            this.phaser = phaser;

            // One thread per binding means failure tasks for this binding never run concurrently.
            // The binding name in the thread prefix identifies them.
            ThreadFactory threadFactory = new CustomizableThreadFactory("solace-mi-error-" + bindingName + "-");
            this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }

        /**
         * A "Gate" to allow new message sends by blocking new message sends while there is error
         * handling work in progress (i.e. the phaser is non-empty).
         *
         * @return {@code true} iff the current thread was blocked waiting for the phaser to be empty.
         */
        boolean waitIfWorkInProgress() {
            // The phase is read before the party count. If the last task finishes between the two
            // reads, the phase has already moved on, so awaitAdvance returns at once instead of
            // waiting on a phase that has already passed.
            var phase = phaser.getPhase();
            var registeredParties = phaser.getRegisteredParties();

            LOGGER.trace("Checking for in-progress failure tasks for {}: registeredParties={}, phase={}",
                this.bindingName, registeredParties, phase);

            // On the root this counts child phasers that currently hold tasks, from 0 to 4, not
            // the tasks themselves. A child joins the root with its first party and leaves when
            // its last party deregisters.
            if (registeredParties > 0) {
                LOGGER.debug("Blocking new message send to {} - waiting for {} child phasers with active tasks",
                    this.bindingName, registeredParties);

                // Wait for the phaser's phase to change (which only happens when ALL parties have arrived)
                // awaitAdvance returns a negative value if the phaser is terminated
                if (phaser.awaitAdvance(phase) < 0) {
                    // A negative result means shutdown forced termination, so the send is refused
                    // rather than let through.
                    throw new IllegalStateException(
                        "Cannot send message to " + this.bindingName + " - recovery handler is shutting down");
                }

                LOGGER.debug("All failure tasks completed for {}, proceeding with new message send",
                        this.bindingName);

                return true;
            }

            return false;
        }

        /**
         * Schedules a failure recovery {@link Task} on {@link #executor} for asynchronous execution.
         * The scheduled task must either Ack or Nack the input message.
         *
         * @param handler The failure task to schedule.
         * @param delayMillis The delay before executing the task in milliseconds.
         * @return A future that completes once the task execution is complete.
         */
        CompletionStage<@Nullable Void> schedule(Task handler, long delayMillis) {
            // Registration happens on the caller's thread before anything is scheduled, so a
            // sender checking the gate right after this call already sees the work. If this throws
            // because of shutdown or capacity, nothing is scheduled.
            var taskPhaser = this.phaser.registerAndGetChild();

            // Use delayedExecutor for scheduling delayed tasks
            Executor delayedExecutor = CompletableFuture.delayedExecutor(
                delayMillis, TimeUnit.MILLISECONDS, this.executor);

            // thenCompose flattens the stage the task returns, so the party stays registered until
            // the retry send or reroute has fully finished, not just until execute() returned.
            // whenComplete runs on success and failure alike, so the party is always released, and
            // the returned stage still carries the task's own result or error.
            return CompletableFuture
                .supplyAsync(handler::execute, delayedExecutor)
                .thenCompose(Function.identity())
                .whenComplete((v, e) -> {
                    var arrivalPhase = taskPhaser.arriveAndDeregister();
                    LOGGER.trace("Arrived and deregistered failure task for {}: arrivalPhase={}",
                            this.bindingName, arrivalPhase);
                });
        }

        /**
         * Executes a failure task on {@link #executor} for asynchronous execution without delay.
         * The scheduled task must either Ack or Nack the input message.
         *
         * @param handler The failure task to execute.
         */
        CompletionStage<@Nullable Void> execute(Task handler) {
            return schedule(handler, 0);
        }

        /**
         * Gracefully shuts down the executor, waiting up to 30 seconds for in-progress failure
         * tasks to complete before forcing termination.
         */
        void shutdown() {
            LOGGER.info("Shutting down async failure handler for binding {}", this.bindingName);

            // Stop accepting new tasks and let existing tasks complete
            executor.shutdown();
            // Force-terminate any parties waiting on the phaser to avoid indefinite blocking
            this.phaser.forceTermination();
            // Termination comes before the wait so that senders blocked in waitIfWorkInProgress
            // get a negative phase and throw instead of waiting out the 30 seconds. New
            // registrations fail from this point on.
            try {
                // Wait for existing tasks to complete
                if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    LOGGER.warn("Async failure handler executor did not terminate in time for {}, forcing shutdown",
                        this.bindingName);
                    // shutdownNow returns tasks that never started. Their handlers never run, so
                    // those messages are neither acked nor nacked here.
                    var droppedTasks = executor.shutdownNow();
                    LOGGER.warn("Dropped {} pending failure tasks for {}", droppedTasks.size(), this.bindingName);
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for async failure handler shutdown for {}",
                    this.bindingName, e);
                executor.shutdownNow();
                // awaitTermination clears the interrupt flag when it throws; setting it again lets
                // callers further up still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * A failure mechanism for an input message.
         */
        sealed interface Task permits RetryTask, BlockingSendFailureRerouteTask {
            CompletionStage<@Nullable Void> execute();
        }
    }

    /**
     * A failure handling which retries messages to the same channel which originally failed
     * delivery.
     */
    static final class RetryTask implements AsyncFailureExecutor.Task {
        private final Message<?> message;
        private final AcknowledgmentCallback consumerAckCallback;
        private final Throwable throwable;
        private final int attempt;
        private final BiFunction<Message<?>, Integer, CompletionStage<@Nullable Void>> retrySender;
        private final AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer;
        private final String bindingName;
        private static final Logger LOGGER = LoggerFactory.getLogger(RetryTask.class);

        /**
         * Default Constructor.
         *
         * @param message The message to retry.
         * @param consumerAckCallback The acknowledgment callback of the consumer.
         * @param throwable The throwable cause of failure.
         * @param attempt The current delivery attempt count.
         * @param retrySender A handler which has execution logic for performing the retry operation.
         * @param consumerAckCustomizer A handler which has execution logic for communicating
         *                              acknowledgment state.
         * @param bindingName A name for this retry mechanism.
         */
        RetryTask(Message<?> message, AcknowledgmentCallback consumerAckCallback, Throwable throwable,
                int attempt, BiFunction<Message<?>, Integer, CompletionStage<@Nullable Void>> retrySender,
                AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer, String bindingName) {
            Assert.notNull(message, "message must not be null");
            Assert.notNull(consumerAckCallback, "consumerAckCallback must not be null");
            Assert.notNull(throwable, "throwable must not be null");
            Assert.isTrue(attempt > 0, "attempt must be greater than 0");
            Assert.notNull(retrySender, "retrySender must not be null");
            Assert.notNull(consumerAckCustomizer, "consumerAckCustomizer must not be null");
            Assert.isTrue(StringUtils.isNotBlank(bindingName), "bindingName must not be blank");

            this.message = message;
            this.consumerAckCallback = consumerAckCallback;
            this.throwable = throwable;
            this.attempt = attempt;
            this.retrySender = retrySender;
            this.consumerAckCustomizer = consumerAckCustomizer;
            this.bindingName = bindingName;
        }

        /**
         * Retries sending a message from {@link #message} to the destination the message originally
         * published to.
         *
         * @return A future which completes once the retry has been executed.
         */
        @Override
        public CompletionStage<@Nullable Void> execute() {
            // The stored attempt is the one that failed, so the send is numbered one higher; a
            // failure of attempt 1 is retried as attempt 2.
            var nextAttempt = this.attempt + 1;
            LOGGER.trace("Executing scheduled delivery attempt {} for binding {}", nextAttempt, this.bindingName);

            try {
                // Only an exception thrown synchronously by retrySender is nacked here. A returned
                // stage that later completes exceptionally is handed back unchanged, and this
                // class does not nack for it.
                return this.retrySender.apply(message, nextAttempt);
            } catch (Throwable t) {
                LOGGER.warn("Failed to execute retry attempt {} for binding {}", nextAttempt, this.bindingName, t);
                // The retry failure is attached to the original throwable, so both the nack and
                // the failed stage carry the first cause with this one suppressed. This changes
                // the throwable instance that was passed in.
                this.throwable.addSuppressed(
                    new RuntimeException(
                        "Failed to execute retry attempt %s for binding %s".formatted(nextAttempt, this.bindingName), t));

                consumerAckCustomizer.doNack(consumerAckCallback, this.throwable);
                return CompletableFuture.failedFuture(this.throwable);
            }
        }
    }

    /**
     * A failure handling which reroutes messages to a configured failure message pipe.
     */
    static final class BlockingSendFailureRerouteTask implements AsyncFailureExecutor.Task {
        private final Message<?> message;
        private final AcknowledgmentCallback consumerAckCallback;
        private final Throwable throwable;
        private final MessageChannel failurePipeRoutingChannel;
        private final AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer;
        private final String bindingName;
        private static final Logger LOGGER = LoggerFactory.getLogger(BlockingSendFailureRerouteTask.class);

        /**
         * Default Constructor.
         *
         * @param message The message to reroute.
         * @param consumerAckCallback The acknowledgment callback of the consumer.
         * @param throwable The throwable cause of failure.
         * @param failurePipeRoutingChannel The message pipe channel to reroute the message to.
         * @param consumerAckCustomizer A handler which has execution logic for communicating
         *                              acknowledgment state.
         * @param bindingName A name for this retry mechanism.
         */
        BlockingSendFailureRerouteTask(Message<?> message, AcknowledgmentCallback consumerAckCallback,
            Throwable throwable, MessageChannel failurePipeRoutingChannel,
            AsyncConsumerAcknowledgmentCustomizer consumerAckCustomizer, String bindingName) {
            Assert.notNull(message, "message must not be null");
            Assert.notNull(consumerAckCallback, "consumerAckCallback must not be null");
            Assert.notNull(throwable, "throwable must not be null");
            Assert.notNull(failurePipeRoutingChannel, "failurePipeRoutingChannel must not be null");
            Assert.notNull(consumerAckCustomizer, "consumerAckCustomizer must not be null");
            Assert.isTrue(StringUtils.isNotBlank(bindingName), "bindingName must not be blank");

            this.message = message;
            this.consumerAckCallback = consumerAckCallback;
            this.throwable = throwable;
            this.failurePipeRoutingChannel = failurePipeRoutingChannel;
            this.consumerAckCustomizer = consumerAckCustomizer;
            this.bindingName = bindingName;
        }

        /**
         * Reroutes a message from {@link #message} to the failure pipe channel
         * ({@link #failurePipeRoutingChannel}).
         *
         * @return A future which completes once the message is rerouted.
         */
        @Override
        public CompletionStage<@Nullable Void> execute() {
            LOGGER.trace("Executing scheduled failure pipe rerouting for binding {}", this.bindingName);

            // Each run settles the message exactly once: ack when send returns true, nack when it
            // returns false or throws.
            var sent = false;
            try {
                // This send runs on the single failure thread, so any time it spends inside send
                // holds up every later failure task for this binding.
                sent = this.failurePipeRoutingChannel.send(this.message);
            } catch (Throwable t) {
                this.throwable.addSuppressed(
                    new RuntimeException(
                        "Failed to send message to failure pipe - channel rejected the message", t));
            }

            if (sent) {
                LOGGER.debug("Successfully sent message to failure pipe for binding {}", this.bindingName);

                this.consumerAckCustomizer.doAck(this.consumerAckCallback);
                return CompletableFuture.completedFuture(null);
            } else {
                LOGGER.warn("Failed to send message to failure pipe for binding {} - channel rejected the message",
                        this.bindingName);
                this.consumerAckCustomizer.doNack(this.consumerAckCallback, this.throwable);
                // The stage fails with the original throwable; a send exception, if any, is
                // suppressed inside it.
                return CompletableFuture.failedFuture(this.throwable);
            }
        }
    }

    /**
     * An immutable record storing the retry configuration for an async failure handler.
     */
    record RetryConfig(
        String bindingName,
        int maxAttempts,
        long backOffInitialInterval,
        long backOffMaxInterval,
        double backOffMultiplier
    ) {
        RetryConfig {
            Assert.isTrue(StringUtils.isNotBlank(bindingName), "bindingName must not be blank");
            Assert.isTrue(maxAttempts > 0, "maxAttempts must be greater than 0");
            Assert.isTrue(backOffInitialInterval > 0, "backOffInitialInterval must be greater than 0");
            Assert.isTrue(backOffMultiplier >= 1, "backOffMultiplier must be greater than or equal to 1");
            // NaN already fails the check above because every comparison with NaN is false.
            Assert.isTrue(backOffMultiplier != Double.POSITIVE_INFINITY, "backOffMultiplier should be < Infinity");

            if (backOffMultiplier == 1) {
                // A multiplier of 1 doesn't need to adhere to the max interval
                // restrictions since the delay will never grow.
            } else {
                // When the delay grows, a max at or below the initial interval would cap the very
                // first delay. Requiring it above initial keeps attempt 1 at the initial interval.
                Assert.isTrue(backOffMaxInterval > backOffInitialInterval,
                        "backOffMaxInterval must be greater than backOffInitialInterval");
            }
        }

        /**
         * Determines if a message delivery attempt should be retried.
         *
         * @param attempt The current delivery attempt count.
         * @param throwable The throwable cause of failure.
         * @return {@code true} iff the message should be retried.
         */
        boolean shouldRetry(int attempt, Throwable throwable) {
            // Only the thrown object's own type is checked. A TimeoutException wrapped as the
            // cause of another exception is retried like any other failure.
            if (throwable instanceof TimeoutException) {
                // Publish timeouts are never retried.
                LOGGER.debug("Not retrying async publish attempt {} to {} due to non-retryable publish timeout exception",
                    attempt, this.bindingName);
                return false;
            }

            // The attempt passed in is the one that just failed. With maxAttempts 3, failures of
            // attempts 1 and 2 are retried, and a failure of attempt 3 is final.
            return attempt < this.maxAttempts;
        }

        /**
         * Calculates the delay before the next retry based on the delivery attempt count.
         *
         * @param attempt The current delivery attempt count.
         * @return The delay duration in milliseconds.
         */
        long calculateDelay(int attempt) {
            // Example with initial 1000, multiplier 2, max 5000: attempt 1 waits 1000 ms, 2 waits
            // 2000 ms, 3 waits 4000 ms, and 4 would wait 8000 ms but is capped to 5000. A
            // multiplier of 1 always yields the initial interval and ignores the max. For huge
            // powers the double-to-long cast saturates at Long.MAX_VALUE, so the min still caps
            // the delay.
            return this.backOffMultiplier == 1
                ? this.backOffInitialInterval
                : Math.min(
                    (long) (this.backOffInitialInterval * Math.pow(this.backOffMultiplier, attempt - 1)),
                    this.backOffMaxInterval);
        }

        private static final Logger LOGGER = LoggerFactory.getLogger(RetryConfig.class);
    }

    /**
     * A hierarchical phaser driven primarily by {@link AsyncFailureExecutor#schedule(AsyncFailureExecutor.Task, long)}
     * and {@link AsyncFailureExecutor#execute(AsyncFailureExecutor.Task)}. The root phaser will act as a tree with
     * {@value HierarchicalPhaser#CHILD_PHASER_COUNT} child phasers.
     */
    static final class HierarchicalPhaser {
        private final String bindingName;
        private final Phaser rootPhaser;
        private final List<Phaser> childPhasers;

        /**
         * Four children raise the ceiling to four times the JDK limit, while the root itself never
         * sees more than four parties.
         */
        private static final int CHILD_PHASER_COUNT = 4;
        // JDK's Phaser supports up to 65535 registered parties per phaser
        private static final int JDK_PHASER_CAPACITY = 0xffff;

        private static final Logger LOGGER = LoggerFactory.getLogger(HierarchicalPhaser.class);

        /**
         * Default Constructor.
         * @param bindingName see {@link #bindingName} for more information.
         */
        HierarchicalPhaser(String bindingName) {
            this.bindingName = bindingName;

            // The root has no parties of its own. It only counts children, and its phase advances
            // once every child holding tasks has drained.
            this.rootPhaser = new AlwaysAdvancePhaser();
            this.childPhasers = IntStream.range(0, CHILD_PHASER_COUNT)
                .<Phaser>mapToObj(i -> new AlwaysAdvancePhaser(this.rootPhaser))
                .toList();
        }

        int getPhase() {
            return this.rootPhaser.getPhase();
        }

        int getRegisteredParties() {
            return this.rootPhaser.getRegisteredParties();
        }

        int awaitAdvance(int phase) {
            return this.rootPhaser.awaitAdvance(phase);
        }

        /**
         * Registers a new party to the phaser and returns the child
         * phaser which the party was registered to.
         *
         * @return The child phaser which the party was registered to.
         * @throws IllegalStateException iff the phaser is full or terminated.
         */
        Phaser registerAndGetChild() {
            // Children are tried in list order, so tasks fill the first child until it holds 65535
            // parties; only then does the next child take registrations.
            for (var child : this.childPhasers) {
                int phase;

                try {
                    phase = child.register();
                } catch (IllegalStateException e) {
                    LOGGER.trace("Child phaser at capacity for {}, trying next phaser", this.bindingName, e);
                    continue;
                }

                // A negative phase means the tree was terminated. Children share the root's
                // termination, so this is reported as a shutdown rather than trying the next
                // child.
                if (phase < 0) {
                    throw new IllegalStateException(
                        "Cannot schedule failure task for %s - recovery handler is shutting down"
                            .formatted(this.bindingName));
                }

                return child;
            }

            // Reached only when every child refused a registration: 4 × 65535 = 262140 concurrent
            // tasks.
            throw new IllegalStateException(
                "Cannot schedule failure task for %s - all phasers at capacity (%d+ concurrent failures)"
                .formatted(this.bindingName, HierarchicalPhaser.CHILD_PHASER_COUNT * HierarchicalPhaser.JDK_PHASER_CAPACITY));
        }

        void forceTermination() {
            this.rootPhaser.forceTermination();
        }
    }

    /**
     * A phaser that never terminates on advance, so its phase keeps advancing even when all
     * registered parties have deregistered.
     */
    private static final class AlwaysAdvancePhaser extends Phaser {
        private AlwaysAdvancePhaser() {
            super();
        }

        private AlwaysAdvancePhaser(Phaser parent) {
            super(parent);
        }

        /**
         * Phaser's default onAdvance terminates the phaser once its registered parties reach zero.
         * Returning false keeps the tree alive after each burst of failures drains. Without it,
         * later waits would see a negative phase and later registrations would fail as if the
         * handler were shutting down. Only forceTermination ends it.
         */
        @Override
        protected boolean onAdvance(int phase, int registeredParties) {
            return false;
        }
    }
}
