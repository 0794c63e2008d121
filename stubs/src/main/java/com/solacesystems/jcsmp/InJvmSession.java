// Stand-in for outside code (messaging client API), written from its callers in this repository.
package com.solacesystems.jcsmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Session kept inside this JVM. Flows bound to the same queue (same host, VPN and queue name)
 * behave as on an exclusive queue: the first is active, the others wait in line and become active
 * in turn when the active flow closes. Flows asking for active-flow indication get FLOW_ACTIVE or
 * FLOW_INACTIVE, delivered in order on one daemon thread.
 */
public final class InJvmSession implements JCSMPSession {
    private static final Map<String, List<Flow>> QUEUES = new HashMap<>();
    private static final ExecutorService DISPATCHER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "in-jvm-session-events");
        thread.setDaemon(true);
        return thread;
    });

    private final String address;
    private final List<Flow> flows = new ArrayList<>();
    private boolean connected;
    private boolean closed;

    InJvmSession(String address) {
        this.address = address;
    }

    @Override
    public synchronized void connect() throws JCSMPException {
        if (closed) {
            throw new JCSMPException("Session is closed");
        }
        connected = true;
    }

    @Override
    public synchronized FlowReceiver createFlow(Object listener, ConsumerFlowProperties properties, Object endpointProperties,
            FlowEventHandler handler) throws JCSMPException {
        if (closed || !connected) {
            throw new JCSMPException(closed ? "Session is closed" : "Session is not connected");
        }
        Flow flow = new Flow(address + "/" + properties.getEndpoint().getName(), properties.isActiveFlowIndication(), handler);
        synchronized (QUEUES) {
            List<Flow> line = QUEUES.computeIfAbsent(flow.queueKey, k -> new ArrayList<>());
            line.add(flow);
            flow.signal(line.size() == 1 ? FlowEvent.FLOW_ACTIVE : FlowEvent.FLOW_INACTIVE);
        }
        flows.add(flow);
        return flow;
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void closeSession() {
        new ArrayList<>(flows).forEach(Flow::close);
        closed = true;
    }

    private final class Flow implements FlowReceiver {
        private final String queueKey;
        private final boolean activeFlowIndication;
        private final FlowEventHandler handler;

        Flow(String queueKey, boolean activeFlowIndication, FlowEventHandler handler) {
            this.queueKey = queueKey;
            this.activeFlowIndication = activeFlowIndication;
            this.handler = handler;
        }

        void signal(FlowEvent event) {
            if (activeFlowIndication) {
                DISPATCHER.execute(() -> handler.handleEvent(this, new FlowEventArgs(event)));
            }
        }

        @Override
        public void close() {
            synchronized (InJvmSession.this) {
                flows.remove(this);
            }
            synchronized (QUEUES) {
                List<Flow> line = QUEUES.getOrDefault(queueKey, List.of());
                boolean wasActive = !line.isEmpty() && line.get(0) == this;
                if (line.remove(this) && wasActive && !line.isEmpty()) {
                    line.get(0).signal(FlowEvent.FLOW_ACTIVE);
                }
            }
        }
    }
}
