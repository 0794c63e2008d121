/*
 * Makes properties under solace.connector.default.workflow act as starting values for each
 * workflow under solace.connector.workflows. The advisor wraps Spring Boot's bind handler. When
 * binding starts for a name inside a workflow, getDefaultName maps it to the matching default
 * name, and the default is bound into the same target first. The target is then handed back with
 * that value as its existing value, so the workflow's own properties are bound on top of it.
 * Enabled state and input/output bindings are excluded from the defaults, both by name and by
 * resetting them on a bound workflow object.
 */
package com.jalverex.connector.core.properties.support;

import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationPropertiesBindHandlerAdvisor;
import org.springframework.boot.context.properties.bind.AbstractBindHandler;
import org.springframework.boot.context.properties.bind.BindContext;
import org.springframework.boot.context.properties.bind.BindHandler;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.core.ResolvableType;

/**
 * Binds properties under {@code solace.connector.default.workflow} as the initial values of the corresponding
 * properties of every workflow under {@code solace.connector.workflows}, except for the workflows' enabled state and
 * input/output bindings.
 */
public final class WorkflowDefaultConfigurationHandlerAdvisor implements ConfigurationPropertiesBindHandlerAdvisor {
	public static final String DEFAULT_PREFIX = "solace.connector.default.workflow";
	/**
	 * A fresh instance whose enabled flag and binding lists supply the values written back after
	 * the default workflow object is bound.
	 */
	private static final WorkflowProperties DEFAULT_WORKFLOW_PROPERTIES = new WorkflowProperties();
	private static final Map<ConfigurationPropertyName, ConfigurationPropertyName> DEFAULT_MAPPINGS = Collections.singletonMap(
		ConfigurationPropertyName.of("solace.connector.workflows"),
		ConfigurationPropertyName.of(DEFAULT_PREFIX)
	);
	/**
	 * A default name matches when it equals one of these or lies beneath one, so, for example, an
	 * indexed entry under input-bindings is skipped as well.
	 */
	private static final Set<ConfigurationPropertyName> IGNORED_DEFAULT_PROPERTIES = Set.of(
		ConfigurationPropertyName.of(DEFAULT_PREFIX + ".enabled"),
		ConfigurationPropertyName.of(DEFAULT_PREFIX + ".input-bindings"),
		ConfigurationPropertyName.of(DEFAULT_PREFIX + ".output-bindings")
	);
	/**
	 * Applies when a whole workflow object is bound, that is, when the target type is assignable
	 * from WorkflowProperties. The excluded fields of the bound default are overwritten with the
	 * fresh instance's values, and the same object is returned.
	 */
	private static final Map<ResolvableType, Function<?, ?>> DEFAULT_RESULT_MAPPERS_BY_TYPE = Map.of(
		ResolvableType.forClass(WorkflowProperties.class),
		resultValue -> {
			// The default workflow must not contribute the enabled state or the input/output bindings
			final WorkflowProperties workflowPropertiesResult = (WorkflowProperties) resultValue;
			workflowPropertiesResult.setEnabled(DEFAULT_WORKFLOW_PROPERTIES.isEnabled());
			workflowPropertiesResult.setInputBindings(DEFAULT_WORKFLOW_PROPERTIES.getInputBindings());
			workflowPropertiesResult.setOutputBindings(DEFAULT_WORKFLOW_PROPERTIES.getOutputBindings());
			return resultValue;
		}
	);

	@Override
	@SuppressWarnings({"NullableProblems", "PatternVariableHidesField", "unchecked"})
	public BindHandler apply(BindHandler bindHandler) {
		return new AbstractBindHandler(bindHandler) {
			@Override
			public <T> @Nullable Bindable<T> onStart(ConfigurationPropertyName name, Bindable<T> target, BindContext context) {
				final ConfigurationPropertyName defaultName = getDefaultName(name);
				// Names with no default counterpart, or falling under an ignored property, go
				// straight to the wrapped handler.
				if (defaultName != null && IGNORED_DEFAULT_PROPERTIES.stream().noneMatch(n -> n.equals(defaultName) || n.isAncestorOf(defaultName))) {
					final BindResult<T> rawResult = bind(context.getBinder(), defaultName, target);
					if (isBound(rawResult)) {
						final BindResult<T> result = DEFAULT_RESULT_MAPPERS_BY_TYPE
							.entrySet()
							.stream()
							.filter(e -> target.getType().isAssignableFrom(e.getKey()))
							.map(e -> (Function<T, T>) e.getValue())
							.findFirst()
							.map(rawResult::map)
							.orElse(rawResult);

						// If no default value was bound, binding also falls through to the wrapped
						// handler.
						if (isBound(result)) {
							return target.withExistingValue(result.get());
						}
					}
				}
				return bindHandler.onStart(name, target, context);
			}
		};
	}

	<T> boolean isBound(BindResult<T> rawResult) {
		return rawResult.isBound();
	}

	<T> BindResult<T> bind(Binder binder, ConfigurationPropertyName defaultName, Bindable<T> target) {
		return binder.bind(defaultName, target);
	}

	@Nullable
	ConfigurationPropertyName getDefaultName(ConfigurationPropertyName name) {
		for (Map.Entry<ConfigurationPropertyName, ConfigurationPropertyName> defaultMapping : DEFAULT_MAPPINGS.entrySet()) {
			final ConfigurationPropertyName sourceName = defaultMapping.getKey();
			// The element-count check excludes solace.connector.workflows itself. Example:
			// solace.connector.workflows.wf1.foo.bar has 6 elements against 3. Element 3 (wf1) is
			// skipped, and elements 4 and 5 are appended in uniform form, giving
			// solace.connector.default.workflow.foo.bar. solace.connector.workflows.wf1 maps to
			// the default prefix itself.
			if (sourceName.isAncestorOf(name) && name.getNumberOfElements() > sourceName.getNumberOfElements()) {
				ConfigurationPropertyName defaultName = defaultMapping.getValue();
				// skip the workflow ID element
				for (int i = sourceName.getNumberOfElements() + 1; i < name.getNumberOfElements(); i++) {
					defaultName = defaultName.append(name.getElement(i, ConfigurationPropertyName.Form.UNIFORM));
				}
				return defaultName;
			}
		}

		return null;
	}
}
