// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public final class ConsumerFlowProperties {
    private boolean activeFlowIndication;
    private boolean startState;
    private Queue endpoint;

    public boolean isActiveFlowIndication() {
        return activeFlowIndication;
    }

    public ConsumerFlowProperties setActiveFlowIndication(boolean activeFlowIndication) {
        this.activeFlowIndication = activeFlowIndication;
        return this;
    }

    /**
     * Only stored here; in the client library, false creates the flow stopped.
     */
    public ConsumerFlowProperties setStartState(boolean startState) {
        this.startState = startState;
        return this;
    }

    public Queue getEndpoint() {
        return endpoint;
    }

    public ConsumerFlowProperties setEndpoint(Queue endpoint) {
        this.endpoint = endpoint;
        return this;
    }
}
