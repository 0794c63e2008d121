package com.jalverex.connector.core.bootstrap;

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
 * The purpose of this advisor is to redirect the binds of {@code solace.connector.workflows} to use
 * a carefully constructed default defined under {@code solace.connector.default.workflow}.
 * This change will in effect set the following priority of resolving defaults:
 * <ol>
 *   <li>Defaults explicitly configured for the given workflow <code>solace.connector.workflows.&lt;name&gt;</code></li>
 *   <li>Defaults supplied by the configuration <code>solace.connector.default.workflow</code></li>
 *   <li>Defaults supplied directly by this library</li>
 * </ol>
 * <p>
 * All derived properties can be overridden from level <strong>1</strong> or <strong>2</strong>.
 */
public final class WorkflowDefaultConfigurationHandlerAdvisor implements ConfigurationPropertiesBindHandlerAdvisor {

  public static final String DEFAULT_PREFIX = "solace.connector.default.workflow";

  WorkflowDefaultConfigurationHandlerAdvisor() {

  }

  /**
   * Library defaults; its enabled flag, bindings and name are copied onto every bound default, so
   * those never come from DEFAULT_PREFIX.
   */
  private static final WorkflowProperties DEFAULT_WORKFLOW_PROPERTIES = new WorkflowProperties();


  /**
   * Only names strictly below solace.connector.workflows are redirected to DEFAULT_PREFIX.
   */
  private static final Map<ConfigurationPropertyName, ConfigurationPropertyName> DEFAULT_MAPPINGS =
      Collections.singletonMap(
          ConfigurationPropertyName.of("solace.connector.workflows"),
          ConfigurationPropertyName.of(DEFAULT_PREFIX));
  /**
   * Properties that are never taken from the configured default workflow.
   */
  private static final Set<ConfigurationPropertyName> IGNORED_DEFAULT_PROPERTIES = Set.of(
      ConfigurationPropertyName.of(DEFAULT_PREFIX + ".enabled"),
      ConfigurationPropertyName.of(DEFAULT_PREFIX + ".input-bindings"),
      ConfigurationPropertyName.of(DEFAULT_PREFIX + ".output-bindings"),
      ConfigurationPropertyName.of(DEFAULT_PREFIX + ".name")
  );
  /**
   * Binding the whole WorkflowProperties at DEFAULT_PREFIX bypasses the ignore set, so this mapper
   * resets the same four fields afterwards.
   */
  private static final Map<ResolvableType, Function<?, ?>> DEFAULT_RESULT_MAPPERS_BY_TYPE = Map.of(
      ResolvableType.forClass(WorkflowProperties.class),
      (Function<Object, Object>) resultValue -> {
        var workflowPropertiesResult = (WorkflowProperties) resultValue;
        workflowPropertiesResult.setEnabled(DEFAULT_WORKFLOW_PROPERTIES.isEnabled());
        workflowPropertiesResult.setInputBindings(DEFAULT_WORKFLOW_PROPERTIES.getInputBindings());
        workflowPropertiesResult.setOutputBindings(DEFAULT_WORKFLOW_PROPERTIES.getOutputBindings());
        workflowPropertiesResult.setName(DEFAULT_WORKFLOW_PROPERTIES.getName());
        return resultValue;
      });

  @Override
  public BindHandler apply(BindHandler bindHandler) {
    return new AbstractBindHandler(bindHandler) {

      @Override
      public <T> @Nullable Bindable<T> onStart(ConfigurationPropertyName name, Bindable<T> target, BindContext context) {
        final ConfigurationPropertyName defaultName = getDefaultName(name);
        // Matches an ignored name and anything under it, e.g. DEFAULT_PREFIX.input-bindings[0].
        if (defaultName != null && IGNORED_DEFAULT_PROPERTIES.stream()
            .noneMatch(n -> n.equals(defaultName) || n.isAncestorOf(defaultName))) {
          // Defaults only work if property name prefix is one less than specified (e.g. list or map of types that require
          // defaults)
          final BindResult<T> rawResult = bind(context.getBinder(), defaultName, target);

          if (isBound(rawResult)) {
            // Map result type to corresponding default result type
            final BindResult<T> result = DEFAULT_RESULT_MAPPERS_BY_TYPE.entrySet().stream()
                .filter(e -> target.getType().isAssignableFrom(e.getKey()))
                .map(e -> (Function<T, T>) e.getValue())
                .findFirst()
                .map(rawResult::map)
                .orElse(rawResult);

            if (isBound(result)) {
              // Seeds the target with the default; binding then continues on the workflow's own
              // name, so its explicit values overwrite the default.
              return target.withExistingValue(result.get());
            }
          }
        }
        // Without a usable default, binding proceeds exactly as before.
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

  /**
   * Returns null for names not strictly below the source. Example:
   * solace.connector.workflows.orders.dead-message-queue.enabled maps to
   * solace.connector.default.workflow.dead-message-queue.enabled;
   * solace.connector.workflows.orders maps to DEFAULT_PREFIX itself.
   */
  @Nullable ConfigurationPropertyName getDefaultName(ConfigurationPropertyName name) {
    for (var defaultMapping : DEFAULT_MAPPINGS.entrySet()) {
      final var sourceName = defaultMapping.getKey();
      if (sourceName.isAncestorOf(name) && name.getNumberOfElements() > sourceName.getNumberOfElements()) {
        // We map the name over by dropping the element right after the source name (the workflow name).

        ConfigurationPropertyName defaultName = defaultMapping.getValue();
        // We want to add elements where the name contains more elements e.g.
        // source        => a.b
        // default-src   => c.d
        // compound-name => a.b.m.e
        // default       => c.d.e
        // m dropped
        for (int i = sourceName.getNumberOfElements() + 1; i < name.getNumberOfElements(); i++) {
          // Appends the uniform form so the mapped name matches regardless of the source's naming
          // style.
          defaultName = defaultName.append(name.getElement(i, ConfigurationPropertyName.Form.UNIFORM));
        }
        return defaultName;
      }
    }
    return null;
  }
}
