package com.jalverex.connector.core.topology;

/**
 * A binding in the Solace Micro Integration Connector topology.
 */
public interface BindingNode {

  /**
   * The binding name (e.g. solace-in_0 for an input binding of the ESB
   * integration).
   */
  String name();

  /**
   * The role played by this binding within its workflow.
   */
  BindingRole role();

  /**
   * The binder this binding is connected to.
   */
  BinderNode binder();

  /**
   * The workflow this binding is a part of.
   */
  String workflowId();

}
