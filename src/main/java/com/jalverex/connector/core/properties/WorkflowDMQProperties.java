package com.jalverex.connector.core.properties;

import org.jspecify.annotations.Nullable;

/**
 * Dead-message queue of a workflow. When enabled, messages that fail are sent to the binding named
 * here.
 */
public final class WorkflowDMQProperties {
    /**
     * Whether failing messages are sent to the dead-message queue binding.
     */
    private boolean enabled = false;
    /**
     * The output binding of the dead-message queue. Required when enabled.
     */
    private @Nullable String binding;

    /**
     * {@link #setEnabled(boolean) See attribute field}
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * {@link #isEnabled() See attribute field}
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * {@link #setBinding(String) See attribute field}
     */
    public @Nullable String getBinding() {
        return binding;
    }

    /**
     * {@link #getBinding() See attribute field}
     */
    public void setBinding(@Nullable String binding) {
        this.binding = binding;
    }
}
