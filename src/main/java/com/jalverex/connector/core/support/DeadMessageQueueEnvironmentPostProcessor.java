/*
 * Runs while the Spring environment is being prepared. It binds every workflow under
 * solace.connector.workflows and collects the binding names of dead message queues that are
 * enabled. It appends those names to the existing spring.cloud.stream.output-bindings value and
 * publishes the result as the highest-precedence property source. The two nested classes serve
 * only as targets for this binding.
 */
package com.jalverex.connector.core.support;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.lang.Nullable;

public class DeadMessageQueueEnvironmentPostProcessor implements EnvironmentPostProcessor {

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		// When no workflows are configured, the binding yields an empty map, so nothing is
		// changed.
		final Map<String, WorkflowPropertiesLookup> workflowPropertiesMap = Binder.get(environment)
				.bind("solace.connector.workflows", Bindable.mapOf(String.class, WorkflowPropertiesLookup.class))
				.orElseGet(Collections::emptyMap);


		// Disabled queues and queues with no binding name are dropped. Duplicate names collapse in
		// the set, and the set gives no defined order for the joined names.
		final Set<String> dmqBindingNames = workflowPropertiesMap.values().stream()
				.map(WorkflowPropertiesLookup::getDeadMessageQueue)
				.filter(DeadMessageQueuePropertiesLookup::isEnabled)
				.map(DeadMessageQueuePropertiesLookup::getBinding)
				.filter(Objects::nonNull)
				.collect(Collectors.toUnmodifiableSet());

		if (!dmqBindingNames.isEmpty()) {
			final String propertyName = "spring.cloud.stream.output-bindings";
			// Append the enabled dead message queue bindings to the statically-initialized output bindings
			final String newValue = environment.getRequiredProperty(propertyName, String.class)
					+ ";"
					+ String.join(";", dmqBindingNames);
			final MapPropertySource propertySource =
					new MapPropertySource("computed statically-initialized bindings", Map.of(propertyName, newValue));
			// Adding the source first makes its value override the original property from every
			// other source.
			environment.getPropertySources().addFirst(propertySource);
		}
	}


	@SuppressWarnings("unused")
	private static class WorkflowPropertiesLookup {
		/**
		 * The default instance lets a workflow with no dead-message-queue block bind as disabled.
		 */
		private DeadMessageQueuePropertiesLookup deadMessageQueue = new DeadMessageQueuePropertiesLookup();

		public DeadMessageQueuePropertiesLookup getDeadMessageQueue() {
			return this.deadMessageQueue;
		}

		public void setDeadMessageQueue(final DeadMessageQueuePropertiesLookup deadMessageQueue) {
			this.deadMessageQueue = deadMessageQueue;
		}
	}

	@SuppressWarnings("unused")
	private static class DeadMessageQueuePropertiesLookup {
		private boolean enabled;  // default false
		@Nullable
		private String binding;  // optional

		public boolean isEnabled() {
			return this.enabled;
		}

		public void setEnabled(final boolean enabled) {
			this.enabled = enabled;
		}

		@Nullable
		public String getBinding() {
			return this.binding;
		}

		public void setBinding(@Nullable final String binding) {
			this.binding = binding;
		}
	}

}
