package com.jalverex.connector.core.topology;

import java.util.Set;

/**
 * @param name
 *          The configured binder name (e.g. "solace", "kafka").
 * @param type
 *          The binder implementation type - the {@code type} property of the
 *          Micro Integration Connector binder configuration.
 * @param bindingNames
 *          The bindings connected to this binder.
 */
record BinderNodeImpl(String name, String type, Set<String> bindingNames)
    implements BinderNode {
}
