// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public interface FlowEventHandler {
    void handleEvent(Object source, FlowEventArgs args);
}
