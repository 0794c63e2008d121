package com.jalverex.connector.core.topology;

import java.util.Set;

/**
 * A binder in the Solace Micro Integration Connector topology.
 */
public interface BinderNode {

  /**
   * The configured binder name (e.g. "solace", "kafka").
   */
  String name();

  /**
   * The binder implementation type - the {@code type} property of the Micro
   * Integration Connector binder configuration.
   */
  String type();

  /**
   * The bindings connected to this binder.
   * <p>
   * Note: Returns binding names only.
   */
  Set<String> bindingNames();

}
