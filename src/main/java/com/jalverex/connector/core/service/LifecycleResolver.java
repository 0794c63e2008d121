/*
 * Starts and stops workflow processing when a ReadyToStartWorkflowsEvent arrives, not when the
 * context starts, and picks one of two modes. In active-standby mode with a flow event handler
 * present, it connects a JCSMP session and opens a flow on the management queue. The handler then
 * starts or stops workflows as the flow turns active or inactive, and it updates the leader state
 * that both classes share. Otherwise it starts all workflows at once and marks itself ACTIVE. One
 * lock serialises start and stop, and the running flag makes repeated calls to either do nothing.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.event.ReadyToStartWorkflowsEvent;
import com.jalverex.connector.core.properties.ConnectorManagementProperties;
import com.jalverex.connector.core.properties.LeaderElectionProperties;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.InvalidPropertiesException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.EventListener;

public final class LifecycleResolver implements SmartLifecycle, ApplicationContextAware {
    private final ConnectorManagementProperties connectorManagementProperties;
    private final WorkflowManagementService workflowManagementService;
    private final @Nullable ManagementFlowEventHandler managementFlowEventHandler;
    private final JCSMPProperties jcsmpProperties;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Shared with the handler in active-standby mode, which writes ACTIVE or STANDBY from flow
     * events; getLeaderElectionState reads it.
     */
    private final AtomicReference<LeaderElectionState> leaderElectionStateReference = new AtomicReference<>(INITIAL_LEADER_ELECTION_STATE);
    private final Lock lock = new ReentrantLock();

    /**
     * Set only by start in active-standby mode; stop and the failed-start path close them.
     */
    private @Nullable JCSMPSession jcsmpSession;
    private @Nullable FlowReceiver managementFlowReceiver;
    private @Nullable ApplicationContext applicationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(LifecycleResolver.class);

    private static final LeaderElectionState INITIAL_LEADER_ELECTION_STATE = LeaderElectionState.STANDBY;

    LifecycleResolver(
        ConnectorManagementProperties connectorManagementProperties,
        JCSMPProperties jcsmpProperties,
        WorkflowManagementService workflowManagementService,
        @Nullable ManagementFlowEventHandler managementFlowEventHandler
    ) {
        this.connectorManagementProperties = connectorManagementProperties;
        this.jcsmpProperties = jcsmpProperties;
        this.workflowManagementService = workflowManagementService;
        this.managementFlowEventHandler = managementFlowEventHandler;
    }

    @Override
    public void start() {
        // Holding the lock keeps a concurrent stop from running against a half-finished start.
        lock.lock();
        try {
            if (isRunning()) {
                return;
            }

            LOGGER.info("STARTING LifecycleResolver, leader election mode: {}",
                connectorManagementProperties.getLeaderElection().getMode());

            // Needs both the mode and a non-null handler; if the handler bean is absent, control
            // falls through to starting everything locally.
            if (LeaderElectionProperties.LeaderElectionMode.ACTIVE_STANDBY.equals(connectorManagementProperties.getLeaderElection().getMode())
                && managementFlowEventHandler != null
            ) {
                jcsmpSession = createJcsmpSession();
                jcsmpSession.connect();

                ConsumerFlowProperties consumerFlowProperties = new ConsumerFlowProperties();
                // Active flow indication makes the broker report FLOW_ACTIVE and FLOW_INACTIVE
                // events to the handler, and those events drive leader state.
                consumerFlowProperties.setActiveFlowIndication(true);
                consumerFlowProperties.setEndpoint(createJcsmpQueue());
                consumerFlowProperties.setStartState(true);

                // The reference is handed over before createFlow, because flow events can reach
                // the handler as soon as the flow exists.
                managementFlowEventHandler.setLeaderElectionStateReference(leaderElectionStateReference);

                LOGGER.info("STARTING management flow to endpoint: {}", consumerFlowProperties.getEndpoint().getName());

                // No message listener or endpoint properties are passed; the handler only reacts
                // to flow events.
                managementFlowReceiver = Objects.requireNonNull(jcsmpSession, "JCSMP Session must not be null")
                    .createFlow(null, consumerFlowProperties, null, managementFlowEventHandler);

            } else {
                // Without leader election, this instance always acts as the leader.
                workflowManagementService.startAllWorkflows();
                leaderElectionStateReference.set(LeaderElectionState.ACTIVE);
            }

            // Running is set only after every step succeeded, and the finally block relies on that
            // to detect a failed start.
            setRunningState(true);
        } catch (JCSMPException e) {
            // The checked JCSMP failure becomes unchecked so start keeps the SmartLifecycle
            // signature; the finally block still closes the session.
            throw new RuntimeException(e);
        } finally {
            try {
                // A start that failed after the session connected closes it here, since stop()
                // does nothing while isRunning is false.
                if (!isRunning()) {
                    closeJcsmpSession(jcsmpSession);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            if (!isRunning()) {
                return;
            }

            // The receiver is closed before the session it was created from.
            closeManagementFlowReceiver(managementFlowReceiver);
            closeJcsmpSession(jcsmpSession);

            // Returns to STANDBY so a later start begins from the same state as a fresh instance.
            leaderElectionStateReference.set(INITIAL_LEADER_ELECTION_STATE);

            setRunningState(false);
        } finally {
            lock.unlock();
        }

    }

    @Override
    public boolean isAutoStartup() {
        // Spring does not start this bean with the context; handleReadyToStartWorkflowsEvent calls
        // start instead.
        return false;
    }

    @EventListener
    void handleReadyToStartWorkflowsEvent(ReadyToStartWorkflowsEvent event) {
        // Any failure, including a wrapped JCSMPException, shuts the application down with exit
        // code 1; if no context has been set yet, the error is only logged.
        try {
            start();
        } catch (Throwable t) {
            LOGGER.error("Failed to start lifecycle resolver", t);
            if (applicationContext != null) {
                System.exit(SpringApplication.exit(applicationContext, () -> 1));
            }
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    public LeaderElectionState getLeaderElectionState() {
        return leaderElectionStateReference.get();
    }

    public boolean isFailOverInProgress(String workflowId) {
        // True only in active-standby mode while that workflow's worker is applying a start or
        // stop event.
        return managementFlowEventHandler != null && managementFlowEventHandler.isProcessingEvent(workflowId);
    }

    Queue createJcsmpQueue() {
        return JCSMPFactory.onlyInstance().createQueue(connectorManagementProperties.getQueue());
    }

    JCSMPSession createJcsmpSession() throws InvalidPropertiesException {
        return JCSMPFactory.onlyInstance().createSession(jcsmpProperties);
    }

    /**
     * Tolerates null and skips a session that is already closed, so both stop and the failed-start
     * path can call it.
     */
    void closeJcsmpSession(@Nullable JCSMPSession jcsmpSession) {
        if (jcsmpSession != null && !jcsmpSession.isClosed()) {
            jcsmpSession.closeSession();
        }
    }

    void closeManagementFlowReceiver(@Nullable FlowReceiver managementFlowReceiver) {
        if (managementFlowReceiver != null) {
            managementFlowReceiver.close();
        }
    }

    void setRunningState(boolean state) {
        isRunning.set(state);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public enum LeaderElectionState {
        ACTIVE, STANDBY
    }
}
