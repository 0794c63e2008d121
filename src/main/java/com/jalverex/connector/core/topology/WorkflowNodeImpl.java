package com.jalverex.connector.core.topology;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * @param id                        The workflow id as configured.
 * @param inputBindings             The input bindings configured for this workflow.
 *                                  May be empty.
 * @param outputBindings            The output bindings configured for this workflow.
 *                                  May be empty.
 * @param deadMessageOutputBinding  The dead message queue binding configured for this workflow.
 *                                  May be {@code null} if the workflow does not have a dead message
 *                                  queue configured.
 * @param bindings    All bindings handled by this workflow.
 */
record WorkflowNodeImpl
    (String id, Set<BindingNode> inputBindings, Set<BindingNode> outputBindings,
    @Nullable BindingNode deadMessageOutputBinding, Set<BindingNode> bindings)
    implements WorkflowNode {
}
