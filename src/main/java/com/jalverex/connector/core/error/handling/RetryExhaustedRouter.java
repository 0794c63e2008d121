/*
 * Declares how to find the inbound binding channel that a message came from once its retries are
 * exhausted, and provides a no-op default.
 */
package com.jalverex.connector.core.error.handling;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.SubscribableChannel;

public interface RetryExhaustedRouter {
    /**
     * Default implementation that ignores all its arguments and always returns null.
     */
    RetryExhaustedRouter NOOP = (out, msg, wf, props, beans) -> null;
    /**
     * Resolve (and return) the inbound binding channel that a failed message came from.
     */
    SubscribableChannel resolveInputBindingFor(String outDest,
                                               Message<?> msg,
                                               WorkflowProperties wf,
                                               ConnectorProperties props,
                                               ConfigurableListableBeanFactory beans);
}
