/*
 * Reads the workflow map from configuration and collects the input bindings, output bindings and
 * enabled dead-message-queue bindings of enabled workflows. It publishes them as a top-precedence
 * property source. WorkflowBindingServicePropertiesPostProcessor later reads the joined
 * input-bindings and output-bindings values to prune bindings. Each collected name is also listed
 * as an ineligible function definition. Input bindings without a configured group get a random
 * one.
 */
package com.jalverex.connector.core.bootstrap;

import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.handler.IgnoreErrorsBindHandler;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * Derives the Spring Cloud Stream binding properties from the enabled workflows and adds them to the
 * {@link ConfigurableEnvironment} before the application context is created.
 */
final class WorkflowBindingEnvironmentPostProcessor implements EnvironmentPostProcessor {

  /**
   * Indexed list entries, so the collected names fill
   * spring.cloud.function.ineligible-definitions[0], [1] and so on in collection order.
   */
  private static final String INELIGIBLE_FNC_DEFINITIONS_TEMPLATE = "spring.cloud.function.ineligible-definitions[%d]";
  private static final String BINDING_GROUP_TEMPLATE = "spring.cloud.stream.bindings.%s.group";

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
    // With no workflows configured the map is empty and nothing is added to the environment.
    // Bound as the beans are, so solace.connector.default.workflow fills what a workflow leaves unset;
    // values that need converters not yet available (e.g. SpEL expressions) are skipped here.
    Map<String, WorkflowProperties> workflowPropertiesMap = Binder.get(environment)
        .bind("solace.connector.workflows", Bindable.mapOf(String.class, WorkflowProperties.class),
            new WorkflowDefaultConfigurationHandlerAdvisor().apply(new IgnoreErrorsBindHandler()))
        .orElseGet(Collections::emptyMap);
    var inputBindings = new ArrayList<String>();
    var outputBindings = new ArrayList<String>();
    var newProperties = new HashMap<String, Object>();

    for (var entry : workflowPropertiesMap.entrySet()) {
      var workflow = entry.getValue();
      // Bindings of a disabled workflow are not collected, so they are missing from the published
      // lists and are later dropped from the binding service properties.
      if (!workflow.isEnabled()) {
        continue;
      }

      for (var inputBinding : workflow.getInputBindings()) {
        inputBindings.add(inputBinding);
        final var groupKey = BINDING_GROUP_TEMPLATE.formatted(inputBinding);
        // A group set anywhere in the environment is kept; otherwise binding in0 gets
        // spring.cloud.stream.bindings.in0.group set to a new random UUID on every start.
        if (!environment.containsProperty(groupKey)) {
          newProperties.put(groupKey, UUID.randomUUID().toString());
        }
      }
      outputBindings.addAll(workflow.getOutputBindings());

      final var dmq = workflow.getDeadMessageQueue();
      // The dead message queue counts as an output binding only when it is enabled and has a
      // binding name.
      if (dmq.isEnabled() && dmq.getBinding() != null) {
        outputBindings.add(dmq.getBinding());
      }
    }

    // When nothing is collected, no property source is added. The pruning post-processor then
    // finds no binding list and leaves every binding in place.
    if (inputBindings.isEmpty() && outputBindings.isEmpty()) {
      return;
    }
    if (!inputBindings.isEmpty()) {
      // Names are joined with ';', so [in0, in1] becomes "in0;in1".
      newProperties.put("spring.cloud.stream.input-bindings", String.join(";", inputBindings));
    }
    if (!outputBindings.isEmpty()) {
      newProperties.put("spring.cloud.stream.output-bindings", String.join(";", outputBindings));
    }

    var allBindings = new ArrayList<>(inputBindings);
    allBindings.addAll(outputBindings);
    // Indices run over inputs first and then outputs: inputs [in0] and outputs [out0, dlq] give
    // [0]=in0, [1]=out0 and [2]=dlq.
    for (int i = 0; i < allBindings.size(); i++) {
      // This prevents Spring from evaluating the binding as a function
      newProperties.put(INELIGIBLE_FNC_DEFINITIONS_TEMPLATE.formatted(i), allBindings.get(i));
    }
    // addFirst gives these computed values precedence over every other source, so they replace
    // same-named keys configured elsewhere.
    environment.getPropertySources().addFirst(new MapPropertySource(
        "computed workflow bindings", Collections.unmodifiableMap(newProperties)));
  }

  /**
   * Plain JavaBean holding the workflow fields read above: an enabled flag, binding lists that
   * start empty, and a dead-message-queue holder that is non-null by default.
   */
  private static final class WorkflowPropertiesLookup {

    private boolean enabled;
    private List<String> inputBindings = new ArrayList<>();
    private List<String> outputBindings = new ArrayList<>();
    private DeadMessageQueuePropertiesLookup deadMessageQueue = new DeadMessageQueuePropertiesLookup();

    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public List<String> getInputBindings() {
      return inputBindings;
    }

    public void setInputBindings(List<String> inputBindings) {
      this.inputBindings = inputBindings;
    }

    public List<String> getOutputBindings() {
      return outputBindings;
    }

    public void setOutputBindings(List<String> outputBindings) {
      this.outputBindings = outputBindings;
    }

    public DeadMessageQueuePropertiesLookup getDeadMessageQueue() {
      return deadMessageQueue;
    }

    public void setDeadMessageQueue(DeadMessageQueuePropertiesLookup deadMessageQueue) {
      this.deadMessageQueue = deadMessageQueue;
    }
  }

  /**
   * Enabled flag plus an optional binding name that stays null until set.
   */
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
