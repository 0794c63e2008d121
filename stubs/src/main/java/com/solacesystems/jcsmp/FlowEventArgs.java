// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public final class FlowEventArgs {
    private final FlowEvent event;

    public FlowEventArgs(FlowEvent event) {
        this.event = event;
    }

    public FlowEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "FlowEventArgs[event=" + event + "]";
    }
}
