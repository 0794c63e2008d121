package com.jalverex.connector.core.properties.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * Modifies Spring Cloud Stream's statically-defined bindings to:
 * <ul>
 *   <li>
 *     add to the list of outbound bindings (<i>spring.cloud.stream.output-bindings</i>) any enabled dead message queue
 *     bindings defined in workflows. This is to ensure that all outbound bindings are added to Spring's context.
 *   </li>
 *   <li>
 *     add to the list of ineligible functions (<i>spring.cloud.function.ineligible-definitions</i>) any enabled dead
 *     message queue bindings defined in workflows.
 *   </li>
 * </ul>
 */
final class DeadMessageQueueEnvironmentPostProcessor implements EnvironmentPostProcessor {
	private static final String INELIGIBLE_FNC_DEFINITIONS_TEMPLATE = "spring.cloud.function.ineligible-definitions[%d]";

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		// With no workflows configured, the map is empty and the method returns without changes.
		Map<String, WorkflowPropertiesLookup> workflowPropertiesMap = Binder.get(environment)
			.bind(
				"solace.connector.workflows",
				Bindable.mapOf(String.class, WorkflowPropertiesLookup.class)
			)
			.orElseGet(Collections::emptyMap);

		// Only enabled dead message queues that name a binding count. The set removes duplicates
		// when workflows share a binding.
		Set<String> dmqBindingNames = workflowPropertiesMap
			.values()
			.stream()
			.map(WorkflowPropertiesLookup::getDeadMessageQueue)
			.filter(DeadMessageQueuePropertiesLookup::isEnabled)
			.map(DeadMessageQueuePropertiesLookup::getBinding)
			.filter(Objects::nonNull)
			.collect(Collectors.toUnmodifiableSet());

		if (dmqBindingNames.isEmpty()) {
			return;
		}

		Map<String, Object> newProperties = new HashMap<>();

		EnvironmentPropertyEntry outputBindingsProperty = new EnvironmentPropertyEntry("spring.cloud.stream.output-bindings");
		// Throws if output-bindings is not defined. Example: existing "a;b" plus dead message
		// queue binding "d" gives "a;b;d". Names from the set have no fixed order.
		newProperties.put(
			outputBindingsProperty.key(),
			outputBindingsProperty.getRequiredValue(environment) + ";" + String.join(";", dmqBindingNames)
		);

		// An indexed list in a higher-precedence source replaces the lower one rather than merging
		// with it. So the existing entries are copied first. Example: with [0] and [1] already
		// set, the index is 2 and dead message queue bindings go at [2], [3] and so on.
		int ineligibleDefsIndex = findAvailableIndexInListProperty(INELIGIBLE_FNC_DEFINITIONS_TEMPLATE, environment);
		for (int i = 0; i < ineligibleDefsIndex; i++) {
			EnvironmentPropertyEntry ineligibleFncDef = new EnvironmentPropertyEntry(INELIGIBLE_FNC_DEFINITIONS_TEMPLATE.formatted(i));
			newProperties.put(ineligibleFncDef.key(), ineligibleFncDef.getRequiredValue(environment));
		}
		for (String dmqBindingName : dmqBindingNames) {
			newProperties.put(INELIGIBLE_FNC_DEFINITIONS_TEMPLATE.formatted(ineligibleDefsIndex++), dmqBindingName);
		}

		MapPropertySource propertySource = new MapPropertySource(
			"computed statically-initialized bindings",
			Collections.unmodifiableMap(newProperties)
		);
		// Added first so these values take precedence over every existing property source.
		environment.getPropertySources().addFirst(propertySource);
	}

	/**
	 * Finds the next index of a list defined using Spring property expressions. Does so by testing
	 * {@code propertyTemplate.formatted(i)}, starting from 0, until an index is found that does not exist in the
	 * environment. For example, assume template {@code property[%d]} and property {@code property[0]} exists. Then
	 * {@code property[1]} is tested. Once an index is encountered that does not exist as a property, that index is
	 * returned.
	 *
	 * @param propertyTemplate The property template provided to {@link String#formatted(Object...)}.
	 * @param environment      The environment in which to test for property existence.
	 * @return The first index for which no property exists in the environment. If no index property was found,
	 * returns 0.
	 * @see String#formatted(Object...)
	 */
	private int findAvailableIndexInListProperty(String propertyTemplate, Environment environment) {
		// Stops at the first missing index, so entries after a gap are never counted.
		int i = 0;
		while (true) {
			EnvironmentPropertyEntry ineligibleDefinitionProperty = new EnvironmentPropertyEntry(propertyTemplate.formatted(i));
			if (!ineligibleDefinitionProperty.exists(environment)) {
				return i;
			}
			i++;
		}
	}

	private record EnvironmentPropertyEntry(String key) {

		boolean exists(Environment environment) {
			return environment.containsProperty(key);
		}

		String getRequiredValue(Environment environment) {
			return environment.getRequiredProperty(key, String.class);
		}
	}

	private static final class WorkflowPropertiesLookup {
		/**
		 * A workflow with no dead-message-queue section gets this default, whose enabled flag is
		 * false, so it is skipped.
		 */
		private DeadMessageQueuePropertiesLookup deadMessageQueue = new DeadMessageQueuePropertiesLookup();

		public DeadMessageQueuePropertiesLookup getDeadMessageQueue() {
			return deadMessageQueue;
		}

		public void setDeadMessageQueue(DeadMessageQueuePropertiesLookup deadMessageQueue) {
			this.deadMessageQueue = deadMessageQueue;
		}
	}

	private static final class DeadMessageQueuePropertiesLookup {
		private boolean enabled;
		private @Nullable String binding;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public @Nullable String getBinding() {
			return binding;
		}

		public void setBinding(@Nullable String binding) {
			this.binding = binding;
		}
	}
}
