package com.jalverex.connector.core.event;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Event published by app when a binder context is initialized.
 * @param binderName The name of the binder whose binder context got initialized
 * @param source     The configurable application context that was initialized (proxy for binder)
 */
public final class BinderContextInitializedEvent extends ApplicationEvent {

    private final String binderName;

    public BinderContextInitializedEvent(String binderName, ConfigurableApplicationContext source) {
        super(source);
        this.binderName = binderName;
    }

    public String getBinderName() {
        return binderName;
    }

    /**
     * Narrows the return type. The cast holds because the only constructor takes a
     * ConfigurableApplicationContext as the source.
     */
    @Override
    public ConfigurableApplicationContext getSource() {
        return (ConfigurableApplicationContext) super.getSource();
    }

    @Override
    public String toString() {
        // Includes the binder name, which ApplicationEvent's own toString leaves out.
        return getClass().getName() + "[binderName=" + binderName + ", source=" + source + "]";
    }

}
