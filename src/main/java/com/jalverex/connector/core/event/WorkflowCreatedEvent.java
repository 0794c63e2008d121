package com.jalverex.connector.core.event;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when a workflow has been created.
 */
public final class WorkflowCreatedEvent extends ApplicationEvent {

    public WorkflowCreatedEvent(String workflowId) {
        super(workflowId);
    }

    /**
     * The cast holds because the constructor only accepts a String source.
     */
    public String getWorkflowId() {
        return (String) source;
    }

}
