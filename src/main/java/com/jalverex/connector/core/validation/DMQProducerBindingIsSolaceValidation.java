/*
 * Rejects a workflow whose enabled dead message queue binding is attached to a binder whose type
 * is not solace.
 */
package com.jalverex.connector.core.validation;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBinding;
import com.jalverex.connector.core.customizer.ProducerBinding;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;

/**
 * Verifies that the DMQ producer binding uses the Solace binder.
 */
final class DMQProducerBindingIsSolaceValidation implements ConfigurationValidation {
    private final MicroIntegrationTopology topology;

    DMQProducerBindingIsSolaceValidation(MicroIntegrationTopology topology) {
        this.topology = topology;
    }

    @Override
    public void validateConfiguration(List<ConsumerBinding> consumerBindings, WorkflowProperties workflowProperties,
                                      List<ProducerBinding> producerBindings) throws IllegalArgumentException {
        // A disabled dead message queue is never checked, whatever binding it names.
        if (!workflowProperties.getDeadMessageQueue().isEnabled()) {
            return;
        }

        String dmqBindingName = workflowProperties.getDeadMessageQueue().getBinding();
        // The type comes from the topology, which resolves the binding's binder from its own
        // setting or the default binder. A null binding name skips the check, while a name the
        // topology lacks makes the lookup throw IllegalArgumentException; e.g. a binder of type
        // kafka fails.
        String dmqBindingType = dmqBindingName != null ? topology.binding(dmqBindingName).binder().type() : null;
        if (dmqBindingType != null && !"solace".equals(dmqBindingType)) {
            throw new IllegalArgumentException(
                    "Configuration error: DMQ Producer binding '%s' must use '%s' binder, but was using '%s'"
                    .formatted(dmqBindingName, "solace", dmqBindingType));
        }
    }
}
