package com.jalverex.connector.core.topology;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowDMQProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.cloud.stream.config.BinderProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.util.StringUtils;

/**
 * Builds the {@link MicroIntegrationTopology} of a Solace Micro Integration
 * Connector instance from its configuration.
 * <p>
 * All binder names, types, binding names, roles and workflow membership
 * are derived from the supplied {@link ConnectorProperties} and
 * {@link BindingServiceProperties}; no broker interaction takes place.
 */
public final class MicroIntegrationTopologyFactory {

  /**
   * Static factory only; never instantiated.
   */
  private MicroIntegrationTopologyFactory() {
  }

  /**
   * Builds the {@link MicroIntegrationTopology} from the given connector
   * configuration.
   * <p>
   * For every binding its configured binder is resolved - either explicitly via
   * {@code spring.cloud.stream.bindings.<binding>.binder} or, if absent, via the
   * Spring Cloud Stream default binder - and its binder type is taken from
   * {@code spring.cloud.stream.binders.<name>.type} (defaulting to the binder
   * name).
   *
   * @param connectorProperties       the Solace Micro Integration Connector
   *                                  workflow properties
   * @param bindingServiceProperties  the properties from Spring Cloud Stream -
   *                                  binder and binding configuration of the
   *                                  Solace Micro Integration Connector
   * @return the {@link MicroIntegrationTopology}
   */
  public static MicroIntegrationTopology create(
      ConnectorProperties connectorProperties,
      BindingServiceProperties bindingServiceProperties) {
    // First-seen order of every binder/binding we encounter - keeps the
    // resulting topology deterministic
    Map<String, String> binderTypes = new LinkedHashMap<>();
    // All maps below except bindingNamesByBinder are keyed by binding name, so a binding listed in
    // several places ends up with a single node.
    Map<String, Set<String>> bindingNamesByBinder = new LinkedHashMap<>();
    Map<String, String> binderNameByBinding = new LinkedHashMap<>();
    Map<String, BindingRole> roleByBinding = new LinkedHashMap<>();
    Map<String, String> workflowIdByBinding = new LinkedHashMap<>();

    // Pass 1 - derive each enabled workflow's bindings and the binders in use
    for (Map.Entry<String, WorkflowProperties> entry : connectorProperties.getWorkflows().entrySet()) {
      WorkflowProperties workflow = entry.getValue();
      // Disabled workflows contribute no bindings or binders, so topology lookups for their
      // bindings throw IllegalArgumentException.
      if (!workflow.isEnabled()) {
        continue;
      }
      String workflowId = entry.getKey();
      workflow.getInputBindings()
          .forEach(binding -> register(binding, BindingRole.INPUT, workflowId,
              bindingServiceProperties, binderTypes, bindingNamesByBinder,
              binderNameByBinding, roleByBinding, workflowIdByBinding));
      workflow.getOutputBindings()
          .forEach(binding -> register(binding, BindingRole.OUTPUT, workflowId,
              bindingServiceProperties, binderTypes, bindingNamesByBinder,
              binderNameByBinding, roleByBinding, workflowIdByBinding));
      WorkflowDMQProperties dmq = workflow.getDeadMessageQueue();
      // An enabled dead message queue with a null or blank binding name registers nothing and
      // leaves the workflow without a DMQ node.
      if (dmq.isEnabled() && StringUtils.hasText(dmq.getBinding())) {
        // Registered after inputs and outputs, so a name also listed as an output ends up with
        // role DEAD_MESSAGE_QUEUE.
        register(dmq.getBinding(), BindingRole.DEAD_MESSAGE_QUEUE, workflowId,
            bindingServiceProperties, binderTypes, bindingNamesByBinder,
            binderNameByBinding, roleByBinding, workflowIdByBinding);
      }
    }

    // Pass 2 - materialise the binder and binding nodes
    Map<String, BinderNode> bindersByName = new LinkedHashMap<>();
    // Binder nodes are built before binding nodes, because each binding node holds a reference to
    // its binder node.
    bindingNamesByBinder.forEach((binderName, bindingNames) -> bindersByName.put(binderName,
        new BinderNodeImpl(binderName, binderTypes.get(binderName),
            Collections.unmodifiableSet(bindingNames))));

    Map<String, BindingNode> bindingsByName = new LinkedHashMap<>();
    binderNameByBinding.forEach((bindingName, binderName) -> bindingsByName.put(bindingName,
        new BindingNodeImpl(bindingName, roleByBinding.get(bindingName),
            bindersByName.get(binderName), workflowIdByBinding.get(bindingName))));

    // Pass 3 - materialise the workflow nodes referencing the bindings
    Map<String, WorkflowNode> workflowsById = new LinkedHashMap<>();
    // Runs after pass 2, because workflow nodes reference the binding nodes built there; the same
    // enabled filter keeps both passes in step.
    for (Map.Entry<String, WorkflowProperties> entry : connectorProperties.getWorkflows().entrySet()) {
      WorkflowProperties workflow = entry.getValue();
      if (!workflow.isEnabled()) {
        continue;
      }
      String workflowId = entry.getKey();
      Set<BindingNode> inputBindings = resolve(workflow.getInputBindings(), bindingsByName);
      Set<BindingNode> outputBindings = resolve(workflow.getOutputBindings(), bindingsByName);
      WorkflowDMQProperties dmq = workflow.getDeadMessageQueue();
      // Uses the same condition as pass 1, so the lookup always finds a registered node and null
      // means no usable DMQ.
      BindingNode dmqBinding = dmq.isEnabled() && StringUtils.hasText(dmq.getBinding())
          ? bindingsByName.get(dmq.getBinding())
          : null;
      // Order is inputs, then outputs, then the DMQ; a binding in several lists appears once.
      Set<BindingNode> all = new LinkedHashSet<>(inputBindings);
      all.addAll(outputBindings);
      if (dmqBinding != null) {
        all.add(dmqBinding);
      }
      workflowsById.put(workflowId, new WorkflowNodeImpl(workflowId, inputBindings,
          outputBindings, dmqBinding, all));
    }

    // Unmodifiable views keep the first-seen order of the maps above.
    return new MicroIntegrationTopologyImpl(Collections.unmodifiableMap(workflowsById),
        Collections.unmodifiableMap(bindersByName), Collections.unmodifiableMap(bindingsByName));
  }

  private static void register(String binding, BindingRole role, String workflowId,
      BindingServiceProperties bindingServiceProperties,
      Map<String, String> binderTypes,
      Map<String, Set<String>> bindingNamesByBinder,
      Map<String, String> binderNameByBinding,
      Map<String, BindingRole> roleByBinding,
      Map<String, String> workflowIdByBinding) {
    // An explicit per-binding binder wins; otherwise the Spring Cloud Stream default binder is
    // used.
    String binderName = Optional.ofNullable(bindingServiceProperties.getBinder(binding))
        .orElseGet(bindingServiceProperties::getDefaultBinder);
    // Falls back to the binder name, e.g. binder "solace" with no binders entry gets type
    // "solace".
    String binderType = Optional
        .ofNullable(bindingServiceProperties.getBinders().get(binderName))
        .map(BinderProperties::getType)
        .orElse(binderName);
    // The first registration fixes the type; later ones for the same binder compute the same value
    // anyway.
    binderTypes.putIfAbsent(binderName, binderType);
    // LinkedHashSet drops a binding name registered twice under the same binder.
    bindingNamesByBinder.computeIfAbsent(binderName, b -> new LinkedHashSet<>()).add(binding);
    // Plain put: the last registration wins for binder, role and workflow of a binding listed more
    // than once.
    binderNameByBinding.put(binding, binderName);
    roleByBinding.put(binding, role);
    workflowIdByBinding.put(binding, workflowId);
  }

  /**
   * Every name passed here was registered in pass 1, so get never returns null; duplicate names
   * collapse into one node.
   */
  private static Set<BindingNode> resolve(Iterable<String> bindingNames,
      Map<String, BindingNode> bindingsByName) {
    Set<BindingNode> nodes = new LinkedHashSet<>();
    bindingNames.forEach(name -> nodes.add(bindingsByName.get(name)));
    return nodes;
  }

}
