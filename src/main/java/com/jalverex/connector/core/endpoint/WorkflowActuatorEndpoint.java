/*
 * Serves the "workflows" actuator endpoint. A write operation maps a requested state onto
 * WorkflowManagementService calls, and two reads build WorkflowStatus records. Each record takes
 * the id and bindings from MicroIntegrationTopology, the display name from ConnectorProperties,
 * and the live state from the management service. Starting a workflow is refused, with a logged
 * warning rather than an error, while leader election is STANDBY.
 */
package com.jalverex.connector.core.endpoint;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.service.LifecycleResolver;
import com.jalverex.connector.core.service.WorkflowManagementService;
import com.jalverex.connector.core.topology.BindingNode;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.topology.WorkflowNode;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;
import org.springframework.boot.actuate.endpoint.annotation.WriteOperation;

@Endpoint(id = "workflows")
final class WorkflowActuatorEndpoint {

    /**
     * The name is nullable because it comes from the optional configured workflow name. The state
     * is whatever string the management service reports.
     */
    public record WorkflowStatus(String id, @Nullable String name, String state, List<String> inputBindings, List<String> outputBindings) {}

    /**
     * These are the target states a caller may request through the write operation.
     */
    public enum WorkflowState {
        STARTED, STOPPED, PAUSED, RESUMED
    }

    private final MicroIntegrationTopology topology;
    private final ConnectorProperties connectorProperties;
    private final WorkflowManagementService workflowManagementService;
    private final LifecycleResolver lifecycleResolver;

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowActuatorEndpoint.class);

    WorkflowActuatorEndpoint(
            MicroIntegrationTopology topology,
            ConnectorProperties connectorProperties,
            WorkflowManagementService workflowManagementService,
            LifecycleResolver lifecycleResolver) {
        this.topology = topology;
        this.connectorProperties = connectorProperties;
        this.workflowManagementService = workflowManagementService;
        this.lifecycleResolver = lifecycleResolver;
    }

    @WriteOperation
    public void updateWorkflow(@Selector String workflowId, WorkflowState state) {
        switch (state) {
        case STOPPED -> workflowManagementService.stopWorkflow(workflowId);
        case PAUSED -> workflowManagementService.pauseWorkflow(workflowId);
        case RESUMED -> workflowManagementService.resumeWorkflow(workflowId);
        case STARTED -> {
            // Only starting is gated on leader election. Stop, pause and resume requests still
            // reach the service in standby.
            if (lifecycleResolver.getLeaderElectionState() == LifecycleResolver.LeaderElectionState.STANDBY) {
                LOGGER.warn("Can't start workflow {} as leader election state is {}",
                        workflowId, lifecycleResolver.getLeaderElectionState());
                return;
            }
            workflowManagementService.startWorkflow(workflowId);
        }
        // This covers any constant without its own case above.
        default -> throw new IllegalArgumentException(
                String.format("Cannot change state of workflow %s, %s is not supported", workflowId, state.name()));
        }
    }

    @ReadOperation
    public List<WorkflowStatus> getWorkflows() {
        // Results are sorted by id, so the output order does not depend on the topology's order.
        // For example, ids "b" and "a" are listed as "a", "b".
        return topology.workflows().stream()
                .map(workflow -> new WorkflowStatus(
                        workflow.id(),
                        nameOf(workflow.id()),
                        workflowManagementService.getWorkflowState(workflow.id()),
                        bindingNames(workflow.inputBindings()),
                        bindingNames(workflow.outputBindings()))
                )
                .sorted(Comparator.comparing(WorkflowStatus::id))
                .toList();
    }

    @ReadOperation
    public @Nullable WorkflowStatus getWorkflowById(@Selector String workflowId) {
        // An IllegalArgumentException from the topology lookup is treated as "no such workflow"
        // and gives null, which actuator reports as not found.
        try {
            final WorkflowNode workflow = topology.workflow(workflowId);
            return new WorkflowStatus(
                    workflow.id(),
                    nameOf(workflow.id()),
                    workflowManagementService.getWorkflowState(workflow.id()),
                    bindingNames(workflow.inputBindings()),
                    bindingNames(workflow.outputBindings())
            );
        } catch (IllegalArgumentException e) {
            LOGGER.debug("No enabled workflow with ID {} exists", workflowId);
            return null;
        }
    }

    /**
     * The list order follows the set's iteration order.
     */
    private static List<String> bindingNames(Set<BindingNode> bindings) {
        return bindings.stream().map(BindingNode::name).toList();
    }

    private @Nullable String nameOf(String workflowId) {
        // Expects every workflow id in the topology to be a key in the configured workflows map.
        return connectorProperties.getWorkflows().get(workflowId).getName();
    }

}
