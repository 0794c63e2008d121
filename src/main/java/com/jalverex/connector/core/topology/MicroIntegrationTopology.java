package com.jalverex.connector.core.topology;

import java.util.Set;

/**
 * The topology of a Solace Micro Integration Connector instance - its workflows,
 * binders and bindings and how they relate to each other.
 * <p>
 * For given Solace Micro Integration Connector properties and Spring Cloud Stream {@link BindingServiceProperties} this topology describes:
 * <ul>
 * <li>the <em>workflows</em> of the connector, each of which consists of zero
 * or more {@link BindingNode input and output bindings} and a
 * {@link BindingNode dead message queue binding}.</li>
 * <li>the <em>binders</em> (e.g. messaging brokers) the bindings are connected
 * to.</li>
 * </ul>
 * The topology only includes workflows with the {@code enabled} flag set to {@code true}.
 * <p>
 * Note: Only the initial configuration is used.
 */
public interface MicroIntegrationTopology {

  /**
   * A workflow within the topology.
   *
   * @param id the workflow id as configured
   * @return the corresponding {@link WorkflowNode}
   * @throws IllegalArgumentException if no workflow is configured for the given id
   */
  WorkflowNode workflow(String id);

  /**
   * A binder used by bindings in this topology.
   *
   * @param name the configured binder name (e.g. "solace", "kafka")
   * @return the corresponding {@link BinderNode}
   * @throws IllegalArgumentException if no binder is configured for the given name
   */
  BinderNode binder(String name);

  /**
   * A binding within the topology.
   *
   * @param name the binding name (e.g. solace-in_0, solace-out_0 for an ESB
   *             integration)
   * @return the corresponding {@link BindingNode}
   * @throws IllegalArgumentException if no binding is configured for the given name
   */
  BindingNode binding(String name);

  /**
   * All workflows within this topology.
   *
   * @return the set of {@link WorkflowNode}
   */
  Set<WorkflowNode> workflows();

  /**
   * All binders used by bindings within this topology.
   *
   * @return the set of {@link BinderNode}
   */
  Set<BinderNode> binders();

  /**
   * All bindings within this topology.
   *
   * @return the set of {@link BindingNode}
   */
  Set<BindingNode> bindings();

}
