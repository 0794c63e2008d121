/*
 * Handles error-channel messages according to the configured strategy. Under STOP_ALL it logs the
 * error, stops every workflow on a single worker thread, and blocks the calling thread until that
 * finishes. Under DEFAULT it does nothing. destroy shuts the worker down with the bean.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.ConnectorErrorProperties;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;

public class ErrorMessageHandler implements MessageHandler, DisposableBean {
    private final ConnectorErrorProperties errorProperties;
    private final WorkflowManagementService workflowManagementService;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMessageHandler.class);

    public ErrorMessageHandler(ConnectorErrorProperties errorProperties, WorkflowManagementService workflowManagementService) {
        this.errorProperties = errorProperties;
        this.workflowManagementService = workflowManagementService;
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // The cast requires the message to be an ErrorMessage. Anything else throws
        // ClassCastException.
        ErrorMessage errorMessage = (ErrorMessage) message;

        if (this.errorProperties.getHandle().equals(ConnectorErrorProperties.ErrorHandlingStrategy.STOP_ALL)) {
            // The payload is the trailing argument with no placeholder, so SLF4J logs it as the
            // exception with its stack trace.
            LOGGER.error("Stopping all workflows due to exception", errorMessage.getPayload());

            // Stop the workflows on a separate thread
            Future<?> future = executorService.submit(() -> {
                workflowManagementService.stopAllWorkflows();
            });

            // Force the caller to wait
            try {
                // The stop can interrupt this waiting thread. That interrupt is logged and
                // swallowed while the worker keeps stopping workflows. A failure inside the stop
                // is rethrown unchecked.
                future.get();
            } catch (InterruptedException e) {
                LOGGER.debug("Received expected interrupt due to stopping connector", e);
            } catch (ExecutionException e) {
                LOGGER.error("Failed top stop workflow", e);

                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void destroy() {
        // shutdown lets a stop already running finish but accepts no new tasks.
        executorService.shutdown();
    }
}
