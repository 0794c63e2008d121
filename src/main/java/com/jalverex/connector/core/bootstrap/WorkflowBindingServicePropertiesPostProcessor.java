/*
 * Once the BindingServiceProperties bean is initialised, removes every configured binding whose
 * name does not appear in the semicolon-separated input-bindings and output-bindings properties.
 * All other beans pass through unchanged.
 */
package com.jalverex.connector.core.bootstrap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.core.env.Environment;

final class WorkflowBindingServicePropertiesPostProcessor implements BeanPostProcessor {

  private final Environment environment;

  WorkflowBindingServicePropertiesPostProcessor(Environment environment) {
    this.environment = environment;
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) {
    if (bean instanceof BindingServiceProperties bindingServiceProperties) {
      var activeBindings = new HashSet<String>();
      // When any workflow binding exists, these values are the ones published first by
      // WorkflowBindingEnvironmentPostProcessor.
      addBindings(activeBindings, environment.getProperty("spring.cloud.stream.input-bindings"));
      addBindings(activeBindings, environment.getProperty("spring.cloud.stream.output-bindings"));
      // If both properties are missing or blank, the set is empty and no binding is removed.
      if (!activeBindings.isEmpty()) {
        // Drop bindings that do not have enabled workflow
        bindingServiceProperties.getBindings().keySet().removeIf(name -> !activeBindings.contains(name));
      }
    }
    return bean;
  }

  /**
   * Trims entries and skips empty ones, so " a; b ;;" adds only a and b.
   */
  private static void addBindings(Set<String> target, @Nullable String semicolonDelimited) {
    if (semicolonDelimited == null || semicolonDelimited.isBlank()) {
      return;
    }
    // Hard coded as ";" as defined by Spring Cloud Stream
    Arrays.stream(semicolonDelimited.split(";"))
        .map(String::trim)
        .filter(binding -> !binding.isEmpty())
        .forEach(target::add);
  }
}
