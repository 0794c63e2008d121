/*
 * Reports one workflow's health from the workflow's state, this instance's leader-election role
 * and the status of every input and output binding. The state check comes first unless the
 * workflow is paused or a fail-over is in progress. An active instance must not see "unknown" or
 * "stopped", and a standby instance must see "stopped". Then each binder and binding pair gathered
 * at construction is resolved through the accessor registry. Any status outside the healthy set
 * gives DOWN naming those bindings.
 */
package com.jalverex.connector.core.health;

import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowManagementService;
import com.jalverex.connector.core.topology.WorkflowNode;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.boot.health.contributor.Status;

/**
 * Health indicator for a workflow.
 * Its aggregate status is derived from the workflow state and of the binder bindings the workflow manages.
 */
final class WorkflowHealthIndicator implements HealthIndicator {

    private final String workflowId;
    private final WorkflowManagementService workflowManagementService;
    private final LifecycleResolver lifecycleResolver;
    private final BindingHealthAccessorRegistry bindingHealthAccessorRegistry;
    /**
     * Binder name on the left, binding name on the right; because this is a set, an identical pair
     * that appears among both inputs and outputs is checked once.
     */
    private final Set<Pair<String, String>> binderBindingPairs;

    // workflow binder bindings are considered healthy if their status is in this set
    private static final Set<Status> healthyStatuses = Set.of(Status.UP, Status.UNKNOWN, new Status("RECONNECTING"));

    WorkflowHealthIndicator(WorkflowNode workflow,
                            WorkflowManagementService workflowManagementService,
                            LifecycleResolver lifecycleResolver,
                            BindingHealthAccessorRegistry bindingHealthAccessorRegistry) {
        this.workflowId = workflow.id();
        this.workflowManagementService = workflowManagementService;
        this.lifecycleResolver = lifecycleResolver;
        this.bindingHealthAccessorRegistry = bindingHealthAccessorRegistry;
        binderBindingPairs = Stream.concat(workflow.inputBindings().stream(), workflow.outputBindings().stream())
                .map(b -> new ImmutablePair<>(b.binder().name(), b.name()))
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Health health() {
        final String workflowState = workflowManagementService.getWorkflowState(workflowId);
        // A paused workflow or a running fail-over skips only the state check; the binding checks
        // below still run.
        if (!"paused".equalsIgnoreCase(workflowState) && !lifecycleResolver.isFailOverInProgress(workflowId)) {
            // Arrow cases do not fall through, so an ACTIVE state that passes its check goes on to
            // the binding checks rather than into the STANDBY case.
            switch (lifecycleResolver.getLeaderElectionState()) {
                case ACTIVE -> {
                    // An active instance fails here on "unknown" and "stopped". Every other state
                    // goes on to the binding checks.
                    if ("unknown".equalsIgnoreCase(workflowState) || "stopped".equalsIgnoreCase(workflowState)) {
                        return Health.down(new UnexpectedWorkflowStateException(
                                String.format("Workflow state is unexpectedly %s when it should be running", workflowState))).build();
                    }
                }
                case STANDBY -> {
                    // On standby any other state, such as "running", is DOWN; like every
                    // comparison here, it ignores case.
                    if (!"stopped".equalsIgnoreCase(workflowState)) {
                        return Health.down(new UnexpectedWorkflowStateException(
                                String.format("Workflow state is unexpectedly %s when it should be stopped", workflowState))).build();
                    }
                }
            }
        }
        // else ignore the workflow state if paused or fail-over in progress

        final Set<String> unhealthyBindings = binderBindingPairs.stream()
                .filter(pair -> !healthyStatuses.contains(bindingHealthAccessorRegistry.getHealth(pair.getLeft(), pair.getRight()).getStatus()))
                .map(pair -> String.format("%s(%s)", pair.getRight(), pair.getLeft()))
                .collect(Collectors.toUnmodifiableSet());

        // Each entry reads binding(binder), e.g. in-0(binderA), in no fixed order; a workflow with
        // no bindings passes this step and is UP once its state checks pass.
        if (!unhealthyBindings.isEmpty()) {
            return Health.down(new UnexpectedBinderStateException("Bindings are not healthy: " + String.join(", ", unhealthyBindings))).build();
        }
        return Health.up().build();
    }

    String getWorkflowId() {
        return workflowId;
    }
}
