/*
 * Builds, once at construction, a lookup from each WorkflowHook-annotated bean to the id of the
 * connector workflow it belongs to, and throws when that mapping is not unique. For each hook it
 * finds the function definition naming it, derives that definition's stream binding names,
 * resolves each binding to a workflow through ConnectorProperties, and demands one common
 * workflow. The map is written only here and then read through getWorkflowId.
 */
package com.jalverex.connector.core.service;

import com.jalverex.connector.core.properties.ConnectorProperties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.function.context.FunctionProperties;
import org.springframework.cloud.stream.function.StreamFunctionConfigurationProperties;
import org.springframework.context.ApplicationContext;

public class WorkflowHookRegistry {

	private final Map<String, String> workflowHookToId = new HashMap<>();

	public WorkflowHookRegistry(FunctionProperties functionProperties,
			StreamFunctionConfigurationProperties streamFunctionProperties,
			ConnectorProperties connectorProperties,
			ApplicationContext applicationContext) {
		// Definitions are split on ';' into pipelines and each pipeline on '|' into function
		// names, so "a|b;c" yields [[a, b], [c]].
		List<List<String>> functionDefinitions = Arrays.stream(functionProperties.getDefinition().split(";"))
				.map(d -> List.of(d.split("\\|")))
				.toList();
		// Only annotated bean definitions in this context count; with none at all the registry
		// refuses to start.
		List<String> workflowHookNames = Arrays.stream(applicationContext.getBeanDefinitionNames())
				.filter(n -> applicationContext.findAnnotationOnBean(n, WorkflowHook.class, false) != null)
				.toList();
		if (workflowHookNames.isEmpty()) {
			throw new IllegalArgumentException("No workflow hooks found");
		}
		for (String workflowHook : workflowHookNames) {
			Set<List<String>> workflowFunctionDefinitions = functionDefinitions.stream()
					.filter(definition -> definition.stream().anyMatch(workflowHook::equals))
					.collect(Collectors.toSet());
			if (workflowFunctionDefinitions.size() > 1) {
				throw new IllegalStateException(
						String.format("%s cannot be defined in multiple workflows", workflowHook));
			}
			// Joining the names without a separator gives the prefix used for a composed
			// function's bindings, e.g. [a, b] becomes "ab", matching keys like "ab-in-0" or
			// "ab-out-1".
			String normalizedFunctionDefinition = String.join("", workflowFunctionDefinitions.iterator().next());
			Set<String> workflowIds = new HashSet<>();
			Map<String, BindingDirection> bindings = new HashMap<>();
			// The bindings map goes from generated binding name to custom name; the custom names
			// become keys here, tagged with direction, because workflow properties list bindings
			// by those names.
			bindings.putAll(streamFunctionProperties.getBindings().entrySet()
					.stream()
					.filter(e -> e.getKey().matches(normalizedFunctionDefinition + "-in-[0-9]+"))
					.map(Map.Entry::getValue)
					.collect(Collectors.toMap(k -> k, k -> BindingDirection.INPUT)));
			// Output entries are added after input entries, so a custom name used in both
			// directions ends up tagged OUTPUT.
			bindings.putAll(streamFunctionProperties.getBindings().entrySet()
					.stream()
					.filter(e -> e.getKey().matches(normalizedFunctionDefinition + "-out-[0-9]+"))
					.map(Map.Entry::getValue)
					.collect(Collectors.toMap(k -> k, k -> BindingDirection.OUTPUT)));
			for (Map.Entry<String, BindingDirection> binding : bindings.entrySet()) {
				Set<String> bindingWorkflowIds = connectorProperties.getWorkflows().entrySet()
						.stream()
						.filter(e -> BindingDirection.INPUT.equals(binding.getValue()) ?
								e.getValue().getInputBindings().contains(binding.getKey()):
								e.getValue().getOutputBindings().contains(binding.getKey())
						)
						.map(Map.Entry::getKey)
						.collect(Collectors.toSet());
				if (bindingWorkflowIds.size() > 1) {
					throw new IllegalStateException(
							String.format("Binding %s cannot be spread among multiple workflows, %s", binding.getKey(), bindingWorkflowIds));
				}
				if (bindingWorkflowIds.isEmpty()) {
					throw new IllegalStateException(String.format("Binding %s must be defined within a workflow", binding.getKey()));
				}
				workflowIds.add(bindingWorkflowIds.iterator().next());
			}
			// Different bindings of the same hook may still resolve to different workflows, which
			// is rejected here.
			if (workflowIds.size() > 1) {
				throw new IllegalStateException(
						String.format("Workflow bindings %s cannot be spread among multiple workflows, %s", bindings.keySet(), workflowIds));
			}
			if (workflowIds.isEmpty()) {
				throw new IllegalStateException(String.format("Bindings %s must be defined within a workflow",
						bindings.keySet()));
			}
			if (workflowHookToId.containsKey(workflowHook)) {
				throw new IllegalStateException(String.format("Workflow hook %s was detected in multiple workflows",
						workflowHook));
			}
			workflowHookToId.put(workflowHook, workflowIds.iterator().next());
		}
	}

	public String getWorkflowId(String workflowHookName) {
		return workflowHookToId.get(workflowHookName);
	}

	private enum BindingDirection {
		INPUT, OUTPUT
	}

	/**
	 * Qualifies a function bean as integrating with the
	 * Solace Connector Workflows
	 */
	@Qualifier
	@Target({ElementType.METHOD, ElementType.PARAMETER})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface WorkflowHook {
	}
}
