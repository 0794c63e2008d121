/*
 * Builds a read-only map from input binding name to DMQ binding out of the workflow properties and
 * answers lookups on it. Only a workflow that is enabled and whose DMQ is enabled with a binding
 * contributes entries. Every input binding of such a workflow maps to that one DMQ binding.
 */
package com.jalverex.connector.core.error.handling.dmq;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowDMQProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DMQRoutingFactory {
    public DmqRouter dmqRouter(final ConnectorProperties props) {
        return DmqRouter.from(props.getWorkflows());
    }

    public static final class DmqRouter {
        private final Map<String, String> inputToDmq;

        private DmqRouter(Map<String, String> inputToDmq) {
            this.inputToDmq = inputToDmq;
        }

        public Optional<String> dmqFor(final String inputBinding) {
            // Empty when the binding belongs to no qualifying workflow.
            return Optional.ofNullable(inputToDmq.get(inputBinding));
        }

        static DmqRouter from(final Map<String, WorkflowProperties> workflows) {
            final Map<String, String> map = new HashMap<>();
            workflows.values().forEach(wf -> {
                final WorkflowDMQProperties dmq = wf.getDeadMessageQueue();
                if (wf.isEnabled() && dmq.isEnabled() && dmq.getBinding() != null) {
                    // If two qualifying workflows list the same input binding, the one visited
                    // last overwrites the entry.
                    wf.getInputBindings().forEach(in -> map.put(in, dmq.getBinding()));
                }
            });
            return new DmqRouter(Collections.unmodifiableMap(map));
        }
    }
}
