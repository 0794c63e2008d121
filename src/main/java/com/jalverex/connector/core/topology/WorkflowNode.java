package com.jalverex.connector.core.topology;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A workflow in the Solace Micro Integration Connector topology.
 */
public interface WorkflowNode {

  /**
   * The workflow id as configured.
   */
  String id();

  /**
   * The input bindings configured for this workflow.
   * <p>
   * May be empty.
   */
  Set<BindingNode> inputBindings();

  /**
   * The output bindings configured for this workflow.
   * <p>
   * May be empty.
   */
  Set<BindingNode> outputBindings();

  /**
   * The dead message queue binding configured for this workflow.
   * <p>
   * May be {@code null} if the workflow does not have a dead message queue
   * configured.
   */
  @Nullable BindingNode deadMessageOutputBinding();

  /**
   * All bindings handled by this workflow.
   * <p>
   * Note: This is a convenience and combines all input, output and dead message queue bindings.
   */
  Set<BindingNode> bindings();

}
