package com.jalverex.connector.core.topology;

/**
 * @param name
 *          The binding name (e.g. solace-in_0 for an input binding of the ESB
 *          integration).
 * @param role
 *          The role played by this binding within its workflow.
 * @param binder
 *          The binder this binding is connected to.
 * @param workflowId
 *          The workflow this binding is a part of.
 */
record BindingNodeImpl(String name, BindingRole role, BinderNode binder,
    String workflowId) implements BindingNode {
}
