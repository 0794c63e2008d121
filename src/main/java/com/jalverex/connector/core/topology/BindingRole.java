package com.jalverex.connector.core.topology;

/**
 * The role played by a binding within its workflow.
 */
public enum BindingRole {
  INPUT,
  OUTPUT,
  /**
   * Set only when the workflow's dead message queue is enabled and names a binding.
   */
  DEAD_MESSAGE_QUEUE
}
