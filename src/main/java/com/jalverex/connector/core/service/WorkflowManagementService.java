package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowDMQProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.cloud.stream.binding.BindingsLifecycleController;
import org.springframework.util.Assert;

/**
 * Service to provide functionality to start, pause and resume workflows within the Micro Integration Core.
 */
public final class WorkflowManagementService {
    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;
    private final BindingsLifecycleController bindingsLifecycleController;
    private final Map<String, Lock> workflowLocks;

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowManagementService.class);
    private static final String WORKFLOW_STATE_UNKNOWN = "unknown";

    WorkflowManagementService(final ConnectorProperties connectorProperties,
                              final MicroIntegrationTopology topology,
                              final BindingsLifecycleController bindingsLifecycleController) {

        this.connectorProperties = connectorProperties;
        this.topology = topology;
        this.bindingsLifecycleController = bindingsLifecycleController;

        // One lock per configured workflow ID, created once. Calls for different workflows can run
        // in parallel, while calls for the same workflow run one at a time.
        this.workflowLocks = connectorProperties.getWorkflows()
                .keySet()
                .stream()
                .collect(Collectors.toConcurrentMap(w -> w, w -> new ReentrantLock()));
    }

    /**
     * Start all input, output and dead message bindings associated with the provided workflow.
     *
     * @param workflowId The ID of the workflow to start.
     */
    public void startWorkflow(final String workflowId) {
        final WorkflowProperties workflowProperties = getEnabledWorkflow(workflowId);
        // Validation runs before this lookup, because only IDs from the configured workflows at
        // construction have a lock.
        final Lock lock = workflowLocks.get(workflowId);

        lock.lock();
        try {
            LOGGER.info("Starting workflow {}", workflowId);

            // The dead message binding starts first, then outputs, then inputs, so inputs begin
            // consuming only once every binding they feed is running. The dead message binding is
            // included only when its queue is enabled. Bindings already running are skipped, so a
            // repeated start does nothing. queryState(b).get(0) requires the binding to exist; an
            // empty result throws.
            Stream.of(
                            Optional.of(workflowProperties.getDeadMessageQueue())
                                    .filter(WorkflowDMQProperties::isEnabled)
                                    .map(WorkflowDMQProperties::getBinding)
                                    .map(Collections::singletonList)
                                    .orElseGet(Collections::emptyList),
                            workflowProperties.getOutputBindings(),
                            workflowProperties.getInputBindings())
                    .flatMap(Collection::stream)
                    .filter(b -> !bindingsLifecycleController.queryState(b).get(0).isRunning())
                    .forEachOrdered(b -> {
                        LOGGER.info("Starting binding {}", b);
                        bindingsLifecycleController.start(b);
                        LOGGER.info("Started binding {}", b);
                    });

            LOGGER.info("Started workflow {}", workflowId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stop all input and output bindings associated with the provided workflow.
     *
     * @param workflowId The ID of the workflow to stop.
     */
    public void stopWorkflow(final String workflowId) {
        final WorkflowProperties workflowProperties = getEnabledWorkflow(workflowId);
        final Lock lock = workflowLocks.get(workflowId);

        lock.lock();
        try {
            LOGGER.info("Stopping workflow {}", workflowId);

           // Inputs stop before outputs so no new messages arrive while outputs shut down. The
           // dead message binding is not stopped here.
           Stream.concat(workflowProperties.getInputBindings().stream(), workflowProperties.getOutputBindings().stream())
                    .filter(b -> bindingsLifecycleController.queryState(b).get(0).isRunning())
                    .forEachOrdered(b -> {
                        LOGGER.info("Stopping binding {}", b);
                        bindingsLifecycleController.stop(b);
                        LOGGER.info("Stopped binding {}", b);
                    });

            LOGGER.info("Stopped workflow {}", workflowId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resume all input and output bindings associated with the provided workflow.
     *
     * @param workflowId The ID of the workflow to resume.
     */
    public void resumeWorkflow(final String workflowId) {
        final WorkflowProperties workflowProperties = getEnabledWorkflow(workflowId);
        final Lock lock = workflowLocks.get(workflowId);

        lock.lock();
        try {
            LOGGER.info("Resuming workflow {}", workflowId);


            // Outputs resume before inputs so consumed messages have a running destination.
            Stream.concat(workflowProperties.getOutputBindings().stream(), workflowProperties.getInputBindings().stream())
                    .filter(b -> bindingsLifecycleController.queryState(b).get(0).isPaused())
                    .forEachOrdered(b -> {
                        LOGGER.info("Resuming binding {}", b);
                        bindingsLifecycleController.resume(b);
                        LOGGER.info("Resumed binding {}", b);
                    });

            LOGGER.info("Resumed workflow {}", workflowId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pause all input and output bindings associated with the provided workflow.
     *
     * @param workflowId The ID of the workflow to pause.
     */
    public void pauseWorkflow(final String workflowId) {
        final WorkflowProperties workflowProperties = getEnabledWorkflow(workflowId);
        final Lock lock = workflowLocks.get(workflowId);

        lock.lock();
        try {
            LOGGER.info("Pausing workflow {}", workflowId);

            // Inputs pause before outputs so intake halts before the bindings it feeds are paused.
            Stream.concat(workflowProperties.getInputBindings().stream(), workflowProperties.getOutputBindings().stream())
                    .filter(b -> !bindingsLifecycleController.queryState(b).get(0).isPaused())
                    .forEachOrdered(b -> {
                        LOGGER.info("Pausing binding {}", b);
                        bindingsLifecycleController.pause(b);
                        LOGGER.info("Paused binding {}", b);
                    });

            LOGGER.info("Paused workflow {}", workflowId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Start all workflows.
     */
    public void startAllWorkflows() {
        LOGGER.info("Starting all enabled workflows");
        // startWorkflow validates each ID. An unknown or disabled one throws, and the remaining
        // workflows are not started.
        topology.workflows().stream()
                .map(WorkflowNode::id)
                .forEach(this::startWorkflow);

        LOGGER.info("Started all enabled workflows");
    }

    /**
     * Stop all workflows.
     */
    public void stopAllWorkflows() {
        LOGGER.info("Stopping all enabled workflows");
        // stopWorkflow validates each ID. An unknown or disabled one throws, and the remaining
        // workflows are not stopped.
        topology.workflows().stream()
                .map(WorkflowNode::id)
                .forEach(this::stopWorkflow);

        LOGGER.info("Stopped all enabled workflows");
    }

    /**
     * Get the current state of the workflow.
     * <p>
     * The workflow's state will depend on the state of its input and output bindings. If all input and output bindings
     * are in the same state then the workflow will be in that state.
     *
     * @param workflowId The ID of the workflow to get the state of.
     * @return The state of the workflow.
     */
    public String getWorkflowState(final String workflowId) {
        final WorkflowProperties workflowProperties = Validate.notNull(
                connectorProperties.getWorkflows().get(workflowId),
                "No workflow with ID %s exists",
                workflowId);

        // A workflow with no input or output bindings leaves this list empty. The all-"N/A" check
        // below then matches vacuously, so the method returns "running".
        final List<DefaultBinding<?>> bindings = new ArrayList<>();

        // Collected into a set so a binding listed as both input and output is queried and counted
        // once.
        for (final String bindingName : Stream.concat(workflowProperties.getInputBindings().stream(),
                workflowProperties.getOutputBindings().stream()).collect(Collectors.toUnmodifiableSet())) {
            final List<Binding<?>> bindingsList = bindingsLifecycleController.queryState(bindingName);

            if (bindingsList.isEmpty()) {
                // this will happen in the situation where a binding has not yet been created for this workflow - in this
                // case we can just assume the workflow state is in a transient state
                LOGGER.debug("Binding {} isn't initialized yet, returning workflow state {}",
                        bindingName,
                        WORKFLOW_STATE_UNKNOWN);
                return WORKFLOW_STATE_UNKNOWN;
            }

            // The cast requires queryState to return DefaultBinding instances. Only the first
            // binding returned for the name is considered.
            bindings.add((DefaultBinding<?>) bindingsList.get(0));
        }

        // Do all bindings in the workflow have a state "N/A"?
        if (bindings.stream()
                .map(DefaultBinding::getState)
                .allMatch(s -> s != null && s.equalsIgnoreCase("N/A"))) {
            // Default to "running" when every binding has a binder type
            return bindings.stream()
                    .map(Binding::getBinderType)
                    .allMatch(Objects::nonNull) ? "running" : "N/A";
        }

        // States are reduced separately for pausable and non-pausable bindings. If the pausable
        // group is "paused", that is returned as is, so a non-pausable binding reporting "running"
        // cannot turn a paused workflow into "unknown". Otherwise both group results are reduced
        // together.
        final Map<Boolean, String> cumulativeBindingsStateByPausable = bindings.stream()
                .collect(Collectors.groupingBy(DefaultBinding::isPausable,
                        Collectors.mapping(DefaultBinding::getState, Collectors.reducing(null,
                                this::reduceWorkflowState))));

        final String workflowState = Optional.ofNullable(cumulativeBindingsStateByPausable.get(true))
                .filter(state -> "paused".equalsIgnoreCase(state))
                .orElseGet(() -> cumulativeBindingsStateByPausable.values()
                        .stream()
                        .reduce(null, this::reduceWorkflowState));
        Assert.notNull(workflowState, "Workflow state must not be null");
        return workflowState;
    }

    /**
     * "N/A" states are neutral and leave the accumulated state as it is. A null accumulator takes
     * the first other state.
     */
    private @Nullable String reduceWorkflowState(@Nullable String cumulativeState, final String state) {
        if ("N/A".equals(state)) {
            return cumulativeState;
        }

        if ("N/A".equals(cumulativeState)) {
            return state;
        }

        // Any two differing states give "unknown", and once reached "unknown" is never replaced.
        // For example running, N/A, running reduces to "running", while running, stopped reduces
        // to "unknown".
        return cumulativeState == null || cumulativeState.equals(state) ? state : WORKFLOW_STATE_UNKNOWN;
    }

    /**
     * Get the paused state of the workflow.
     * <p>
     * The paused state of the workflow will depend on the paused state of its input and output bindings.
     *
     * @param workflowId The ID of the workflow to get the paused state of.
     * @return The paused state of the workflow.
     */
    public WorkflowPausedState getWorkflowPausedState(final String workflowId) {
        final WorkflowProperties workflowProperties = Validate.notNull(
                connectorProperties.getWorkflows().get(workflowId),
                "No workflow with ID %s exists",
                workflowId);

        // The reduction starts from null and stays null when there are no input bindings, so a
        // workflow without inputs throws here. Each binding must already exist, since get(0) fails
        // on an empty query result.
        final WorkflowPausedState inputBindingsPausedState = Objects.requireNonNull(workflowProperties
                .getInputBindings()
                .stream()
                .map(bindingsLifecycleController::queryState)
                .map(bindings -> bindings.get(0))
                .map(Binding::isPaused)
                .map(isPaused -> isPaused ? WorkflowPausedState.PAUSED : WorkflowPausedState.RESUMED)
                .reduce(null, this::reducePausedState));

        // The cast requires each queried output binding to be a DefaultBinding.
        final Map<Boolean, WorkflowPausedState> outputPauseStateByPausable = workflowProperties.getOutputBindings()
                .stream()
                .map(bindingsLifecycleController::queryState)
                .map(bindings -> bindings.get(0))
                .collect(Collectors.groupingBy(binding -> ((DefaultBinding<?>) binding).isPausable(),
                        Collectors.mapping(
                                b -> b.isPaused() ? WorkflowPausedState.PAUSED : WorkflowPausedState.RESUMED,
                                Collectors.reducing(null, this::reducePausedState))));

        // Pausable outputs count the same as inputs. With none, the input state stands alone.
        final WorkflowPausedState inputAndPausableOutputPauseState = Optional.ofNullable(outputPauseStateByPausable.get(true))
                .map(p -> reducePausedState(inputBindingsPausedState, p))
                .orElse(inputBindingsPausedState);

        // non pausable output binding shouldn't cause the workflow to be marked as paused when
        // the inputs and pausable outputs are paused, but a dedicated non pausable output
        // binding should cause the workflow to be marked paused when all other bindings
        // are resumed

        return Optional.ofNullable(outputPauseStateByPausable.get(false))
                .map(p ->
                        WorkflowPausedState.PAUSED.equals(inputAndPausableOutputPauseState)
                                && WorkflowPausedState.RESUMED.equals(p)
                                ? WorkflowPausedState.PAUSED
                                : reducePausedState(inputAndPausableOutputPauseState, p))
                .orElse(inputAndPausableOutputPauseState);
    }

    /**
     * Starts from the first state seen, and any mismatch or UNKNOWN yields UNKNOWN. For example
     * PAUSED, PAUSED gives PAUSED, and PAUSED, RESUMED gives UNKNOWN.
     */
    private WorkflowPausedState reducePausedState(@Nullable WorkflowPausedState cumulativeState, final WorkflowPausedState state) {
        if (cumulativeState == null) {
            return state;
        }

        // The switch expression must cover every constant, so a new one has to be handled here
        // before the class compiles.
        return switch (state) {
            case RESUMED, PAUSED -> cumulativeState.equals(state) ? state : WorkflowPausedState.UNKNOWN;
            case UNKNOWN -> WorkflowPausedState.UNKNOWN;
        };
    }

    /**
     * Unknown IDs fail with a NullPointerException from Validate.notNull, and disabled ones fail
     * with an IllegalArgumentException. The state queries skip the enabled check, so disabled
     * workflows can still be inspected.
     */
    private WorkflowProperties getEnabledWorkflow(final String workflowId) {
        final WorkflowProperties workflowProperties = Validate.notNull(
                connectorProperties.getWorkflows().get(workflowId),
                "No workflow with ID %s exists",
                workflowId);
        Validate.isTrue(workflowProperties.isEnabled(), "Workflow %s is not enabled", workflowId);

        return workflowProperties;
    }

    ConnectorProperties getConnectorProperties() {
        return connectorProperties;
    }

    /**
     * Represents the paused state of a Workflow.
     */
    public enum WorkflowPausedState {
        PAUSED, RESUMED, UNKNOWN,
    }
}
