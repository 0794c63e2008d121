package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

/**
 * Implementations report an invalid binder or binding setup only by throwing
 * IllegalArgumentException. Returning normally means the configuration is accepted.
 */
public interface ConfigurationValidation {
	/**
	 * Conduct validation on whether the binder and workflow bindings have been correctly configured.
	 * If the binding configurations are invalid, throw {@link IllegalArgumentException}.
	 *
	 * @param consumerBindings The list of consumer bindings from the Workflow configs
	 * @param workflowProperties The source Workflow configs
	 * @param producerBindings The list of producer bindings from the Workflow configs
	 * @throws IllegalArgumentException If the validation fails
	 */
	void validateConfiguration(final List<ConsumerBinding> consumerBindings, final WorkflowProperties workflowProperties, final List<ProducerBinding> producerBindings) throws IllegalArgumentException;
}
