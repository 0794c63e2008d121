package com.jalverex.connector.core.topology;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * @param workflowsById  All workflows within this topology, keyed by workflow id.
 * @param bindersByName  All binders used by bindings within this topology, keyed by binder name.
 * @param bindingsByName All bindings within this topology, keyed by binding name.
 */
record MicroIntegrationTopologyImpl(
    Map<String, WorkflowNode> workflowsById,
    Map<String, BinderNode> bindersByName,
    Map<String, BindingNode> bindingsByName)
    implements MicroIntegrationTopology {

  @Override
  public WorkflowNode workflow(String id) {
    // An unknown or null id throws IllegalArgumentException.
    WorkflowNode node = workflowsById.get(id);
    if (node == null) {
      throw new IllegalArgumentException("No workflow found for " + id);
    }
    return node;
  }

  @Override
  public BinderNode binder(String name) {
    BinderNode node = bindersByName.get(name);
    if (node == null) {
      throw new IllegalArgumentException("No binder found for " + name);
    }
    return node;
  }

  @Override
  public BindingNode binding(String name) {
    BindingNode node = bindingsByName.get(name);
    if (node == null) {
      throw new IllegalArgumentException("No binding found for " + name);
    }
    return node;
  }

  @Override
  public Set<WorkflowNode> workflows() {
    // Returns a fresh mutable copy on each call, so callers' changes never reach the topology;
    // order follows the underlying map.
    return new LinkedHashSet<>(workflowsById.values());
  }

  @Override
  public Set<BinderNode> binders() {
    return new LinkedHashSet<>(bindersByName.values());
  }

  @Override
  public Set<BindingNode> bindings() {
    return new LinkedHashSet<>(bindingsByName.values());
  }
}
