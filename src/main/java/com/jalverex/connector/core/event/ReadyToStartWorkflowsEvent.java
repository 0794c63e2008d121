package com.jalverex.connector.core.event;

import java.util.Set;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when all workflows have been initialized and the application is ready to start the workflows.
 * Allowed workflow ids are included in the source of the event.
 */
public final class ReadyToStartWorkflowsEvent extends ApplicationEvent {

    /**
     * The workflow id set is the event source, so listeners read it through getSource().
     */
    public ReadyToStartWorkflowsEvent(Set<String> source) {
        super(source);
    }

}
