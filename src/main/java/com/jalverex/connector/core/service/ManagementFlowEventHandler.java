/*
 * Turns flow events from the management queue into start and stop actions for each workflow.
 * handleEvent records FLOW_ACTIVE or FLOW_INACTIVE in the shared leader state and puts the event
 * in each workflow's one-slot queue, replacing any event not yet taken. Each workflow has its own
 * worker task on a dedicated thread. The task takes events from its queue and calls the workflow
 * service through a retry template, so a slow or failing workflow does not hold up the others. The
 * lifecycle lock guards creating and tearing down the workers, and the event lock serialises
 * callers of handleEvent.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.LeaderElectionFailOverProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;
import com.solacesystems.jcsmp.FlowEventHandler;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryListener;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryState;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.core.retry.Retryable;

final class ManagementFlowEventHandler implements FlowEventHandler, Closeable, SmartLifecycle {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementFlowEventHandler.class);

    private final WorkflowManagementService workflowManagementService;
    private final RetryTemplate retryTemplate;
    /**
     * Holds one ArrayBlockingQueue of capacity one per workflow id, built once from the topology.
     * The map is unmodifiable and outlives restarts of the workers.
     */
    private final Map<String, BlockingQueue<FlowEvent>> workflowEventQueues;
    private final Lock flowEventHandlerLock = new ReentrantLock();
    /**
     * It is a ReentrantLock because doClose takes it again while start or stop already hold it.
     */
    private final ReentrantLock lifecycleLock = new ReentrantLock();

    /**
     * Volatile so that isRunning, which reads it without the lock, sees the latest value from
     * other threads.
     */
    private volatile boolean isRunning = false;

    private @Nullable ExecutorService workflowExecutorService;
    private @Nullable Map<String, WorkflowLifecycleTask> workerLifecycleTasks;
    private @Nullable AtomicReference<LifecycleResolver.LeaderElectionState> leaderElectionStateReference;

    ManagementFlowEventHandler(MicroIntegrationTopology topology, ConnectorManagementProperties connectorManagementProperties,
        WorkflowManagementService workflowManagementService) {
        this.workflowManagementService = workflowManagementService;
        this.workflowEventQueues = topology.workflows()
            .stream()
            .map(WorkflowNode::id)
            .collect(Collectors.toUnmodifiableMap(i -> i, i -> new ArrayBlockingQueue<>(1)));

        LeaderElectionFailOverProperties leaderElectionFailOverProperties = connectorManagementProperties.getLeaderElection().getFailOver();
        // maxAttempts counts the first call, so retries are one fewer. With maxAttempts 3, an
        // initial interval of 1000 ms, multiplier 2 and a max interval of 5000 ms, the call runs
        // three times with waits of 1000 and 2000 ms. An InterruptedException is never retried.
        this.retryTemplate = new RetryTemplate(RetryPolicy.builder()
                .maxRetries(leaderElectionFailOverProperties.getMaxAttempts() - 1L)
                .delay(Duration.ofMillis(leaderElectionFailOverProperties.getBackOffInitialInterval()))
                .maxDelay(Duration.ofMillis(leaderElectionFailOverProperties.getBackOffMaxInterval()))
                .multiplier(leaderElectionFailOverProperties.getBackOffMultiplier())
                .excludes(InterruptedException.class)
                .build());

        this.retryTemplate.setRetryListener(new WorkflowLifecycleTaskRetryListener());
    }

    @Override
    public void start() {
        lifecycleLock.lock();
        try {
            if (isRunning) {
                return;
            }

            LOGGER.info("Starting lifecycle event handler");

            // A leftover executor from an earlier start is closed first, so two workers never
            // drain the same queue.
            if (workflowExecutorService != null && !workflowExecutorService.isTerminated()) {
                LOGGER.warn("Unexpectedly found running executor service while starting lifecycle event handler, closing it...");
                doClose();
            }

            // Each start makes new tasks, because a closed task cannot run again. The tasks reuse
            // the same queues, so an event queued while stopped is still picked up.
            workerLifecycleTasks = workflowEventQueues.keySet().stream()
                .collect(Collectors.toUnmodifiableMap(workflowId -> workflowId, workflowId -> new WorkflowLifecycleTask(workflowId,
                    workflowEventQueues.get(workflowId), workflowManagementService, retryTemplate)));
            // One thread per workflow lets every task run at once. With zero workflows,
            // newFixedThreadPool throws IllegalArgumentException, and the catch below turns that
            // into a close.
            workflowExecutorService = Executors.newFixedThreadPool(workflowEventQueues.size());
            workerLifecycleTasks.values().forEach(workflowExecutorService::submit);
            // shutdown only refuses new submissions; the tasks already submitted keep running
            // until they are closed.
            workflowExecutorService.shutdown();

            isRunning = true;
        } catch (Throwable t) {
            // The failure is not rethrown, and isRunning stays false so a later start can try
            // again.
            LOGGER.error("Failed to start lifecycle event handler, event handler will be closed", t);
            doClose();
        } finally {
            lifecycleLock.unlock();
        }
    }

    @Override
    public void stop() {
        lifecycleLock.lock();
        try {
            if (isRunning) {
                doClose();
                isRunning = false;
            }
        } finally {
            lifecycleLock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        stop();
    }

    private void doClose() {
        lifecycleLock.lock();
        try {
            LOGGER.info("Closing lifecycle event handler");

            if (workerLifecycleTasks != null) {
                // Tasks are flagged closed first so each one exits at its next loop check. A
                // worker blocked in poll only sees the flag after its one-minute timeout or an
                // interrupt.
                workerLifecycleTasks.values().forEach(WorkflowLifecycleTask::close);
            }

            if (workflowExecutorService != null) {
                workflowExecutorService.shutdown();
                try {
                    // Waits 5 s for the workers to finish on their own, then interrupts them with
                    // shutdownNow and waits up to one more minute.
                    if (!workflowExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                        LOGGER.trace("Interrupting all workers for lifecycle event handler");
                        workflowExecutorService.shutdownNow();
                        if (!workflowExecutorService.awaitTermination(1, TimeUnit.MINUTES)) {
                            LOGGER.error("Timed out while waiting for lifecycle event handler to close");
                        }
                    }
                } catch (InterruptedException e) {
                    LOGGER.warn("Interrupted closure of lifecycle event handler", e);
                    // Restores the interrupt flag so the caller can see that the close was cut
                    // short.
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            lifecycleLock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void handleEvent(Object source, FlowEventArgs flowEventArgs) {
        LOGGER.trace("Received flow event from management queue: {}", flowEventArgs);

        flowEventHandlerLock.lock();
        try {
            FlowEvent flowEvent = flowEventArgs.getEvent();

            // The reference is null until LifecycleResolver hands it over; other event types leave
            // the state unchanged.
            if (leaderElectionStateReference != null) {
                switch (flowEvent) {
                    case FLOW_ACTIVE ->
                        leaderElectionStateReference.set(LifecycleResolver.LeaderElectionState.ACTIVE);
                    case FLOW_INACTIVE ->
                        leaderElectionStateReference.set(LifecycleResolver.LeaderElectionState.STANDBY);
                }
            }

            if (FlowEvent.FLOW_ACTIVE.equals(flowEvent) || FlowEvent.FLOW_INACTIVE.equals(flowEvent)) {
                workflowEventQueues.forEach((workflowId, eventQueue) -> {
                    // Polling first empties the single slot, so add never fails on a full queue.
                    // If FLOW_ACTIVE is still pending when FLOW_INACTIVE arrives, FLOW_ACTIVE is
                    // evicted and the worker only sees FLOW_INACTIVE. The event lock stops a
                    // second caller from filling the slot between the poll and the add.
                    FlowEvent evictedFlowEvent = eventQueue.poll();
                    if (evictedFlowEvent != null) {
                        LOGGER.trace("Evicted lifecycle event {} for workflow {}", evictedFlowEvent, workflowId);
                    }

                    LOGGER.trace("Enqueuing lifecycle event {} for workflow {}", flowEvent, workflowId);
                    eventQueue.add(flowEventArgs.getEvent());
                });
            }
        } finally {
            flowEventHandlerLock.unlock();
        }
    }

    void setLeaderElectionStateReference(@Nullable AtomicReference<LifecycleResolver.LeaderElectionState> leaderElectionStateReference) {
        this.leaderElectionStateReference = leaderElectionStateReference;
    }

    Map<String, BlockingQueue<FlowEvent>> getWorkflowEventQueues() {
        return workflowEventQueues;
    }

    /**
     * Returns false before the first start, or when the id is not in the topology.
     */
    boolean isProcessingEvent(String workflowId) {
        return Optional.ofNullable(workerLifecycleTasks)
            .map(t -> t.get(workflowId))
            .map(WorkflowLifecycleTask::isProcessingEvent)
            .orElse(false);
    }

    /**
     * Loops over one workflow's queue until closed; isProcessingEvent stays true while an event is
     * applied, including the waits between retries.
     */
    private static final class WorkflowLifecycleTask implements Runnable {
        private final String workflowId;
        private final BlockingQueue<FlowEvent> eventQueue;
        private final WorkflowManagementService workflowManagementService;
        private final RetryTemplate retryTemplate;

        private volatile boolean isClosed = false;
        private volatile boolean isProcessingEvent = false;

        private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowLifecycleTask.class);

        public WorkflowLifecycleTask(
            String workflowId,
            BlockingQueue<FlowEvent> eventQueue,
            WorkflowManagementService workflowManagementService,
            RetryTemplate retryTemplate
        ) {
            LOGGER.trace("Creating lifecycle worker for workflow {}", workflowId);
            this.workflowId = workflowId;
            this.eventQueue = eventQueue;
            this.workflowManagementService = workflowManagementService;
            this.retryTemplate = retryTemplate;
        }

        @Override
        public void run() {
            LOGGER.trace("Starting lifecycle task for workflow {}", workflowId);

            while (!isClosed) {
                try {
                    LOGGER.trace("Waiting for next lifecycle event for workflow {}", workflowId);
                    // The one-minute timeout bounds how long a closed task stays blocked without
                    // an interrupt; a null result just loops back to recheck isClosed.
                    FlowEvent flowEvent = eventQueue.poll(1, TimeUnit.MINUTES);
                    if (flowEvent == null) {
                        continue;
                    }

                    isProcessingEvent = true;

                    // Blocks through all retries. Once they are exhausted, RetryTemplate throws a
                    // RetryException, which is logged below, and the event is dropped.
                    retryTemplate.execute(new WorkflowLifecycleTaskRetryable(workflowId, flowEvent, workflowManagementService));
                } catch (InterruptedException e) {
                    LOGGER.trace("Interrupted lifecycle task for workflow {}", workflowId, e);
                    // Setting the flag again lets the loop end once close has set isClosed.
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    LOGGER.error("lifecycle task for workflow {} received an unexpected error", workflowId, t);
                } finally {
                    // Cleared whatever the outcome, so isFailOverInProgress does not stay true.
                    isProcessingEvent = false;
                }
            }

            LOGGER.trace("Ended lifecycle task for workflow {}", workflowId);
        }

        void close() {
            isClosed = true;
        }

        boolean isProcessingEvent() {
            return isProcessingEvent;
        }
    }

    private record WorkflowLifecycleTaskRetryable(
        String workflowId,
        FlowEvent flowEvent,
        WorkflowManagementService workflowManagementService
    ) implements Retryable<@Nullable Void> {

        @Override
        public @Nullable Void execute() {
            // Any event other than these two does nothing and returns normally.
            switch (flowEvent) {
                case FLOW_ACTIVE -> workflowManagementService.startWorkflow(workflowId);
                case FLOW_INACTIVE -> workflowManagementService.stopWorkflow(workflowId);
            }
            return null;
        }
    }

    private static final class WorkflowLifecycleTaskRetryListener implements RetryListener {

        private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowLifecycleTaskRetryListener.class);

        @Override
        public void beforeRetry(RetryPolicy retryPolicy, Retryable<?> retryable, RetryState retryState) {
            // The cast holds because this listener is set only on this class's template, which
            // only runs WorkflowLifecycleTaskRetryable.
            WorkflowLifecycleTaskRetryable retryableTask = (WorkflowLifecycleTaskRetryable) retryable;
            LOGGER.trace("Retrying lifecycle event {} for workflow {} - retry attempt {}",
                retryableTask.flowEvent(), retryableTask.workflowId(), retryState.getRetryCount());
            RetryListener.super.beforeRetry(retryPolicy, retryable, retryState);
        }

        @Override
        public void onRetryPolicyExhaustion(RetryPolicy retryPolicy, Retryable<?> retryable, RetryException exception) {
            WorkflowLifecycleTaskRetryable retryableTask = (WorkflowLifecycleTaskRetryable) retryable;
            // Logged once the policy gives up; the exception carries the retry count.
            LOGGER.error("Failed to fail-over workflow {} after {} attempts, workflow is down...",
                retryableTask.workflowId(), exception.getRetryCount(), exception);
            RetryListener.super.onRetryPolicyExhaustion(retryPolicy, retryable, exception);
        }
    }
}
