// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

public interface JCSMPSession {
    void connect() throws JCSMPException;

    /**
     * Binds a flow to the endpoint of the flow properties.
     *
     * @param listener message listener (unused by the stand-in)
     * @param endpointProperties endpoint settings (unused by the stand-in)
     */
    FlowReceiver createFlow(Object listener, ConsumerFlowProperties properties, Object endpointProperties,
            FlowEventHandler handler) throws JCSMPException;

    boolean isClosed();

    /** Closes every flow of the session, then the session. */
    void closeSession();
}
